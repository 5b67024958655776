/*
 * Runs the four generated ANTLR grammars for topic views on sample texts and checks the parse
 * trees and tokens that the hand-written parsers rely on. A shared helper wires any lexer and
 * parser pair to one listener that throws, so a syntax error in either surfaces as
 * IllegalArgumentException. The specification test walks a full MAP text into its source, path
 * template and clauses. The process test parses a statement, unquotes the condition and
 * calculation strings found in it, and hands each to its own grammar.
 */
package com.dortaria.diffusion.topics.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewCalculationLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewCalculationParser;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewConditionLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewConditionParser;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ScalarDirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.SpecificationContext;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.junit.jupiter.api.Test;

/**
 * The four topic view grammars, read through their generated parsers the way the topic view,
 * process, condition and calculation parsers read them.
 */
class TopicViewGrammarsTest {

    /**
     * Replaces ANTLR's default console listener, which only prints and lets the parser recover, so
     * a bad text fails the test instead of giving a partial tree.
     */
    private static final BaseErrorListener THROWING = new BaseErrorListener() {
        @Override
        public void syntaxError(
            Recognizer<?, ?> r, Object symbol, int line, int column, String msg, RecognitionException e) {
            throw new IllegalArgumentException(line + ":" + column + " " + msg);
        }
    };

    /**
     * The lexer's listeners are replaced as well as the parser's, since errors in forming tokens
     * are reported by the lexer.
     */
    private static <P extends Parser> P parser(
        Function<CharStream, Lexer> newLexer, Function<TokenStream, P> newParser, String text) {
        final Lexer lexer = newLexer.apply(CharStreams.fromString(text));
        lexer.removeErrorListeners();
        lexer.addErrorListener(THROWING);
        final P parser = newParser.apply(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(THROWING);
        return parser;
    }

    private static TopicViewSpecificationParser specification(String text) {
        return parser(TopicViewSpecificationLexer::new, TopicViewSpecificationParser::new, text);
    }

    private static TopicViewProcessParser process(String text) {
        return parser(TopicViewProcessLexer::new, TopicViewProcessParser::new, text);
    }

    private static TopicViewConditionParser condition(String text) {
        return parser(TopicViewConditionLexer::new, TopicViewConditionParser::new, text);
    }

    private static TopicViewCalculationParser calculation(String text) {
        return parser(TopicViewCalculationLexer::new, TopicViewCalculationParser::new, text);
    }

    /** The token types and texts under a node, as TopicViewParserImpl reads a directive. */
    private static List<String> terminals(ParseTree tree) {
        // Only direct children are scanned, and rule nodes are skipped; each terminal shows as its
        // token type number, a colon and its text.
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < tree.getChildCount(); i++) {
            if (tree.getChild(i) instanceof TerminalNode node) {
                result.add(node.getSymbol().getType() + ":" + node.getText());
            }
        }
        return result;
    }

    @Test
    void specificationGivesTheTokensAndClausesItsParserReads() {
        // After the source and path mapping the text has seven clauses, in this order: properties,
        // throttle, as, type, preserve topics, process and insert, matching the indices used
        // below.
        final SpecificationContext spec = specification(
            "MAP ?sensors// from server1 to views/<path(1)>/<scalar(/name, 2)> "
                + "with properties 'TIME_SERIES_RETAINED_RANGE':'limit 10' throttle to 2 updates every 5 seconds "
                + "as <value(/reading)> type json preserve topics process {if \"/level > 3\" set(/alarm, true)} "
                + "insert other/<path(1)> key '/id' at '/details' default '{}'").specification();

        assertEquals("?sensors//", spec.source().string().getText());
        final ParseTree template = spec.pathMapping().pathTemplate();
        // 5 is a literal fragment; 9, 47 and 7 are a parameter, "," and ")".
        assertEquals(List.of("5:views/", "5:/"), terminals(template));
        final ScalarDirectiveContext scalar = spec.pathMapping().pathTemplate().directive(1).scalarDirective();
        // subList(2, 7) skips the directive's first two terminals and takes the five from the
        // opening parenthesis to the closing one.
        assertEquals("[6:(, 9:/name, 47:,, 9:2, 7:)]", terminals(scalar).subList(2, 7).toString());
        assertEquals(7, spec.clause().size());
        assertNotNull(spec.clause(1).throttle().duration());
        assertEquals("if \"/level > 3\" set(/alarm, true)",
            spec.clause(5).process().processTemplate().processString().getText());
        assertEquals("'{}'", spec.clause(6).insert().defaultClause().defaultValue().getText());

        assertThrows(IllegalArgumentException.class,
            () -> specification("map ?a// to views/<path(1)> throttle").specification());
    }

