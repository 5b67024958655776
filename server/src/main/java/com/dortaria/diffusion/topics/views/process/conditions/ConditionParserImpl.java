/*
 * Turns a condition string into a tree of Condition objects in two passes. First, the
 * ANTLR-generated lexer and parser build a syntax tree, and every syntax error goes into a shared
 * list; if there are any, parsing stops with an exception carrying all of them. Next, a visitor
 * walks the tree and creates And, Or and Not nodes plus one leaf condition per comparison. It adds
 * semantic errors, such as a bad pointer or an operator the value type does not support, to the
 * same list. Errors from either pass are thrown together as one ParseTopicViewException, and no
 * partial tree is returned.
 */
package com.dortaria.diffusion.topics.views.process.conditions;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.ParseTopicViewException;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewConditionBaseVisitor;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewConditionLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewConditionParser;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;
import com.dortaria.diffusion.types.ErrorReportImpl;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * An implementation of a {@link ConditionParser}
 *
 */
@Immutable
public final class ConditionParserImpl implements ConditionParser {

    @Override
    public Condition parseCondition(String inputString) throws ParseTopicViewException {
        // Surrounding whitespace is trimmed before lexing, so reported line and column positions
        // refer to the trimmed text.
        CharStream input = CharStreams.fromString(inputString.trim());
        List<ErrorReport> errorReports = new ArrayList<>();
        TopicViewConditionLexer lexer = new TopicViewConditionLexer(input);

        // One collector serves both the lexer and the parser, so tokenising errors and grammar
        // errors land in the same list in the order they are found.
        ANTLRErrorListener errorCollector = new BaseErrorListener() {
            @Override
            public void syntaxError(
                Recognizer<?, ?> recognizer, Object offendingSymbol,
                int line, int column, String message, RecognitionException e) {

                errorReports.add(new ErrorReportImpl(message, line, column));
            }
        };

        // Removing the default listeners stops ANTLR from printing errors to standard error, so
        // errors are reported only through the exception.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorCollector);

        CommonTokenStream tokens = new CommonTokenStream(lexer);

        TopicViewConditionParser parser = new TopicViewConditionParser(tokens);
        parser.removeErrorListeners();
        parser.addErrorListener(errorCollector);

        ParseTree tree = parser.statement();

        // This check comes before visiting, so a tree that has syntax errors is never converted.
        if (!errorReports.isEmpty()) {
            throw new ParseTopicViewException(errorReports);
        }

        // The visitor returns null for any subtree that produced an error, so the error list, not
        // the return value, decides whether parsing succeeded.
        Condition condition = new Visitor(errorReports).visit(tree);

        if (!errorReports.isEmpty()) {
            throw new ParseTopicViewException(errorReports);
        }

        return condition;
    }

    /**
     * Builds conditions bottom-up. A node whose child came back null also returns null, so one bad
     * leaf nulls the whole tree while its error stays in the list.
     */
    private static final class Visitor extends TopicViewConditionBaseVisitor<Condition> {

        private final List<ErrorReport> theErrorReports;

        private Visitor(List<ErrorReport> errorReports) {
            this.theErrorReports = errorReports;
        }

        @Override
        public Condition visitStatement(TopicViewConditionParser.StatementContext ctx) {
            return visit(ctx.condition());
        }

        @Override
        public Condition visitOr(TopicViewConditionParser.OrContext ctx) {
            // Both sides are visited before the null check, so errors in each branch are all
            // reported; for example, two bad pointers give two error reports.
            Condition left = visit(ctx.condition(0));
            Condition right = visit(ctx.condition(1));
            if (left != null && right != null) {
                return new OrCondition(left, right);
            }
            return null;
        }

        @Override
        public Condition visitAnd(TopicViewConditionParser.AndContext ctx) {
            Condition left = visit(ctx.condition(0));
            Condition right = visit(ctx.condition(1));
            if (left != null && right != null) {
                return new AndCondition(left, right);
            }
            return null;
        }

        @Override
        public Condition visitClauz(TopicViewConditionParser.ClauzContext ctx) {
            return visit(ctx.clause());
        }

        @Override
        public Condition visitComparison(TopicViewConditionParser.ComparisonContext ctx) {
            return parseCondition(ctx.JSON_POINTER(), operator(ctx.operator()), ctx.value());
        }

