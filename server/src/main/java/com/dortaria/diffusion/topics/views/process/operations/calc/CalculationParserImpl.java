/*
 * Turns a calculation expression from the topic views DSL into runtime tokens in reverse polish
 * order. parseCalculation trims the input and passes it to tokenise, which runs the ANTLR lexer
 * and parser and walks the tree with Visitor to collect infix CalcTokens. toReversePolish then
 * reorders those tokens by operator precedence and brackets. The final loop maps each token to an
 * Operator constant or an operand object. Syntax errors and bad operands are collected as error
 * reports and thrown together as a ParseTopicViewException.
 */
package com.dortaria.diffusion.topics.views.process.operations.calc;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.ParseTopicViewException;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewCalculationBaseVisitor;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewCalculationLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewCalculationParser;
import com.dortaria.diffusion.topics.views.process.InvalidProcessException;
import com.dortaria.diffusion.types.ErrorReportImpl;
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

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Implementation of {@link CalculationParser}.
 *
 */
@Immutable
public final class CalculationParserImpl implements CalculationParser {
    /**
     * Shared singletons. CalcToken keeps Object.equals, so the bracket lookups in toReversePolish
     * depend on these exact instances. Anonymous subclasses are used because CalcToken is
     * abstract.
     */
    private static final CalcToken ADD_TOKEN = new CalcToken(TokenType.ADD) {};
    private static final CalcToken SUBTRACT_TOKEN = new CalcToken(TokenType.SUBTRACT) {};
    private static final CalcToken MULTIPLY_TOKEN = new CalcToken(TokenType.MULTIPLY) {};
    private static final CalcToken DIVIDE_TOKEN = new CalcToken(TokenType.DIVIDE) {};

    private static final CalcToken OPEN_BRACKET_TOKEN = new CalcToken(TokenType.OPEN_BRACKET) {};
    private static final CalcToken CLOSE_BRACKET_TOKEN = new CalcToken(TokenType.CLOSE_BRACKET) {};

    /**
     * Maps the operator text matched by the grammar to its shared token.
     */
    private static final Map<String, CalcToken> OPERATOR_TOKENS = new HashMap<>(4);

    static {
        OPERATOR_TOKENS.put("+", ADD_TOKEN);
        OPERATOR_TOKENS.put("-", SUBTRACT_TOKEN);
        OPERATOR_TOKENS.put("*", MULTIPLY_TOKEN);
        OPERATOR_TOKENS.put("/", DIVIDE_TOKEN);
    }

