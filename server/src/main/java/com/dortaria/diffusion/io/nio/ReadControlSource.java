package com.dortaria.diffusion.io.nio;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Makes the {@link ReadControl}s that a {@link ReadChannelHandler} returns to say what happens
 * after it has handled input.
 */
@Immutable
public final class ReadControlSource {

    /**
     * The source of read controls.
     */
    public static final ReadControlSource READ_CONTROL = new ReadControlSource();

    private static final ReadControl COMPLETE = new ReadControl(Kind.COMPLETE, null, null);
    private static final ReadControl PARTIAL = new ReadControl(Kind.PARTIAL, null, null);
    private static final ReadControl CLOSE = new ReadControl(Kind.CLOSE, null, null);
    private static final ReadControl RESCHEDULE = new ReadControl(Kind.RESCHEDULE, null, null);
    private static final ReadControl COMPLETE_REVERSE = new ReadControl(Kind.RELEASE, null, null);

    private ReadControlSource() {
    }

    /**
     * @return the input was handled; reading goes on with the same handler
     */
    public ReadControl complete() {
        return COMPLETE;
    }

    /**
     * @return the input ends inside a unit; more is to be read. The handler leaves the buffer
     *         ready for writing: the bytes before its position are kept, usually after compacting
     */
    public ReadControl partial() {
        return PARTIAL;
    }

    /**
     * @return the connection is to be closed
     */
    public ReadControl close() {
        return CLOSE;
    }

    /**
     * @return the input could not be handled now; it is to be given to the handler again later
     */
    public ReadControl reschedule() {
        return RESCHEDULE;
    }

    /**
     * @return the connection now belongs to something else, which reads it; this task stops
     */
    public ReadControl completeReverse() {
        return COMPLETE_REVERSE;
    }

    /**
     * @param next the handler of the bytes left and of further input
     * @return reading goes on with another handler
     */
    public ReadControl switchHandler(ReadChannelHandler next) {
        return new ReadControl(Kind.SWITCH, next, null);
    }

    /**
     * @param next completes with the handler of further input
     * @return reading stops until {@code next} completes, then goes on with its handler; the
     *         connection is closed if it completes exceptionally
     */
    public ReadControl suspendedSwitchHandler(CompletableFuture<? extends ReadChannelHandler> next) {
        return new ReadControl(Kind.SUSPENDED_SWITCH, null, next);
    }

    /**
     * @param resume completes when reading is to go on
     * @return reading stops until {@code resume} completes, then goes on with the same handler;
     *         the connection is closed if it completes exceptionally
     */
    public ReadControl suspendedComplete(CompletableFuture<?> resume) {
        return new ReadControl(Kind.SUSPENDED, null, resume);
    }

    /**
     * The kinds of read control.
     */
    public enum Kind {
        /** Go on reading. */
        COMPLETE,
        /** Keep the bytes before the position and read more. */
        PARTIAL,
        /** Close the connection. */
        CLOSE,
        /** Give the input to the handler again later. */
        RESCHEDULE,
        /** Stop reading; the connection belongs to something else. */
        RELEASE,
        /** Go on with another handler. */
        SWITCH,
        /** Wait, then go on with another handler. */
        SUSPENDED_SWITCH,
        /** Wait, then go on with the same handler. */
        SUSPENDED
    }

    /**
     * What happens after a handler has handled input.
     */
    @Immutable
    public static final class ReadControl {
        private final Kind theKind;
        private final ReadChannelHandler theHandler;
        private final CompletableFuture<?> theFuture;

        private ReadControl(Kind kind, ReadChannelHandler handler, CompletableFuture<?> future) {
            theKind = kind;
            theHandler = handler;
            theFuture = future;
        }

        /**
         * @return the kind
         */
        public Kind getKind() {
            return theKind;
        }

        /**
         * @return the next handler, for {@link Kind#SWITCH}
         */
        public ReadChannelHandler getHandler() {
            return theHandler;
        }

        /**
         * @return what to wait for, for {@link Kind#SUSPENDED} and {@link Kind#SUSPENDED_SWITCH}
         */
        public CompletableFuture<?> getFuture() {
            return theFuture;
        }

        @Override
        public String toString() {
            return "ReadControl[" + theKind + "]";
        }
    }
}
