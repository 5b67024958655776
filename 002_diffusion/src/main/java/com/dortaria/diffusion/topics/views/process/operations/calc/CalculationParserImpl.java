/*
 * Turns an infix arithmetic string over JSON pointers and numbers into runtime tokens in postfix
 * (RPN) order. tokenise runs the generated lexer and parser and then a tree visitor, which
 * flattens the tree into CalcTokens in their original infix order, brackets included.
 * toReversePolish reorders that list with an operator stack. parseCalculation then maps each token
 * to an Operator, Field, LongValue or DecimalValue. Syntax errors and bad operands are both
 * gathered in one ParserErrors and raised as a ParserException before any reordering happens.
 */
package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.dsl.ParserUtils;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewCalculationBaseVisitor;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewCalculationLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewCalculationParser;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Simple recursive descent parser for calculations.
 *
 */
@Immutable
public final class CalculationParserImpl implements CalculationParser {
    /**
     * Shared by the lexer and parser set up in tokenise; being static, it is reused across all
     * parses.
     */
    private static final TopicViewsCalculationTokenTranslator TOKEN_TRANSLATOR =
        new TopicViewsCalculationTokenTranslator();

    /**
     * CalcToken is abstract, so each operator singleton is an empty anonymous subclass. Their
     * identity matters: the bracket handling in toReversePolish finds OPEN_BRACKET_TOKEN by
     * reference.
     */
    private static final CalcToken ADD_TOKEN = new CalcToken(TokenType.ADD) { };
    private static final CalcToken SUBTRACT_TOKEN = new CalcToken(TokenType.SUBTRACT) {};
    private static final CalcToken MULTIPLY_TOKEN = new CalcToken(TokenType.MULTIPLY) {};
    private static final CalcToken DIVIDE_TOKEN = new CalcToken(TokenType.DIVIDE) {};
    private static final CalcToken OPEN_BRACKET_TOKEN = new CalcToken(TokenType.OPEN_BRACKET) {};
    private static final CalcToken CLOSE_BRACKET_TOKEN = new CalcToken(TokenType.CLOSE_BRACKET) {};

    /**
     * Maps the operator text matched by the grammar to the shared operator singletons, so the
     * visitor never creates operator tokens.
     */
    private static final Map<String, CalcToken> OPERATOR_TOKENS = new HashMap<>(4);

    static {
        OPERATOR_TOKENS.put("+", ADD_TOKEN);
        OPERATOR_TOKENS.put("-", SUBTRACT_TOKEN);
        OPERATOR_TOKENS.put("*", MULTIPLY_TOKEN);
        OPERATOR_TOKENS.put("/", DIVIDE_TOKEN);
    }

    /**
     * Parses a string in infix JSON Pointer arithmetic notation to an array of runtime tokens in
     * Reverse Polish Notation (RPN).
     *
     * <P>
     * The given string should parse as a calculation term. Parentheses can be used to group operations.
     * <p>
     * For example
     * <ul>
     * <li>"/a + /b"
     * <li>"/width * /height / 3.14159"
     * <li>"4 - /x"
     * <li>"(/c * /d) / 2"
     * </ul>
     * Whitespace is ignored. String and boolean literals are not supported.
     *
     * @param inputString the string to parse
     * @return the result of parsing the input string
     * @exception ParserException thrown if the input string does not contain a valid calculation
     */
    @Override
    public RuntimeToken[] parseCalculation(String inputString) throws ParserException {
        // Throws ParserException on any syntax or operand error, so toReversePolish only ever sees
        // a list the visitor fully built.
        List<CalcToken> tokens = tokenise(inputString.trim());
        List<CalcToken> rpnTokens = toReversePolish(tokens);

        // The RPN list has the same order as the result array, so index i maps one to one.
        // Brackets are dropped during reordering, which means only operators and operands reach
        // this switch.
        RuntimeToken[] runtimeTokens = new RuntimeToken[rpnTokens.size()];
        for (int i = 0; i < rpnTokens.size(); i++) {
            CalcToken token = rpnTokens.get(i);
            switch (token.getType()) {
                case ADD:
                    runtimeTokens[i] = Operator.ADD;
                    break;
                case SUBTRACT:
                    runtimeTokens[i] = Operator.SUBTRACT;
                    break;
                case MULTIPLY:
                    runtimeTokens[i] = Operator.MULTIPLY;
                    break;
                case DIVIDE:
                    runtimeTokens[i] = Operator.DIVIDE;
                    break;
                case FIELD:
                    // The casts hold because FieldToken, LongToken and DecimalToken store a
                    // JSONPointer, a boxed long and a BigDecimal under these types.
                    runtimeTokens[i] = new Field((JSONPointer) token.getValue());
                    break;
                case LONG:
                    runtimeTokens[i] = new LongValue((Long) token.getValue());
                    break;
                case DECIMAL:
                    runtimeTokens[i] = new DecimalValue((BigDecimal) token.getValue());
                    break;
                default:
            }
        }
        return runtimeTokens;
    }

