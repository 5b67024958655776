/*
 * Runs the ANTLR lexer and parser over a policy string and routes each syntax error from either
 * one into a single ErrorReports. The tree is handed to a visitor supplied by the caller only when
 * parsing produced no errors. A null visitor result counts as failure, and the visitor is expected
 * to have recorded why. ErrorReports caps the list at ten entries, and ErrorListenerAdapter
 * carries ANTLR's error callbacks into it.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyBaseVisitor;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyLexer;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;

abstract class AbstractTopicRemovalParser<R> {

    /**
     * Parse the remove policy.
     */
    final R parse(
        String inputString,
        TopicRemovalPolicyBaseVisitor<R> visitor,
        ErrorReports errorReports) throws TopicRemovalPolicyParseException {

        final CharStream input = CharStreams.fromString(inputString);

        ErrorListenerAdapter errorListenerAdapter = new ErrorListenerAdapter(errorReports);

        TopicRemovalPolicyLexer lexer = new TopicRemovalPolicyLexer(input);
        // Replacing the default listeners stops ANTLR from printing errors to the console and
        // sends lexer errors into the same list as parser errors.
        errorListenerAdapter.setAsErrorListenerFor(lexer);

        TopicRemovalPolicyParser parser = new TopicRemovalPolicyParser(new CommonTokenStream(lexer));
        errorListenerAdapter.setAsErrorListenerFor(parser);

        // The parser recovers from syntax errors and still returns a tree, so the error check
        // below must run before any visiting.
        final ParseTree tree = parser.statement();

        if (errorListenerAdapter.hasErrors()) {
            throw new TopicRemovalPolicyParseException(errorReports.asList());
        }

        final R result = visitor.visit(tree);

        // The visitor signals a semantic failure with null; the reports it recorded become the
        // error list of the exception.
        if (result == null) {
            throw new TopicRemovalPolicyParseException(errorReports.asList());
        }

        return result;
    }

    /**
     * Parse the remove policy with a visitor that reports to {@link ParserErrors}. Syntax errors are added to the
     * same errors.
     */
    final R parse(
        String inputString,
        TopicRemovalPolicyBaseVisitor<R> visitor,
        ParserErrors errors) throws ParserException {
        try {
            // Syntax and visitor errors collect in a new ErrorReports and are converted against
            // the supplied errors only on failure.
            return parse(inputString, visitor, new ErrorReports());
        }
        catch (TopicRemovalPolicyParseException ex) {
            throw ex.toParserException(errors);
        }
    }

    /**
     * Report parse errors.
     * <P>
     * Note that errors beyond the report limit will be ignored.
     */
    final static class ErrorReports {
        final static int ERROR_LIMIT = 10;
        private final List<ErrorReport> theErrors = new ArrayList<>();

        /**
         * Add a new error.
         */
        void add(int line, int charPositionInLine, String msg) {
            // Errors past ten are dropped, but the list is already non-empty by then, so the parse
            // still fails.
            if (theErrors.size() < ERROR_LIMIT) {
                theErrors.add(new ErrorReportImpl(msg, line, charPositionInLine));
            }
        }

        List<ErrorReport> asList() {
            // Returns the live list rather than a copy, so an exception built from it also sees
            // any later additions.
            return theErrors;
        }
    }

    /**
     * Adapt lexer/parser errors.
     */
    final static class ErrorListenerAdapter extends BaseErrorListener {
        private final ErrorReports theErrors;

        ErrorListenerAdapter(ErrorReports errors) {
            theErrors = errors;
        }

        public boolean hasErrors() {
            return !theErrors.asList().isEmpty();
        }

        @Override
        public void syntaxError(
            Recognizer<?, ?> recognizer,
            Object offendingSymbol,
            int line,
            int charPositionInLine,
            String msg,
            RecognitionException e) {
            theErrors.add(line, charPositionInLine, msg);
        }

        /**
         * One adapter is installed on both the lexer and the parser, which is why their errors
         * share one list in the order they occur.
         */
        void setAsErrorListenerFor(Recognizer<?, ?> recognizer) {
            recognizer.removeErrorListeners();
            recognizer.addErrorListener(this);
        }
    }
}
