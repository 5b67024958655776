package com.dortaria.diffusion.topics.views.dsl.generated;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link TopicViewProcessListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class TopicViewProcessBaseListener implements TopicViewProcessListener {

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#expression}.
     * @param ctx the parse tree
     */
    @Override public void enterExpression(TopicViewProcessParser.ExpressionContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#expression}.
     * @param ctx the parse tree
     */
    @Override public void exitExpression(TopicViewProcessParser.ExpressionContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#option}.
     * @param ctx the parse tree
     */
    @Override public void enterOption(TopicViewProcessParser.OptionContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#option}.
     * @param ctx the parse tree
     */
    @Override public void exitOption(TopicViewProcessParser.OptionContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#statement}.
     * @param ctx the parse tree
     */
    @Override public void enterStatement(TopicViewProcessParser.StatementContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#statement}.
     * @param ctx the parse tree
     */
    @Override public void exitStatement(TopicViewProcessParser.StatementContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#operations}.
     * @param ctx the parse tree
     */
    @Override public void enterOperations(TopicViewProcessParser.OperationsContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#operations}.
     * @param ctx the parse tree
     */
    @Override public void exitOperations(TopicViewProcessParser.OperationsContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#operation}.
     * @param ctx the parse tree
     */
    @Override public void enterOperation(TopicViewProcessParser.OperationContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#operation}.
     * @param ctx the parse tree
     */
    @Override public void exitOperation(TopicViewProcessParser.OperationContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#setToValue}.
     * @param ctx the parse tree
     */
    @Override public void enterSetToValue(TopicViewProcessParser.SetToValueContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#setToValue}.
     * @param ctx the parse tree
     */
    @Override public void exitSetToValue(TopicViewProcessParser.SetToValueContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#setToCalc}.
     * @param ctx the parse tree
     */
    @Override public void enterSetToCalc(TopicViewProcessParser.SetToCalcContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#setToCalc}.
     * @param ctx the parse tree
     */
    @Override public void exitSetToCalc(TopicViewProcessParser.SetToCalcContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#setToScalar}.
     * @param ctx the parse tree
     */
    @Override public void enterSetToScalar(TopicViewProcessParser.SetToScalarContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#setToScalar}.
     * @param ctx the parse tree
     */
    @Override public void exitSetToScalar(TopicViewProcessParser.SetToScalarContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#remove}.
     * @param ctx the parse tree
     */
    @Override public void enterRemove(TopicViewProcessParser.RemoveContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#remove}.
     * @param ctx the parse tree
     */
    @Override public void exitRemove(TopicViewProcessParser.RemoveContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#cont}.
     * @param ctx the parse tree
     */
    @Override public void enterCont(TopicViewProcessParser.ContContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#cont}.
     * @param ctx the parse tree
     */
    @Override public void exitCont(TopicViewProcessParser.ContContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#pointer}.
     * @param ctx the parse tree
     */
    @Override public void enterPointer(TopicViewProcessParser.PointerContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#pointer}.
     * @param ctx the parse tree
     */
    @Override public void exitPointer(TopicViewProcessParser.PointerContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#value}.
     * @param ctx the parse tree
     */
    @Override public void enterValue(TopicViewProcessParser.ValueContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#value}.
     * @param ctx the parse tree
     */
    @Override public void exitValue(TopicViewProcessParser.ValueContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#condition}.
     * @param ctx the parse tree
     */
    @Override public void enterCondition(TopicViewProcessParser.ConditionContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#condition}.
     * @param ctx the parse tree
     */
    @Override public void exitCondition(TopicViewProcessParser.ConditionContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#stringValue}.
     * @param ctx the parse tree
     */
    @Override public void enterStringValue(TopicViewProcessParser.StringValueContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#stringValue}.
     * @param ctx the parse tree
     */
    @Override public void exitStringValue(TopicViewProcessParser.StringValueContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#calculation}.
     * @param ctx the parse tree
     */
    @Override public void enterCalculation(TopicViewProcessParser.CalculationContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#calculation}.
     * @param ctx the parse tree
     */
    @Override public void exitCalculation(TopicViewProcessParser.CalculationContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#format}.
     * @param ctx the parse tree
     */
    @Override public void enterFormat(TopicViewProcessParser.FormatContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#format}.
     * @param ctx the parse tree
     */
    @Override public void exitFormat(TopicViewProcessParser.FormatContext ctx) { }

    /**
     * Enter a parse tree produced by {@link TopicViewProcessParser#string}.
     * @param ctx the parse tree
     */
    @Override public void enterString(TopicViewProcessParser.StringContext ctx) { }

    /**
     * Exit a parse tree produced by {@link TopicViewProcessParser#string}.
     * @param ctx the parse tree
     */
    @Override public void exitString(TopicViewProcessParser.StringContext ctx) { }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation does nothing.</p>
     */
    public void enterEveryRule(ParserRuleContext ctx) { }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation does nothing.</p>
     */
    public void exitEveryRule(ParserRuleContext ctx) { }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation does nothing.</p>
     */
    public void visitTerminal(TerminalNode node) { }

    /**
     * {@inheritDoc}
     *
     * <p>The default implementation does nothing.</p>
     */
    public void visitErrorNode(ErrorNode node) { }
}