    /**
     * Every visit method appends to the single theTokens list and returns it. A null return means
     * an error was recorded in theErrors, and callers stop visiting once they see it.
     */
    private static final class Visitor
        extends TopicViewCalculationBaseVisitor<List<CalcToken>> {

        private final List<CalcToken> theTokens = new ArrayList<>();

        private final ParserErrors theErrors;

        private Visitor(ParserErrors errors) {
            this.theErrors = errors;
        }

        @Override
        public List<CalcToken> visitStatement(
            TopicViewCalculationParser.StatementContext ctx) {

            // The statement wraps one top-level expression, so its result is the whole token list.
            return visit(ctx.expression());
        }

        @Override
        public List<CalcToken> visitOpex(
            TopicViewCalculationParser.OpexContext ctx) {

            // The operand is appended before the operator and the right-hand expression, which
            // keeps the list in left-to-right infix order.
            try {
                theTokens.add(parseOperand(ctx.OPERAND().getText()));
            } catch (InvalidProcessException ex) {
                return reportException(ex, ctx);
            }
            theTokens.add(OPERATOR_TOKENS.get(ctx.OPERATOR().getText()));
            // Returning the nested visit result passes a null from the right-hand side straight up
            // to the caller.
            return visit(ctx.expression());
        }

        @Override
        public List<CalcToken> visitOpop(
            TopicViewCalculationParser.OpopContext ctx) {

            try {
                // Both operands and the operator sit in one try block, so a bad second operand is
                // reported against the whole operand-operator-operand node.
                theTokens.add(parseOperand(ctx.OPERAND(0).getText()));
                theTokens.add(OPERATOR_TOKENS.get(ctx.OPERATOR().getText()));
                theTokens.add(parseOperand(ctx.OPERAND(1).getText()));
            } catch (InvalidProcessException ex) {
                return reportException(ex, ctx);
            }
            return theTokens;
        }

        @Override
        public List<CalcToken> visitExex(
            TopicViewCalculationParser.ExexContext ctx) {

            // The left side must be visited first so its tokens come before the operator; on
            // failure nothing more is appended.
            if (visit(ctx.expression(0)) == null) {
                return null;
            }
            theTokens.add(OPERATOR_TOKENS.get(ctx.OPERATOR().getText()));
            return visit(ctx.expression(1));
        }

        @Override
        public List<CalcToken> visitExop(
            TopicViewCalculationParser.ExopContext ctx) {

            // Same left-first order as visitExex, but the right side here is a plain operand.
            if (visit(ctx.expression()) == null) {
                return null;
            }
            theTokens.add(OPERATOR_TOKENS.get(ctx.OPERATOR().getText()));
            try {
                theTokens.add(parseOperand(ctx.OPERAND().getText()));
            } catch (InvalidProcessException ex) {
                return reportException(ex, ctx);
            }
            return theTokens;
        }

        @Override
        public List<CalcToken> visitBraces(
            TopicViewCalculationParser.BracesContext ctx) {

            // Brackets are kept as tokens so toReversePolish can limit precedence popping to the
            // group. The close bracket is added only if the inner expression succeeded.
            theTokens.add(OPEN_BRACKET_TOKEN);
            if (visit(ctx.expression()) == null) {
                return null;
            }
            theTokens.add(CLOSE_BRACKET_TOKEN);
            return theTokens;
        }

        /**
         * Picks the token kind from the operand text. A leading '/' means a JSON pointer; anything
         * else is tried first as a long and then as a decimal.
         */
        private static CalcToken parseOperand(String operand) throws InvalidProcessException {
            if (operand.charAt(0) == '/') {
                try {
                    // The operand is unescaped before JSON pointer parsing, and a parse failure
                    // becomes an InvalidProcessException carrying the operand text.
                    return new FieldToken(JSONPointer.parse(PropertyUtils.unescape(operand)));
                } catch (IllegalArgumentException ex) {
                    throw new InvalidProcessException(
                        "Operand '" + operand + "' is not a valid JSON pointer");
                }
            }

            // For example, "42" gives a LongToken. "3.5" or "9223372036854775808", which is too
            // large for a long, fall through to a DecimalToken. "abc" fails both and is reported
            // as not a number.
            try {
                return new LongToken(Long.parseLong(operand));
            } catch (NumberFormatException ex) {
                try {
                    return new DecimalToken(new BigDecimal(operand));
                } catch (NumberFormatException ex2) {
                    throw new InvalidProcessException("Operand '" + operand + "' is not a number");
                }
            }
        }

        /**
         * Records the message against the node's context and returns null, the value every visit
         * method uses to signal failure.
         */
        private List<CalcToken> reportException(
            Exception ex,
            ParserRuleContext ctx) {

            theErrors.add(ctx, ex.getMessage());
            return null;
        }

    }