        /**
         * Maps whichever operator token the grammar matched to the enum; reaching the end means a
         * token with no mapping here.
         */
        private static Condition.Operator operator(TopicViewConditionParser.OperatorContext opContext) {
            if (opContext.EQUALS() != null) {
                return Condition.Operator.EQUALS;
            }
            else if (opContext.NOT_EQUALS() != null) {
                return Condition.Operator.NOT_EQUALS;
            }
            else if (opContext.GREATER_THAN() != null) {
                return Condition.Operator.GREATER_THAN;
            }
            else if (opContext.GREATER_THAN_OR_EQUALS() != null) {
                return Condition.Operator.GREATER_THAN_OR_EQUALS;
            }
            else if (opContext.LESS_THAN() != null) {
                return Condition.Operator.LESS_THAN;
            }
            else if (opContext.LESS_THAN_OR_EQUALS() != null) {
                return Condition.Operator.LESS_THAN_OR_EQUALS;
            }
            throw new AssertionError("Unknown operator");
        }

        @Override
        public Condition visitBraces(TopicViewConditionParser.BracesContext ctx) {
            return visit(ctx.condition());
        }

        @Override
        public Condition visitNegate(TopicViewConditionParser.NegateContext ctx) {
            return visit(ctx.negation());
        }

        @Override
        public Condition visitNot(TopicViewConditionParser.NotContext ctx) {
            Condition eq = visit(ctx.clause());
            if (eq != null) {
                return new NotCondition(eq);
            }
            return null;
        }

        /**
         * Builds a leaf from the pointer, operator and value. The value's token type selects the
         * condition class, and each class constructor rejects operators it does not support by
         * throwing InvalidProcessException, which is turned into an error report.
         */
        private Condition parseCondition(TerminalNode leftNode, Condition.Operator operator,
            TopicViewConditionParser.ValueContext valueContext) {
            TerminalNode valueNode;
            JSONPointer leftPointer;
            try {
                leftPointer = JSONPointer.parse(PropertyUtils.unescape(leftNode.getText()));
                // Starts as the left token so that Java sees it as assigned in the catch below.
                // Each branch then reassigns it before constructing, so value-side errors point at
                // the value token.
                valueNode = leftNode;
            }
            catch (IllegalArgumentException ex) {
                return reportError(ex, leftNode);
            }

            try {
                if (valueContext.JSON_POINTER() != null) {
                    valueNode = valueContext.JSON_POINTER();
                    return new FieldCondition(leftPointer, operator,
                        JSONPointer.parse(PropertyUtils.unescape(valueNode.getText())));
                }
                else if (valueContext.STRING_VALUE() != null) {
                    valueNode = valueContext.STRING_VALUE();
                    return new StringCondition(leftPointer, operator,
                        PropertyUtils.unquoteAndUnescape(valueNode.getText()));
                }
                else if (valueContext.DECIMAL_VALUE() != null) {
                    // Decimal and long literals both become BigDecimal, so /x = 1 and /x = 1.0
                    // yield the same kind of numeric condition.
                    valueNode = valueContext.DECIMAL_VALUE();
                    return new NumberCondition(leftPointer, operator, new BigDecimal(valueNode.getText()));
                }
                else if (valueContext.LONG_VALUE() != null) {
                    valueNode = valueContext.LONG_VALUE();
                    return new NumberCondition(leftPointer, operator, new BigDecimal(valueNode.getText()));
                }
                else if (valueContext.BOOLEAN_VALUE() != null) {
                    valueNode = valueContext.BOOLEAN_VALUE();
                    // Boolean.parseBoolean gives true only for the text true, ignoring case; any
                    // other text becomes false.
                    return new BooleanCondition(leftPointer, operator,
                        Boolean.parseBoolean(valueNode.getText()));
                }
                else if (valueContext.NULL_VALUE() != null) {
                    valueNode = valueContext.NULL_VALUE();
                    return new NullCondition(leftPointer, operator);
                }
            }
            catch (InvalidProcessException | IllegalArgumentException ex) {
                return reportError(ex, valueNode);
            }
            // Reached only when the value context matches none of the token kinds above.
            throw new RuntimeException("Unknown value context");
        }

        /**
         * Records the message at the token's line and ANTLR's zero-based column, then returns null
         * so that callers pass the failure upward.
         */
        private Condition reportError(Exception ex, TerminalNode node) {
            theErrorReports.add(new ErrorReportImpl(ex.getMessage(),
                node.getSymbol().getLine(), node.getSymbol().getCharPositionInLine()));

            return null;
        }

    }
}
