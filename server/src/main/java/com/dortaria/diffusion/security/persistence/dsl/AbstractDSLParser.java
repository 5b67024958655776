package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.SynchronousQueue;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CodePointBuffer;
import org.antlr.v4.runtime.CodePointCharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.ListTokenSource;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.WritableToken;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeListener;

@Immutable
abstract class AbstractDSLParser<T extends CommandProcessor, P extends Parser> implements DSLParser<T> {

    /**
     * Default chunk size to use if diffusion.dsl.buffer is not specified.
     */
    protected static final int DEFAULT_CHUNK_SIZE = Integer.getInteger("diffusion.dsl.buffer", 1024 * 1024);

    private final int errorReportLimit;
    private final int chunkSize;

    protected AbstractDSLParser(int errorReportLimit, int chunkSize) {
        this.errorReportLimit = errorReportLimit;
        this.chunkSize = chunkSize;
    }

    @Override
    public List<ErrorReport> readCommands(Reader in, T listener) throws IOException {
        ErrorsImpl errors = new ErrorsImpl();
        ErrorListenerAdapter errorAdapter = new ErrorListenerAdapter(errors);

        // Both recognisers start with no input. Each chunk's characters and tokens are attached
        // later, through lex() and setTokenStream().
        Lexer lexer = newLexer(null);
        errorAdapter.setAsErrorListenerFor(lexer);

        P parser = newParser(null);
        errorAdapter.setAsErrorListenerFor(parser);

        parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        parser.addParseListener(newParseTreeListener(listener, errors));

        LexState firstChunk = new LexState();
        // A true result means the reader ran dry before the buffer filled. A buffer that fills
        // exactly still takes the chunked path.
        if (readChunk(in, firstChunk)) {
            // In this path, all the text fitted into a single chunk, so there
            // is no point hopping threads.
            firstChunk.cb.flip();
            parser.setTokenStream(firstChunk.lex(lexer));
            if (!errors.hasTooManyErrors()) {
                newParseTree(parser);
            }
        }
        else {
            // Some lines are potentially split across chunks.
            // Dispatch the job of repositioning the beginnings of chunks
            // to the copy side of the pipelined process, and the parsing
            // of the chunks to the parse side.
            // If something goes wrong reading the file, this thread will
            // be the one to pass on the exception.
            findEndOfLine(firstChunk.cb);
            // A SynchronousQueue makes each put wait until the parser takes the result. That keeps
            // at most two chunks in flight, so buffer reuse in tokenise() works.
            BlockingQueue<TokenisedChunk> lexResultQueue = new SynchronousQueue<>();
            // The first chunk is lexed here, before the background task starts, with the lexer
            // the task then takes over, so line numbers run on across all chunks.
            parser.setTokenStream(firstChunk.lex(lexer));
            ForkJoinPool.commonPool().submit(() -> tokenise(firstChunk, lexer, in, errors, lexResultQueue));
            TokenisedChunk tc = null;

            try {
                if (!errors.hasTooManyErrors()) {
                    newParseTree(parser);
                }
                // The loop ends only on the finished marker. A failed marker rethrows the reader's
                // IOException from isFinished(), on this thread.
                for (tc = lexResultQueue.take(); !tc.isFinished(); tc = lexResultQueue.take()) {
                    parser.setTokenStream(tc.getTokenStream());
                    newParseTree(parser);
                }
            }
            catch (InterruptedException e) {
                throw new DiffusionInterruptedException(e);
            }
            finally {
                if (tc == null || !isEnd(tc)) {
                    // The background task may be waiting to hand over a chunk. Ask it to stop and
                    // take what it still sends until its final marker arrives.
                    firstChunk.cancelled = true;
                    drain(lexResultQueue);
                }
            }
        }
        return errors.toList();
    }

    /**
     * Messages passed from the lexing task to the parser: a token stream, a normal end, or a read
     * failure to rethrow.
     */
    private static abstract class TokenisedChunk {
        boolean isFinished() throws IOException { return false; }
        TokenStream getTokenStream() { throw new IllegalStateException("Finished"); }

        static TokenisedChunk finished() { return new TokenisedChunk() {
                @Override
                public boolean isFinished() throws IOException { return true;}
            };
        }

        static TokenisedChunk failed(final IOException e) {
            return new TokenisedChunk() {
                @Override
                public boolean isFinished() throws IOException { throw e; }
            };
        }

        static TokenisedChunk of(final TokenStream tokenStream) {
            return new TokenisedChunk() {
                @Override
                TokenStream getTokenStream() { return tokenStream; }
            };
        }
    }

    private static boolean isEnd(TokenisedChunk tc) {
        try {
            return tc.isFinished();
        }
        catch (IOException e) {
            return true;
        }
    }