    @Override
    public RuntimeToken[] parseCalculation(String inputString) throws ParseTopicViewException {
        // Example: "(/a + 2) * 3" tokenises to ( /a + 2 ) * 3 and reorders to /a 2 + 3 *.
        List<CalcToken> tokens = tokenise(inputString.trim());
        List<CalcToken> rpnTokens = toReversePolish(tokens);
        RuntimeToken[] runtimeTokens = new RuntimeToken[rpnTokens.size()];
        for (int i = 0; i < rpnTokens.size(); i++) {
            CalcToken token = rpnTokens.get(i);
            // Brackets never reach the reverse polish list, so only operators and the three
            // operand kinds are mapped. Operators become shared Operator constants, while each
            // operand becomes a new Field, LongValue or DecimalValue.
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
                runtimeTokens[i] = new Field((JSONPointer) token.getValue());
                break;
            case LONG:
                runtimeTokens[i] = new LongValue((Long) token.getValue());
                break;
            case DECIMAL:
                runtimeTokens[i] = new DecimalValue((BigDecimal) token.getValue());
                break;
            default:
                // Do nothing
            }
        }
        return runtimeTokens;
    }

    /* package */ static List<CalcToken> tokenise(String inputString) throws ParseTopicViewException {
        CharStream input = CharStreams.fromString(inputString);
        List<ErrorReport> errorReports = new ArrayList<>();

        TopicViewCalculationLexer lexer = new TopicViewCalculationLexer(input);
        // One listener serves both the lexer and the parser, turning each syntax error into an
        // ErrorReport with its line and column.
        ANTLRErrorListener errorCollector = new BaseErrorListener() {
            @Override
            public void syntaxError(
                    Recognizer<?, ?> recognizer,
                    Object offendingSymbol,
                    int line,
                    int column,
                    String message,
                    RecognitionException e) {
                errorReports.add(new ErrorReportImpl(message, line, column));
            }
        };
        // The default ANTLR listeners are removed so that errors are only collected, not printed
        // to the console.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorCollector);

        TopicViewCalculationParser parser = new TopicViewCalculationParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(errorCollector);

        // Parsing starts at the statement rule. Syntax errors are checked before visiting, so a
        // tree with syntax errors is never visited.
        ParseTree tree = parser.statement();
        if (!errorReports.isEmpty()) {
            throw new ParseTopicViewException(errorReports);
        }
        // The visitor adds its own reports for operands that are neither JSON pointers nor
        // numbers, and in that case returns null. The second check throws before that null can be
        // returned.
        List<CalcToken> tokens = new Visitor(errorReports).visit(tree);
        if (!errorReports.isEmpty()) {
            throw new ParseTopicViewException(errorReports);
        }
        return tokens;
    }

    /* package */ static List<CalcToken> toReversePolish(List<CalcToken> tokens) {
        // Operands go straight to result. Operators wait on the stack, whose top is at the head,
        // until a later operator or a closing bracket releases them.
        List<CalcToken> result = new ArrayList<>(tokens.size());
        Deque<CalcToken> stack = new ArrayDeque<>();

        for (CalcToken token : tokens) {
            TokenType tokenType = token.getType();
            switch (tokenType) {
            case ADD:
            case SUBTRACT:
                // Before + or - is pushed, pending operators are emitted because they bind at least
                // as tightly. The loop stops at an open bracket. Example: a * b + c gives a b * c +.
                while (!stack.isEmpty()) {
                    TokenType stackType = stack.getFirst().getType();
                    if (stackType != TokenType.OPEN_BRACKET) {
                        result.add(stack.removeFirst());
                    } else {
                        break;
                    }
                }
                stack.addFirst(token);
                break;

            case MULTIPLY:
            case DIVIDE:
                // Pending * and / are emitted first, so they group left: a / b * c gives a b / c *.
                while (!stack.isEmpty()
                    && (stack.getFirst().getType() == TokenType.MULTIPLY
                    || stack.getFirst().getType() == TokenType.DIVIDE)) {
                    result.add(stack.removeFirst());
                }
                stack.addFirst(token);
                break;

            // An open bracket fences off the operators below it, because neither popping loop
            // above moves past it.
            case OPEN_BRACKET:
                stack.addFirst(token);
                break;

            case CLOSE_BRACKET:
                // stack.toArray lists entries from the top down, so indexOf finds the innermost
                // open bracket, matched by identity. If there is none, index is -1 and nothing is
                // popped.
                List<Object> list = Arrays.asList(stack.toArray());
                int index = list.indexOf(OPEN_BRACKET_TOKEN);
                Deque<CalcToken> workStack = new ArrayDeque<>();
                // Pops index + 1 entries: every operator above the bracket, then the bracket
                // itself, which is dropped. For (a * (b + c)), the first ) sees + ( * ( from the
                // top, emits +, and leaves * for the outer bracket.
                for (int i = 0; i <= index; i++) {
                    CalcToken stackToken = stack.removeFirst();
                    if (stackToken != OPEN_BRACKET_TOKEN) {
                        // Adding each popped token to the back emits the bracket's pending
                        // operators in the order they were popped.
                        workStack.addLast(stackToken);
                    }
                }
                while (!workStack.isEmpty()) {
                    result.add(workStack.removeFirst());
                }
                break;

            default:
                result.add(token);
            }
        }

        // Operators still pending at the end are emitted from the top down. For a + b * c the *
        // sits above the +, which yields a b c * +.
        while (!stack.isEmpty()) {
            result.add(stack.removeFirst());
        }

        return result;
    }

    /**
     * Infix token. Operator and bracket tokens carry their symbol as their value. Operand tokens
     * carry a JSONPointer, Long or BigDecimal, which parseCalculation casts back according to the
     * type.
     */
    private abstract static class CalcToken {
        private final TokenType theType;
        private final Object theValue;

        private CalcToken(TokenType type) {
            theType = type;
            theValue = type.getSymbol();
        }

        private CalcToken(TokenType type, Object value) {
            theType = type;
            theValue = value;
        }

        private TokenType getType() {
            return theType;
        }

        private Object getValue() {
            return theValue;
        }

        @Override
        public String toString() {
            // For operator and bracket tokens this is the symbol, such as +.
            return theValue.toString();
        }
    }

    private static final class FieldToken extends CalcToken {
        FieldToken(JSONPointer value) {
            super(TokenType.FIELD, value);
        }
    }

    private static final class LongToken extends CalcToken {
        LongToken(long value) {
            super(TokenType.LONG, Long.valueOf(value));
        }
    }

    private static final class DecimalToken extends CalcToken {
        DecimalToken(BigDecimal value) {
            super(TokenType.DECIMAL, value);
        }
    }

    /**
     * The symbol becomes a token's value only through the one-argument constructor, which only the
     * operator and bracket singletons use.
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
     * Walks the parse tree once, appending tokens in source order to a single shared list. Each
     * visit method returns that list on success, or null after reporting an error, and callers
     * stop as soon as they see null. theTokens is never cleared, so each parse needs a new
     * Visitor.
     */
    private static final class Visitor extends TopicViewCalculationBaseVisitor<List<CalcToken>> {
        private final List<CalcToken> theTokens = new ArrayList<>();
        private final List<ErrorReport> errorReports;

        private Visitor(List<ErrorReport> errorReports) {
            this.errorReports = errorReports;
        }

        @Override
        public List<CalcToken> visitStatement(TopicViewCalculationParser.StatementContext ctx) {
            return visit(ctx.expression());
        }

        /**
         * Adds the operand, then the operator, then the rest of the expression. The result of
         * visiting the rest is passed on, so an error there also yields null.
         */
        @Override
        public List<CalcToken> visitOpex(TopicViewCalculationParser.OpexContext ctx) {
            try {
                theTokens.add(parseOperand(ctx.OPERAND().getText()));
            } catch (InvalidProcessException ex) {
                return reportError(ex, ctx);
            }
            theTokens.add(OPERATOR_TOKENS.get(ctx.OPERATOR().getText()));

            return visit(ctx.expression());
        }

        @Override
        public List<CalcToken> visitOpop(TopicViewCalculationParser.OpopContext ctx) {
            try {
                theTokens.add(parseOperand(ctx.OPERAND(0).getText()));
                theTokens.add(OPERATOR_TOKENS.get(ctx.OPERATOR().getText()));
                theTokens.add(parseOperand(ctx.OPERAND(1).getText()));
            } catch (InvalidProcessException ex) {
                return reportError(ex, ctx);
            }
            return theTokens;
        }

        @Override
        public List<CalcToken> visitExex(TopicViewCalculationParser.ExexContext ctx) {
            // The left expression is visited first so that its tokens come before the operator. A
            // null result stops the walk without adding more tokens.
            if (visit(ctx.expression(0)) == null) {
                return null;
            }
            theTokens.add(OPERATOR_TOKENS.get(ctx.OPERATOR().getText()));
            return visit(ctx.expression(1));
        }

        @Override
        public List<CalcToken> visitExop(TopicViewCalculationParser.ExopContext ctx) {
            if (visit(ctx.expression()) == null) {
                return null;
            }
            theTokens.add(OPERATOR_TOKENS.get(ctx.OPERATOR().getText()));
            try {
                theTokens.add(parseOperand(ctx.OPERAND().getText()));
            } catch (InvalidProcessException ex) {
                return reportError(ex, ctx);
            }
            return theTokens;
        }

        @Override
        public List<CalcToken> visitBraces(TopicViewCalculationParser.BracesContext ctx) {
            // Brackets are kept as tokens so that toReversePolish can group the operators they
            // enclose.
            theTokens.add(OPEN_BRACKET_TOKEN);
            if (visit(ctx.expression()) == null) {
                return null;
            }
            theTokens.add(CLOSE_BRACKET_TOKEN);
            return theTokens;
        }

        private CalcToken parseOperand(String operand) throws InvalidProcessException {
            // A leading slash marks a JSON pointer to a field. Any other operand must be a number.
            if (operand.charAt(0) == '/') {
                try {
                    return new FieldToken(JSONPointer.parse(PropertyUtils.unescape(operand)));
                } catch (IllegalArgumentException ex) {
                    throw new InvalidProcessException("Operand '" + operand + "' is not a valid JSON pointer");
                }
            } else {
                try {
                    // Integers that fit a long become a LongToken, and other numerals fall through
                    // to BigDecimal. So 1.5, and 9223372036854775808, which overflows a long, both
                    // become a DecimalToken, while abc fails both parses.
                    return new LongToken(Long.parseLong(operand));
                } catch (NumberFormatException ex) {
                    try {
                        return new DecimalToken(new BigDecimal(operand));
                    } catch (NumberFormatException ex2) {
                        throw new InvalidProcessException("Operand '" + operand + "' is not a number");
                    }
                }
            }
        }

        /**
         * Records the message at the position of the rule's first token. Returning null passes the
         * failure back to the calling visit methods.
         */
        private List<CalcToken> reportError(Exception ex, ParserRuleContext ctx) {
            errorReports.add(new ErrorReportImpl(ex.getMessage(), ctx.getStart().getLine(), ctx.getStart().getCharPositionInLine()));
            return null;
        }
    }
}
