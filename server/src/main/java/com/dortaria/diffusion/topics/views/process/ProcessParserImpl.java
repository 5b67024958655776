/*
 * Turns process text into a TopicViewProcess in two passes. First, the ANTLR lexer and parser
 * build a parse tree, and every syntax error goes into a list instead of the default console
 * output. Then a private visitor walks the tree, using the condition and calculation sub-parsers.
 * It adds to a shared builder one IfStatement for each if or elseif branch, and a plain operation
 * chain for an else branch or for a bare operation list. Errors from both passes go into the same
 * list, and they are thrown together as ParseTopicViewException; the builder is built only when
 * that list is empty.
 */
package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.topics.views.ParseTopicViewException;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessBaseVisitor;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewProcessParser;
import com.dortaria.diffusion.topics.views.process.conditions.Condition;
import com.dortaria.diffusion.topics.views.process.conditions.ConditionParser;
import com.dortaria.diffusion.topics.views.process.conditions.ConditionParserImpl;
import com.dortaria.diffusion.topics.views.process.operations.ContinueOperation;
import com.dortaria.diffusion.topics.views.process.operations.Formatter;
import com.dortaria.diffusion.topics.views.process.operations.OperationChainBuilder;
import com.dortaria.diffusion.topics.views.process.operations.RemoveOperation;
import com.dortaria.diffusion.topics.views.process.operations.SetToCalcOperation;
import com.dortaria.diffusion.topics.views.process.operations.SetToScalarOperation;
import com.dortaria.diffusion.topics.views.process.operations.SetToValueOperation;
import com.dortaria.diffusion.topics.views.process.operations.Value;
import com.dortaria.diffusion.topics.views.process.operations.calc.CalculationImpl;
import com.dortaria.diffusion.topics.views.process.operations.calc.CalculationParser;
import com.dortaria.diffusion.topics.views.process.operations.calc.CalculationParserImpl;
import com.dortaria.diffusion.topics.views.process.operations.calc.RuntimeToken;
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
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Parser of topic view processes.
 */
@Immutable
public final class ProcessParserImpl implements ProcessParser {

    private final JSONPatcher theJSONPatcher;
    /**
     * The sub-parsers are created once for each instance and shared by every parseProcess call.
     */
    private final ConditionParser theConditionParser = new ConditionParserImpl();
    private final CalculationParser theCalculationParser = new CalculationParserImpl();

    public ProcessParserImpl(JSONPatcher jsonPatcher) {
        theJSONPatcher = jsonPatcher;
    }

