/*
 * Builds per-session life cycles whose state is held in one atomic reference that starts at
 * CONNECTING. open succeeds only from CONNECTING, and close moves any state to CLOSED. Only the
 * first close runs the close-initiated behaviour, with its reason.
 */
package com.dortaria.diffusion.clustering.clients;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Creates life cycles that move from connecting to open to closed, and from
 * connecting straight to closed.
 */
@Immutable
public final class ClusterPeerSessionLifecycleFactoryImpl implements ClusterPeerSessionLifecycleFactory {

    @Override
    public ClusterPeerSessionLifecycle create(Consumer<ClusterPeerSession.CloseReason> closeInitiatedBehaviour) {
        return new Lifecycle(closeInitiatedBehaviour);
    }

    private enum State {
        CONNECTING, OPEN, CLOSED
    }

    /**
     * A life cycle.
     */
    @ThreadSafe
    private static final class Lifecycle implements ClusterPeerSessionLifecycle {

        private final AtomicReference<State> state = new AtomicReference<>(State.CONNECTING);
        private final Consumer<ClusterPeerSession.CloseReason> closeInitiatedBehaviour;

        Lifecycle(Consumer<ClusterPeerSession.CloseReason> closeInitiatedBehaviour) {
            this.closeInitiatedBehaviour = closeInitiatedBehaviour;
        }

        @Override
        public boolean open() {
            // A close before open leaves the state CLOSED, so a later open returns false and the
            // session never counts as connected.
            return state.compareAndSet(State.CONNECTING, State.OPEN);
        }

        @Override
        public boolean isConnected() {
            return state.get() == State.OPEN;
        }

        @Override
        public boolean close(ClusterPeerSession session, ClusterPeerSession.CloseReason reason) {
            // getAndSet lets exactly one caller win when closes race: if two threads close an OPEN
            // session, only the one that saw OPEN returns true.
            if (state.getAndSet(State.CLOSED) == State.CLOSED) {
                return false;
            }
            // The behaviour runs after the state is already CLOSED, so isConnected is false while
            // it runs.
            closeInitiatedBehaviour.accept(reason);
            return true;
        }
    }
}
