package com.dortaria.diffusion.topics.views.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link TopicViewProcessParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface TopicViewProcessVisitor<T> extends ParseTreeVisitor<T> {
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#expression}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitExpression(TopicViewProcessParser.ExpressionContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#option}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitOption(TopicViewProcessParser.OptionContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#statement}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitStatement(TopicViewProcessParser.StatementContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#operations}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitOperations(TopicViewProcessParser.OperationsContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#operation}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitOperation(TopicViewProcessParser.OperationContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#setToValue}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSetToValue(TopicViewProcessParser.SetToValueContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#setToCalc}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSetToCalc(TopicViewProcessParser.SetToCalcContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#setToScalar}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSetToScalar(TopicViewProcessParser.SetToScalarContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#remove}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitRemove(TopicViewProcessParser.RemoveContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#cont}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCont(TopicViewProcessParser.ContContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#pointer}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitPointer(TopicViewProcessParser.PointerContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#value}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitValue(TopicViewProcessParser.ValueContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#condition}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCondition(TopicViewProcessParser.ConditionContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#stringValue}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitStringValue(TopicViewProcessParser.StringValueContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#calculation}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCalculation(TopicViewProcessParser.CalculationContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#format}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFormat(TopicViewProcessParser.FormatContext ctx);
    /**
     * Visit a parse tree produced by {@link TopicViewProcessParser#string}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitString(TopicViewProcessParser.StringContext ctx);
}