    @Override
    public TopicViewProcess parseProcess(String inputString) throws ParseTopicViewException {
        final CharStream input = CharStreams.fromString(inputString);
        final List<ErrorReport> errorReports = new ArrayList<>();
        TopicViewProcessLexer lexer = new TopicViewProcessLexer(input);

        // One listener is attached to both the lexer and the parser, so lexical and grammatical
        // errors end up in the same list, each with its line and column.
        final ANTLRErrorListener errorCollector = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer,
                                    Object offendingSymbol,
                                    int line,
                                    int column,
                                    String message,
                                    RecognitionException e) {
                errorReports.add(new ErrorReportImpl(message, line, column));

            }
        };

        // Removing the default listeners stops ANTLR from writing errors to the console; they are
        // only collected.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorCollector);

        //Get a list of matched tokens
        final TokenStream tokens = new CommonTokenStream(lexer);

        //Pass the tokens to the parser
        final TopicViewProcessParser parser = new TopicViewProcessParser(tokens);
        parser.removeErrorListeners();
        parser.addErrorListener(errorCollector);

        // Start parsing
        final ParseTree tree = parser.expression();
        // Stopping after the syntax pass means the visitor only ever walks a tree that parsed
        // without errors.
        if (!errorReports.isEmpty()) {
            throw new ParseTopicViewException(errorReports);
        }

        // A new visitor is made for each call because it holds mutable state: the statement
        // builder and the current operation chain builder.
        final Visitor visitor = new Visitor(theConditionParser, theCalculationParser, theJSONPatcher, errorReports);
        final TopicViewProcessBuilder processBuilder = visitor.visit(tree);

        // Visitor methods record semantic errors in errorReports and may return null, so this
        // checks the list rather than the visit result.
        if (!errorReports.isEmpty()) {
            throw new ParseTopicViewException(errorReports);
        }
        return processBuilder.build();
    }

    /**
     * Walks a parse tree for one process and fills a single TopicViewProcessBuilder, returning
     * that builder on success or null once an error has been recorded.
     */
    private static final class Visitor extends TopicViewProcessBaseVisitor<TopicViewProcessBuilder> {
        private final TopicViewProcessBuilder builder = new TopicViewProcessBuilder();
        private final ConditionParser conditionParser;
        private final CalculationParser calculationParser;
        private final JSONPatcher jsonPatcher;
        private final List<ErrorReport> errorReports;
        /**
         * Replaced with a fresh builder by processIf and processOperations before they visit
         * operation nodes; the operation visitors add to it, so they are only meaningful when
         * reached through those two methods.
         */
        private OperationChainBuilder currentOperationChainBuilder;

        private Visitor(
                final ConditionParser conditionParser,
                final CalculationParser calculationParser,
                final JSONPatcher jsonPatcher,
                final List<ErrorReport> errorReports) {

            this.conditionParser = conditionParser;
            this.calculationParser = calculationParser;
            this.jsonPatcher = jsonPatcher;
            this.errorReports = errorReports;
        }

        /**
         * An expression wraps one option: either an if/elseif/else statement or an unconditional
         * list of operations.
         */
        @Override
        public TopicViewProcessBuilder visitExpression(TopicViewProcessParser.ExpressionContext ctx) {
            final TopicViewProcessParser.OptionContext option = ctx.option();
            final TopicViewProcessParser.StatementContext statementCtx = option.statement();
            if (statementCtx != null) {
                return visitStatement(statementCtx);
            } else {
                return processOperations(option.operations());
            }
        }

        /**
         * Conditions and operation lists are paired by index: index 0 is the if branch and 1..n
         * are the elseif branches. For "if a ... elseif b ... else ...", ELSF has size 1, so
         * conditions 0 and 1 pair with operations 0 and 1, and the else list is operations(2).
         */
        @Override
        public TopicViewProcessBuilder visitStatement(TopicViewProcessParser.StatementContext ctx) {
            int index = 0;
            processIf(ctx, index);
            // The visit stops at the first branch that records an error, so later branches are not
            // parsed.
            if (!errorReports.isEmpty()) {
                return null;
            }
            for (int i = 0; i < ctx.ELSF().size(); i++) {
                index++;
                processIf(ctx, index);
                if (!errorReports.isEmpty()) {
                    return null;
                }
            }
            // The else branch becomes a plain operation chain after the IfStatements;
            // processOperations returns null if one of its operations fails.
            if (ctx.ELSE() != null) {
                return processOperations(ctx.operations(index + 1));
            }
            // Without an else branch no unconditional chain is added, so the built process can
            // return null when no condition matches.
            return builder;
        }

        /**
         * Builds a literal Value whose type follows the token that matched: long, decimal, string,
         * boolean, or otherwise the null value.
         */
        @Override
        public TopicViewProcessBuilder visitSetToValue(TopicViewProcessParser.SetToValueContext ctx) {
            try {
                final TopicViewProcessParser.ValueContext vCtx = ctx.value();
                final String stringValue = vCtx.getText();
                final Value value;
                if (vCtx.LONG_VALUE() != null) {
                    // An integer literal too large for a long makes parseLong throw
                    // NumberFormatException, which is an IllegalArgumentException, so it is
                    // reported below rather than propagated.
                    value = new Value(Long.parseLong(stringValue));
                } else if (vCtx.DECIMAL_VALUE() != null) {
                    value = new Value(new BigDecimal(stringValue));
                } else if (vCtx.string() != null) {
                    // String literals keep their quotes and escapes in the token text; these are
                    // removed before the Value is made.
                    value = new Value(PropertyUtils.unquoteAndUnescape(stringValue));
                } else if (vCtx.BOOLEAN_VALUE() != null) {
                    value = new Value(Boolean.parseBoolean(stringValue));
                } else {
                    value = Value.NULL_VALUE;
                }
                currentOperationChainBuilder.add(new SetToValueOperation(
                        parsePointer(ctx.pointer().getText()),
                        value));
            } catch (InvalidProcessException | IllegalArgumentException ex) {
                return reportError(ex, ctx);
            }
            return builder;
        }

        /**
         * pointer(0) is the target and pointer(1) the source; the format is optional.
         */
        @Override
        public TopicViewProcessBuilder visitSetToScalar(TopicViewProcessParser.SetToScalarContext ctx) {
            final JSONPointer targetPointer = parsePointer(ctx.pointer(0).getText());
            final JSONPointer sourcePointer = parsePointer(ctx.pointer(1).getText());
            final TopicViewProcessParser.FormatContext fCtx = ctx.format();

            // If the target and source are the same and there is no formatter, the operation would
            // just copy a value onto itself, so it is rejected.
            if (targetPointer.equals(sourcePointer) && fCtx == null) {
                return reportError(new InvalidProcessException("Duplicate pointers without format"), ctx);
            }
            Formatter formatter;
            if (fCtx == null) {
                formatter = null;
            } else {
                // The format token includes its quotes. A bad format is reported at the format's
                // own position, not at the start of the operation.
                String formatString = PropertyUtils.unquote(fCtx.getText());
                try {
                    formatter = Formatter.parse(formatString);
                } catch (IllegalArgumentException ex) {
                    return reportError(ex, fCtx);
                }
            }
            try {
                currentOperationChainBuilder.add(new SetToScalarOperation(targetPointer, sourcePointer, formatter));
            } catch (InvalidProcessException ex) {
                return reportError(ex, ctx);
            }
            return builder;
        }

        /**
         * Parses the quoted calculation into runtime tokens, optionally pairs them with a
         * formatter, and adds a SetToCalcOperation for the target pointer.
         */
        @Override
        public TopicViewProcessBuilder visitSetToCalc(TopicViewProcessParser.SetToCalcContext ctx) {
            RuntimeToken[] runtimeTokens;
            try {
                runtimeTokens = calculationParser.parseCalculation(PropertyUtils.unquote(ctx.calculation().getText()));
            } catch (ParseTopicViewException ex) {
                // A short summary error is recorded first, then the detailed errors from the
                // calculation parser, so both appear in the thrown exception.
                reportError(new InvalidProcessException("Invalid calculation"), ctx);
                errorReports.addAll(ex.getErrors());
                return null;
            } catch (IllegalArgumentException ex) {
                reportError(new InvalidProcessException("Invalid calculation"), ctx);
                return null;
            }
            final TopicViewProcessParser.FormatContext fCtx = ctx.format();
            Formatter formatter;
            if (fCtx == null) {
                formatter = null;
            } else {
                String formatString = PropertyUtils.unquote(fCtx.getText());
                try {
                    // The format is handled the same way as in visitSetToScalar: unquoted, parsed,
                    // and reported at its own position on failure.
                    formatter = Formatter.parse(formatString);
                } catch (IllegalArgumentException ex) {
                    return reportError(ex, fCtx);
                }
            }
            try {
                currentOperationChainBuilder.add(new SetToCalcOperation(
                                                         parsePointer(ctx.pointer().getText()),
                                                         new CalculationImpl(runtimeTokens, formatter)));
            } catch (InvalidProcessException ex) {
                return reportError(ex, ctx);
            }
            return builder;
        }

        @Override
        public TopicViewProcessBuilder visitRemove(TopicViewProcessParser.RemoveContext ctx) {
            try {
                // Any rejection by the chain builder is reported at this operation's position.
                currentOperationChainBuilder.add((new RemoveOperation(parsePointer(ctx.pointer().getText()))));
            } catch (InvalidProcessException ex) {
                return reportError(ex, ctx);
            }
            return builder;
        }

        @Override
        public TopicViewProcessBuilder visitCont(TopicViewProcessParser.ContContext ctx) {
            try {
                // The same shared ContinueOperation instance is added every time it appears in the
                // text.
                currentOperationChainBuilder.add(ContinueOperation.INSTANCE);
            } catch (InvalidProcessException ex) {
                return reportError(ex, ctx);
            }
            return builder;
        }

        /**
         * Parses the condition at the given index and its matching operation list into one
         * IfStatement. On any failure it records an error and returns without adding anything;
         * visitStatement detects this through errorReports.
         */
        private void processIf(TopicViewProcessParser.StatementContext ctx, int index) {
            final TopicViewProcessParser.ConditionContext conCtx = ctx.condition(index);
            Condition condition;
            try {
                String conditionString = conCtx.getText().trim();
                // The condition text is trimmed, then unquoted and unescaped before it reaches the
                // condition parser.
                condition = conditionParser.parseCondition(PropertyUtils.unquoteAndUnescape(conditionString));
            } catch (ParseTopicViewException ex) {
                reportError(new InvalidProcessException("Condition " + conCtx.getText() + " invalid"), ctx);
                errorReports.addAll(ex.getErrors());
                return;
            } catch (IllegalArgumentException ex) {
                reportError(new InvalidProcessException("Condition " + conCtx.getText() + " invalid"), ctx);
                return;
            }

            // A fresh chain builder keeps the operations of this branch separate from those of any
            // earlier branch.
            currentOperationChainBuilder = new OperationChainBuilder();

            final TopicViewProcessParser.OperationsContext opsCtx = ctx.operations(index);
            for (TopicViewProcessParser.OperationContext opCtx : opsCtx.operation()) {
                // A null result means the operation visitor has already recorded its own error. A
                // second report naming the whole operation text is added at the statement's start.
                if (visit(opCtx) == null) {
                    reportError(new InvalidProcessException("Operation " + opCtx.getText() + " invalid"), ctx);
                    return;
                }
            }
            // Statements are added in branch order, and TopicViewProcessImpl relies on this order
            // to run the first branch that matches.
            builder.add(new IfStatement(condition, currentOperationChainBuilder.build(jsonPatcher)));
        }

        /**
         * Builds an unconditional chain from the operation list. Unlike processIf, it adds no
         * extra error when an operation fails; it just returns null.
         */
        private TopicViewProcessBuilder processOperations(TopicViewProcessParser.OperationsContext ctx) {
            currentOperationChainBuilder = new OperationChainBuilder();
            for (TopicViewProcessParser.OperationContext opCtx : ctx.operation()) {
                if (visit(opCtx) == null) {
                    return null;
                }
            }
            builder.add(currentOperationChainBuilder.build(jsonPatcher));
            return builder;
        }

        /**
         * The position comes from the context's first token. Returning null lets visitor methods
         * write "return reportError(...)" to signal failure.
         */
        private TopicViewProcessBuilder reportError(Exception ex, ParserRuleContext ctx) {
            errorReports.add(new ErrorReportImpl(
                    ex.getMessage(),
                    ctx.getStart().getLine(),
                    ctx.getStart().getCharPositionInLine()));
            return null;
        }

        private static JSONPointer parsePointer(String pointer) {
            // Pointer text is unescaped before JSON pointer parsing.
            return JSONPointer.parse(PropertyUtils.unescape(pointer));
        }
    }
}