    @Test
    void processHoldsConditionsAndCalculationsForTheirGrammars() {
        // The statement has an if, one elseif and an else branch, and operations(0), (1) and (2)
        // are their operation lists in that order, with ; separating the operations inside each.
        final TopicViewProcessParser.StatementContext statement = process(
            "if \"/price > 100\" set(/band, 'high'); remove(/tmp) "
                + "elseif \"/price > 10 & (/currency = 'GBP' | not(/region = null))\" "
                + "set(/band, calc \"/price * 1.2 + (/fee - 1) / 10\" format \"scale=2\") "
                + "else set(/copy, scalar /price); continue").expression().option().statement();

        assertEquals(1, statement.ELSF().size());
        assertNotNull(statement.ELSE());
        assertEquals(2, statement.operations(0).operation().size());
        assertEquals("'high'", statement.operations(0).operation(0).setToValue().value().getText());
        assertNotNull(statement.operations(2).operation(1).cont());

        // The condition: & binds tighter than |, and "not" applies to one clause.
        final TopicViewConditionParser.ConditionContext top = condition(
            PropertyUtils.unquoteAndUnescape(statement.condition(1).getText())).statement().condition();
        // /price > 10 & (...) parses as an And whose right operand is the braced Or, and the Or's
        // right operand is the not(...) clause.
        final TopicViewConditionParser.ConditionContext braces =
            assertInstanceOf(TopicViewConditionParser.AndContext.class, top).condition(1);
        final TopicViewConditionParser.ConditionContext or =
            assertInstanceOf(TopicViewConditionParser.BracesContext.class, braces).condition();
        assertInstanceOf(TopicViewConditionParser.NegateContext.class,
            assertInstanceOf(TopicViewConditionParser.OrContext.class, or).condition(1));
        final TopicViewConditionParser.ConditionContext precedence =
            condition("/a = 1 | /b != 'x' & /c >= 2.5").statement().condition();
        assertInstanceOf(TopicViewConditionParser.AndContext.class,
            assertInstanceOf(TopicViewConditionParser.OrContext.class, precedence).condition(1));

        // The calculation: a "/" that divides is an operator, a pointer is one operand.
        final TopicViewCalculationParser parser = calculation(
            PropertyUtils.unquote(statement.operations(1).operation(0).setToCalc().calculation().getText()));
        // statement() runs first because CommonTokenStream only buffers tokens as the parser pulls
        // them, up to EOF here.
        parser.statement();
        final List<String> tokens = new ArrayList<>();
        ((CommonTokenStream) parser.getTokenStream()).getTokens().forEach(t -> tokens.add(t.getText()));
        // Whitespace yields no token at all, although getTokens lists every channel, and the list
        // ends with the EOF token.
        assertEquals(List.of("/price", "*", "1.2", "+", "(", "/fee", "-", "1", ")", "/", "10", "<EOF>"), tokens);

        // set with only one argument, a comparison with no right side and two operators in a row
        // are each rejected by their own grammar.
        assertThrows(IllegalArgumentException.class, () -> process("set(/a)").expression());
        assertThrows(IllegalArgumentException.class, () -> condition("/a > ").statement());
        assertThrows(IllegalArgumentException.class, () -> calculation("/a * * 2").statement());
    }
}