    /**
     * Uses one ParserErrors for lexing, parsing and visiting, so all problems are thrown together
     * as a single ParserException.
     */
    static List<CalcToken> tokenise(final String inputString) throws ParserException {
        final CharStream input = CharStreams.fromString(inputString);
        final ParserErrors errors = new ParserErrors();

        final TopicViewCalculationLexer lexer = new TopicViewCalculationLexer(input);
        ParserUtils.prepareLexer(lexer, TOKEN_TRANSLATOR, errors);

        final TopicViewCalculationParser parser =
            new TopicViewCalculationParser(new CommonTokenStream(lexer));
        ParserUtils.prepareParser(parser, TOKEN_TRANSLATOR, errors);

        ParseTree tree = parser.statement();
        // The visitor only runs on a tree that parsed without errors.
        if (errors.hasErrors()) {
            throw new ParserException(errors);
        }

        final Visitor v = new Visitor(errors);
        List<CalcToken> tokens = v.visit(tree);
        // Operand errors found by the visitor land in the same errors object, so this second check
        // catches them.
        if (errors.hasErrors()) {
            throw new ParserException(errors);
        }

        return tokens;
    }

    /**
     * Uses an operator stack whose top is the deque head. Operands go straight to the output and
     * operators wait on the stack until precedence or a bracket releases them.
     */
    static List<CalcToken> toReversePolish(List<CalcToken> tokens) {
        List<CalcToken> result = new ArrayList<>(tokens.size());
        Deque<CalcToken> stack = new ArrayDeque<>();
        for (final CalcToken token : tokens) {
            switch (token.getType()) {
                case ADD:
                case SUBTRACT:
                    // Pending operators above the nearest open bracket are emitted before + or - is
                    // pushed, so multiplication and division bind tighter and + and - group left.
                    // Example: "/a * /b + 2" becomes /a /b * 2 +.
                    while (!stack.isEmpty()
                        && stack.getFirst().getType() != TokenType.OPEN_BRACKET) {
                        result.add(stack.removeFirst());
                    }
                    stack.addFirst(token);
                    break;

                case MULTIPLY:
                case DIVIDE:
                    // Only pending * or / are popped, so * and / group left without emitting a
                    // lower-precedence + or - below them. For example, "/a / /b * 2" becomes /a /b
                    // / 2 *.
                    while (!stack.isEmpty()
                        && (stack.getFirst().getType() == TokenType.MULTIPLY
                        || stack.getFirst().getType() == TokenType.DIVIDE)) {
                        result.add(stack.removeFirst());
                    }
                    stack.addFirst(token);
                    break;

                // Stays on the stack as a barrier for the + and - loop until its close bracket
                // arrives.
                case OPEN_BRACKET:
                    stack.addFirst(token);
                    break;

                // Pops everything down to and including the nearest open bracket, which is
                // discarded. The popped operators are emitted from the top of the stack down.
                case CLOSE_BRACKET:
                    // ArrayDeque.toArray lists elements from the head, so index is the distance of
                    // the nearest open bracket from the top of the stack.
                    List<Object> list = Arrays.asList(stack.toArray());
                    // CalcToken does not override equals, so indexOf matches the
                    // OPEN_BRACKET_TOKEN singleton by identity.
                    int index = list.indexOf(OPEN_BRACKET_TOKEN);
                    Deque<CalcToken> tmpStack = new ArrayDeque<>();
                    // Pops index + 1 elements, the operators plus the bracket itself. For example,
                    // "(/a + /b) * 2" reaches here with + above the bracket, emits /a /b +, and
                    // ends as /a /b + 2 *.
                    for (int i = 0; i <= index; i++) {
                        CalcToken t = stack.removeFirst();
                        if (t != OPEN_BRACKET_TOKEN) {
                            tmpStack.addLast(t);
                        }
                    }
                    while (!tmpStack.isEmpty()) {
                        result.add(tmpStack.removeFirst());
                    }
                    break;

                default:
                    result.add(token);
                    break;
            }
        }

        // Operators still pending at the end are emitted top first, so the last-pushed,
        // tighter-binding one goes first.
        while (!stack.isEmpty()) {
            result.add(stack.removeFirst());
        }

        return result;
    }

