/*
 * Parses a time series subscription range string into a Range holding a trailing duration and an
 * event limit. Each call builds a fresh lexer, parser and tree listener, so calls share nothing
 * except the stateless error listener. Both the lexer and the parser report through that listener,
 * which throws IllegalArgumentException on the first syntax error. After a clean parse, the
 * listener walks the tree and keeps the last duration and limit it sees. The returned Range reads
 * those values back.
 */
package com.dortaria.diffusion.timeseries.dsl;

import com.dortaria.diffusion.timeseries.dsl.generated.TimeSeriesSubscriptionRangeBaseListener;
import com.dortaria.diffusion.timeseries.dsl.generated.TimeSeriesSubscriptionRangeLexer;
import com.dortaria.diffusion.timeseries.dsl.generated.TimeSeriesSubscriptionRangeParser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

import java.time.Duration;

import net.jcip.annotations.Immutable;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * Time series subscription range value parser.
 */
@Immutable
public final class TimeSeriesRangeParserImpl implements TimeSeriesRangeParser {
    /**
     * Holds no state, so one instance serves every parse on every thread.
     */
    private final ErrorListener errorListener = new ErrorListener();

    @Override
    public Range parse(String input) {
        // Create a lexer that feeds off of input CharStream.
        final TimeSeriesSubscriptionRangeLexer lexer = new TimeSeriesSubscriptionRangeLexer(
            CharStreams.fromString(input));
        // Must be set before tokens are pulled, so lexing errors throw instead of printing to the
        // console.
        errorListener.setAsErrorListenerFor(lexer);

        // Create a buffer of tokens pulled from the lexer.
        final TimeSeriesSubscriptionRangeParser parser = new TimeSeriesSubscriptionRangeParser(
            new CommonTokenStream(lexer));
        errorListener.setAsErrorListenerFor(parser);

        final Listener listener = new Listener();
        // expression() builds the tree, and any syntax error throws during that call, before the
        // walk starts.
        ParseTreeWalker.DEFAULT.walk(listener, parser.expression());

        return listener.getResult();
    }

    /**
     * A missing duration stays null and a missing limit stays Long.MAX_VALUE, which together mean
     * an unbounded range.
     */
    private static class Listener extends TimeSeriesSubscriptionRangeBaseListener {
        private Duration duration = null;
        private long limit = Long.MAX_VALUE;

        @Override
        public void exitLast(final TimeSeriesSubscriptionRangeParser.LastContext context) {
            // Long.parseLong throws NumberFormatException when the digits exceed the long range.
            long l = Long.parseLong(context.INT().getText());
            String unit = context.TIME_UNIT().getText();
            // Units are matched ignoring case; an INT of 2 with unit "h" gives 7,200,000 ms from
            // getDuration, and any unit other than "ms" or "h" is read as seconds.
            if ("ms".equalsIgnoreCase(unit)) {
                duration = Duration.ofMillis(l);
            } else if ("h".equalsIgnoreCase(unit)) {
                duration = Duration.ofHours(l);
            } else {
                duration = Duration.ofSeconds(l);
            }
        }

        @Override
        public void exitLimit(final TimeSeriesSubscriptionRangeParser.LimitContext context) {
            // If the expression holds several limits, the last one exited wins.
            limit = Long.parseLong(context.INT().getText());
        }

        Range getResult() {
            return new Range() {
                /**
                 * @return the maximum number of events to return
                 */
                @Override
                public long getLimit() {
                    return limit;
                }

                /**
                 * @return the duration of the trailing window to return, or {@link Long#MAX_VALUE} if no window
                 *         was requested.
                 */
                @Override
                public long getDuration() {
                    return duration == null ? Long.MAX_VALUE : duration.toMillis();
                }

                @Override
                public RangeQueryParameters asRangeQueryParameters() {
                    // Starts from the default query with the limit applied, and narrows its view
                    // range to the trailing window only when a duration was given.
                    final RangeQueryParameters p = RangeQueryParameters.DEFAULT_RANGE_QUERY.withLimit(limit);
                    if (duration != null) {
                        return p.withViewRange(p.getViewRange().fromLast(duration));
                    }
                    else {
                        return p;
                    }
                }
            };
        }
    }

    @Immutable
    private static final class ErrorListener extends BaseErrorListener {
        @Override
        public void syntaxError(
            Recognizer<?, ?> recognizer,
            Object offendingSymbol,
            int line,
            int column,
            String message,
            RecognitionException e) {
            // Thrown at the first error, so parsing stops there; the message ends with the line
            // and column, for example " at 1:4".
            throw new IllegalArgumentException(message + " at " + line + ':' + column);
        }

        void setAsErrorListenerFor(Recognizer<?, ?> recognizer) {
            // Drops ANTLR's default console listener so that only this throwing listener is left.
            recognizer.removeErrorListeners();
            recognizer.addErrorListener(this);
        }
    }
}
