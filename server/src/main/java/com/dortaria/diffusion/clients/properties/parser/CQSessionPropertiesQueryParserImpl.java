package com.dortaria.diffusion.clients.properties.parser;

import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryLexer;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser;

import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * CQEngine-based parser for session query filters
 */
public final class CQSessionPropertiesQueryParserImpl implements CQSessionPropertiesQueryParser {
    private final CQSessionPropertyAttributeProvider attributes;
    private final Attribute<SessionProperties, String> rolesAttribute;
    private final int errorLimit;

    /**
     * Constructor.
     *
     * @param attributes     mapping from property name to CQEngine attribute
     * @param rolesAttribute CQEngine attribute for the session roles
     */
    public CQSessionPropertiesQueryParserImpl(
        CQSessionPropertyAttributeProvider attributes, Attribute<SessionProperties, String> rolesAttribute) {
        // Default limit of 10 errors collected per query before the reporter stops accumulating.
        this(attributes, rolesAttribute, 10);
    }

    /**
     * Constructor with a custom limit on the number of errors.
     *
     * @param attributes     mapping from property name to CQEngine attribute
     * @param rolesAttribute CQEngine attribute for the session roles
     * @param errorLimit     limits the number of errors accumulated while parsing a query
     */
    CQSessionPropertiesQueryParserImpl(
        CQSessionPropertyAttributeProvider attributes,
        Attribute<SessionProperties,
            String> rolesAttribute,
        int errorLimit) {

        this.attributes = attributes;
        this.rolesAttribute = rolesAttribute;
        this.errorLimit = errorLimit;
    }

    @Override
    public Query<SessionProperties> parseQuery(String query) throws ParseQueryException {
        final CharStream input = CharStreams.fromString(query);

        // One reporter is shared by the lexer, parser and visitor, so errors from every stage go
        // into the same list.
        final ErrorsReporter errors = new ErrorsReporter(errorLimit);
        final ErrorListenerAdapter errorListenerAdapter = new ErrorListenerAdapter(errors);

        // Parsing stage 1: lexer
        final SessionPropertiesQueryLexer lexer = new SessionPropertiesQueryLexer(input);
        // Replaces ANTLR's default console listener, so lexer errors are only collected, not
        // printed.
        errorListenerAdapter.setAsErrorListenerFor(lexer);

        // Parser stage 1: parser
        final SessionPropertiesQueryParser parser =
            new SessionPropertiesQueryParser(new CommonTokenStream(lexer));
        errorListenerAdapter.setAsErrorListenerFor(parser);

        // Parser stage 2: main to generate parse tree
        final ParseTree tree = parser.query();
        // ANTLR recovers from syntax errors and still returns a tree, so this check is what turns
        // lexer or parser errors into an exception before the tree is visited.
        if (errorListenerAdapter.hasErrors()) {
            throw new ParseQueryException(errorListenerAdapter.errors());
        }

        // Parser stage 3: visitor to generate CQEngine objects from parse tree
        final CQSessionPropertiesQueryVisitor visitor = new CQSessionPropertiesQueryVisitor(
            attributes,
            rolesAttribute,
            errors);
        final Query<SessionProperties> result = visitor.visit(tree);

        // The visitor signals failure by returning null after recording at least one positioned
        // error in the shared reporter.
        if (result == null) {
            throw new ParseQueryException(visitor.errors());
        }

        return result;
    }

    /**
     * Receives errors from ANTLR parsing stages with a line and column position.
     */
    @NotThreadSafe
    final static class ErrorListenerAdapter extends BaseErrorListener {
        private final ErrorsReporter errors;

        ErrorListenerAdapter(ErrorsReporter errors) {
            this.errors = errors;
        }

        public boolean hasErrors() {
            return !errors.asList().isEmpty();
        }

        @Override
        public void syntaxError(
            Recognizer<?, ?> recognizer,
            Object offendingSymbol,
            int line,
            int charPositionInLine,
            String msg,
            RecognitionException e) {

            // ANTLR reports the line from 1 and the column from 0.
            errors.add(line, charPositionInLine, msg);
        }

        List<ErrorReport> errors() {
            return errors.asList();
        }

        void setAsErrorListenerFor(Recognizer<?, ?> recognizer) {
            // Removing the existing listeners first means errors reach only this adapter, once
            // each.
            recognizer.removeErrorListeners();
            recognizer.addErrorListener(this);
        }
    }
}