    /**
     * The symbol is used as the value of operator and bracket tokens. For operand kinds it is only
     * a label, since their tokens carry a parsed value instead.
     */
    private enum TokenType {
        ADD("+"),
        SUBTRACT("-"),
        MULTIPLY("*"),
        DIVIDE("/"),
        OPEN_BRACKET("("),
        CLOSE_BRACKET(")"),
        FIELD("field"),
        LONG("long"),
        DECIMAL("decimal");

        private final String theSymbol;

        TokenType(String symbol) {
            theSymbol = symbol;
        }

        String getSymbol() {
            return theSymbol;
        }
    }

    /**
     * Pairs a kind with a value: the symbol for operators and brackets, or the parsed operand for
     * FIELD, LONG and DECIMAL.
     */
    private abstract static class CalcToken {
        private final TokenType theType;
        private final Object theValue;

        /**
         * Used only by the operator and bracket singletons, which makes toString print their
         * symbol, such as "+".
         */
        private CalcToken(final TokenType type) {
            this.theType = type;
            this.theValue = type.getSymbol();
        }

        private CalcToken(final TokenType type, final Object value) {
            this.theType = type;
            this.theValue = value;
        }

        private TokenType getType() {
            return theType;
        }

        private Object getValue() {
            return theValue;
        }

        @Override
        public String toString() {
            // Prints the operand value or operator symbol, so a token list reads back as the
            // expression text.
            return theValue.toString();
        }
    }

    /**
     * Holds the JSONPointer that parseCalculation turns into a Field.
     */
    private static final class FieldToken extends CalcToken {
        FieldToken(JSONPointer value) {
            super(TokenType.FIELD, value);
        }
    }

    private static final class LongToken extends CalcToken {
        LongToken(long value) {
            super(TokenType.LONG, value);
        }
    }

    private static final class DecimalToken extends CalcToken {
        DecimalToken(BigDecimal value) {
            super(TokenType.DECIMAL, value);
        }
    }
}