    private static void drain(BlockingQueue<TokenisedChunk> queue) {
        boolean interrupted = false;
        for (;;) {
            try {
                if (isEnd(queue.take())) {
                    break;
                }
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     *
     * @param in source reader
     * @param chunk empty chunk to populate
     * @return {@literal true} if the whole source has been consumed
     * @throws IOException
     */
    private boolean readChunk(Reader in, LexState chunk) throws IOException {
        LexState result = chunk;
        CharBuffer cb = result.cb;
        while (true) {
            // Each read goes straight into the buffer's own array and asks for at most
            // cb.remaining() characters, so the buffer is never overrun.
            int n = in.read(cb.array(), cb.arrayOffset() + cb.position(), cb.remaining());
            if (n <= 0) {
                return true;
            }
            cb.position(cb.position() + n);
            if (!cb.hasRemaining())
                break;
        }
        return false;
    }

    /**
     * This is only called on a full buffer, so every index up to capacity is real data. A '\r' in
     * the last slot ends the chunk, and the '\n' that follows it starts the next one.
     */
    private void findEndOfLine(CharBuffer cb) throws IOException {
        for (int p = cb.capacity() - 1;p >= 0;p--) {
            char c = cb.get(p);
            if (c == '\n' || c == '\r') {
                // This keeps the whole line break inside the chunk. Everything after it stays
                // between limit and capacity, to be carried over.
                cb.position(0).limit(p + 1);
                return;
            }
        }
        // No line break anywhere in a full chunk means one line is longer than the buffer, so it
        // can never be split cleanly.
        throw new IOException("Invalid input: found a line longer than " + chunkSize + " characters.");
    }

    /**
     * The copy is a read-only view of the carried-over tail, so copying it leaves the source
     * buffer's own position and limit unchanged.
     */
    private static CharBuffer fromLimitToCapacity(CharBuffer cb) {
        CharBuffer result = cb.asReadOnlyBuffer();
        result.position(cb.limit()).limit(cb.capacity());
        return result;
    }

    private void tokenise(LexState firstChunk, Lexer lexer, Reader in,
            ErrorsImpl errors, BlockingQueue<TokenisedChunk> lexResultQueue) {

        LexState nextChunk = new LexState();
        nextChunk.cb.put(fromLimitToCapacity(firstChunk.cb));
        LexState previousChunk = firstChunk;

        try {
            try {
                for (;;) {
                    if (firstChunk.cancelled) {
                        lexResultQueue.put(TokenisedChunk.finished());
                        return;
                    }
                    if (readChunk(in, nextChunk)) {
                        break;
                    }
                    findEndOfLine(nextChunk.cb);
                    TokenStream result = nextChunk.lex(lexer);
                    if (errors.hasTooManyErrors()) {
                        lexResultQueue.put(TokenisedChunk.finished());
                        return;
                    }
                    lexResultQueue.put(TokenisedChunk.of(result));
                    // Re-use chunks. This makes backpressure in the pipeline
                    // simple: once the parser has taken this result it has
                    // finished with the previous chunk's tokens, so the
                    // previous chunk can be refilled.
                    previousChunk.cb.clear();
                    previousChunk.cb.put(fromLimitToCapacity(nextChunk.cb));
                    LexState swap = nextChunk;
                    nextChunk = previousChunk;
                    previousChunk = swap;
                }
                // Use flip() on nextChunk as we might not have left readChunk as
                // a consequence of filling the buffer.
                nextChunk.cb.flip();
                // Once the error limit is reached, the last chunk is neither lexed nor sent. The
                // finished marker below is still sent, so the parser's loop can end.
                if (!errors.hasTooManyErrors()) {
                    lexResultQueue.put(TokenisedChunk.of(nextChunk.lex(lexer)));
                }
                lexResultQueue.put(TokenisedChunk.finished());
            }
            catch (IOException e) {
                // Over-long lines found by findEndOfLine on this thread reach the caller this way
                // too.
                lexResultQueue.put(TokenisedChunk.failed(e));
            }
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    protected abstract Lexer newLexer(@SuppressWarnings("unused") CharStream cs);
    protected abstract P newParser(TokenStream ts);
    protected abstract ParseTree newParseTree(P parser);
    protected abstract ParseTreeListener newParseTreeListener(T processor, ErrorReporter errors);

    private class LexState {
        private final CharBuffer cb = CharBuffer.allocate(AbstractDSLParser.this.chunkSize);
        private final ReusableTokenStream ts = new ReusableTokenStream();
        // Set by the parsing thread when it stops taking chunks early.
        private volatile boolean cancelled;

        TokenStream lex(Lexer lexer) {
            // setInputStream resets the lexer's line count. Restoring it keeps line numbers
            // running on across chunks lexed with the same lexer.
            int line = lexer.getLine();
            lexer.setInputStream(CodePointCharStream.fromBuffer(CodePointBuffer.withChars(cb)));
            lexer.setLine(line);
            // The token list is cleared and refilled in place. A previous stream from this
            // LexState becomes invalid, so the parser must be done with it first.
            List<Token> tokens = ts.getTokens();
            tokens.clear();
            for (;;) {
                Token t = lexer.nextToken();
                if (t instanceof WritableToken) {
                    // Ensure tokenIndex is right: this is the requirement
                    // for the BufferedTokenStream methods subsequently used.
                    ((WritableToken)t).setTokenIndex(tokens.size());
                }
                tokens.add(t);
                if (t.getType() == Lexer.EOF) {
                    break;
                }
            }
            ts.reuse();
            return ts;
        }
    }

    /**
     * Tokens are written straight into the buffered list. The empty ListTokenSource is never asked
     * for more tokens.
     */
    private static class ReusableTokenStream extends BufferedTokenStream {
        ReusableTokenStream() {
            super(new ListTokenSource(Collections.<Token>emptyList()));
        }

        void reuse() {
            // This stops the stream from fetching more tokens from its source. p = -1 makes it
            // reinitialise at index 0 the next time it is read.
            fetchedEOF = true;
            // force the stream position to be re-initialised on next use
            p = -1;
        }
    }

    interface ErrorReporter {
        void add(int line, int column, String message);
        void add(ParserRuleContext ctx, CommandProcessor.CommandResult e);
    }

    /**
     *
     * Listens for recognition errors from either lexer or parser
     *
     * Reports errors encountered
     *
     */
    @ThreadSafe
    private final class ErrorListenerAdapter extends BaseErrorListener {

        private final ErrorReporter errors;

        ErrorListenerAdapter(ErrorReporter errors) {
            this.errors = errors;
        }

        @Override
        public void syntaxError(Recognizer<?,?> recognizer, Object offendingSymbol, int line, int column, String message, RecognitionException e) {
            errors.add(line, column, message);
        }

        void setAsErrorListenerFor(Recognizer<?,?> recognizer) {
            // Removing the existing listeners stops ANTLR's default console listener, so errors go
            // only to the reporter.
            recognizer.removeErrorListeners();
            recognizer.addErrorListener(this);
        }
    }

    @ThreadSafe
    private final class ErrorsImpl implements ErrorReporter {

        @GuardedBy("this")
        private final List<ErrorReport> errors;

        ErrorsImpl() {
            errors = new ArrayList<>();
        }

        /**
         * Adds an error upon processing a command when interpreting the DSL.
         * The error is located at the start token of the command's context.
         *
         * @param ctx context of the command rule
         * @param e result of processing the command
         */
        @Override
        public void add(ParserRuleContext ctx, CommandProcessor.CommandResult e) {
            String message = e.getErrorMessage();
            // A null message means the command succeeded, so nothing is recorded.
            if (message != null) {
                Token token = ctx.getStart();
                add(token.getLine(), token.getCharPositionInLine(), message);
            }
        }

        @Override
        public synchronized void add(int line, int column, String message) {
            // Errors past the limit are dropped. With a limit of 10, the eleventh and later errors
            // are lost, and a limit of 0 records nothing.
            if (!hasTooManyErrors()) {
                errors.add(new ErrorReportImpl(message, line, column));
            }
        }

        synchronized boolean hasTooManyErrors() {
            return errors.size() >= errorReportLimit;
        }

        synchronized List<ErrorReport> toList() {
            return Collections.unmodifiableList(errors);
        }
    }

    /**
     * Check whether an error occurred in the parse.
     *
     * @param context
     * @return true if there is an error condition
     */
    protected static final boolean hasError(ParserRuleContext context) {
        // A null context counts as having no error.
        return context != null && (context.exception != null || context.getChild(ErrorNode.class, 0) != null);
    }

    /**
     * Check whether an error occurred in the parse.
     *
     * @param ctx1
     * @param ctx2
     * @return true if there is an error condition
     */
    protected static final boolean hasError(ParserRuleContext ctx1, ParserRuleContext ctx2) {
        return hasError(ctx1) || hasError(ctx2);
    }

    /**
     * Check whether an error occurred in the parse.
     *
     * @param ctx1
     * @param ctx2
     * @param ctx3
     * @return true if there is an error condition
     */
    protected static final boolean hasError(ParserRuleContext ctx1, ParserRuleContext ctx2, ParserRuleContext ctx3) {
        return hasError(ctx1) || hasError(ctx2) || hasError(ctx3);
    }

}
