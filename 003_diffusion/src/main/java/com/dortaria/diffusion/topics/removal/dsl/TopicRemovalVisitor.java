/*
 * Walks the parse tree of a removal policy and builds its condition bottom-up through the factory,
 * with one factory call per criterion and per and/or node. A criterion that fails, repeats or is
 * not allowed records an error at its first token in the shared ErrorReports and yields null. The
 * and/or helpers pass that null upward, so the visit as a whole returns null. visitStatement also
 * stores the unescaped remove selector, which the caller reads with getRemoveSelector once the
 * visit is done. The duplicate flags are never reset, so one instance serves one parse.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.topics.removal.dsl.AbstractTopicRemovalParser.ErrorReports;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyFactory.Policy;
import com.dortaria.diffusion.topics.removal.dsl.TopicRemovalPolicyFactory.PolicyCondition;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyBaseVisitor;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.BracesContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.CriterionAndCriterionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.CriterionAndUnionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.CriterionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.ForAfterContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.IntersectAndCriterionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.IntersectOrIntersectContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.NoSessionHasContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.NoUpdatesContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.OptionalForAfterContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.RemoveSelectorContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.SingleCriterionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.StatementContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.SubscriptionsLessThanContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.ThisSessionClosesContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.TimeAfterContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.UnionOrIntersectContext;
import com.dortaria.diffusion.utils.PropertyUtils;

import net.jcip.annotations.NotThreadSafe;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * A topic removal policy DSL visitor.
 *
 * @param <P> A policy
 * @param <C> A policy condition
 */
@NotThreadSafe
final class TopicRemovalVisitor<P extends Policy, C extends PolicyCondition> extends
    TopicRemovalPolicyBaseVisitor<C> {
    private final TopicRemovalPolicyFactory<P, C> theFactory;
    private final ErrorReports theErrors;
    /**
     * Stays null when the statement has no remove clause; the factory receives it as it stands.
     */
    private String theRemoveSelector = null;
    /**
     * Set on the first occurrence of each of these three criteria. A second one anywhere in the
     * tree, even in another branch of an or, is then reported as a duplicate.
     */
    private boolean hasTimeAfter;
    private boolean hasSubscriptionsLessThan;
    private boolean hasNoUpdates;

    TopicRemovalVisitor(TopicRemovalPolicyFactory<P, C> factory, ErrorReports errors) {
        theFactory = factory;
        theErrors = errors;
    }

    @Override
    public C visitStatement(StatementContext ctx) {

        final RemoveSelectorContext removeSelector = ctx.removeSelector();

        if (removeSelector != null) {
            // Stored after unquoting and unescaping its text, unlike the pre-visitor, which
            // forwards the raw text.
            theRemoveSelector = PropertyUtils.unquoteAndUnescape(removeSelector.getText());
        }

        return visit(ctx.condition());
    }

    String getRemoveSelector() {
        return theRemoveSelector;
    }

    @Override
    public C visitIntersectOrIntersect(IntersectOrIntersectContext ctx) {
        // Both operands are visited before orCondition runs, so errors in both branches are
        // reported even when the left one has already failed.
        return orCondition(ctx, visit(ctx.intersection(0)), visit(ctx.intersection(1)));
    }

    @Override
    public C visitUnionOrIntersect(UnionOrIntersectContext ctx) {
        return orCondition(ctx, visit(ctx.union()), visit(ctx.intersection()));
    }

    private C orCondition(ParserRuleContext ctx, C left, C right) {
        // A null operand means an error was already recorded below, so nothing more is reported
        // here.
        if (left == null || right == null) {
            return null;
        }

        try {
            return theFactory.or(left, right);
        }
        catch (TopicRemovalPolicyFactoryException ex) {
            // The error is placed at the first token of the whole expression, not of either
            // operand.
            reportException(ctx, ex);
            return null;
        }
    }

    @Override
    public C visitCriterionAndCriterion(CriterionAndCriterionContext ctx) {
        return andCondition(ctx, visit(ctx.criterion(0)), visit(ctx.criterion(1)));
    }

    @Override
    public C visitCriterionAndUnion(CriterionAndUnionContext ctx) {
        return andCondition(ctx, visit(ctx.criterion()), visit(ctx.union()));
    }

    @Override
    public C visitIntersectAndCriterion(IntersectAndCriterionContext ctx) {
        return andCondition(ctx, visit(ctx.intersection()), visit(ctx.criterion()));
    }

    private C andCondition(ParserRuleContext ctx, C left, C right) {
        if (left == null || right == null) {
            return null;
        }

        try {
            return theFactory.and(left, right);
        }
        catch (TopicRemovalPolicyFactoryException ex) {
            reportException(ctx, ex);
            return null;
        }
    }

    @Override
    public C visitSingleCriterion(SingleCriterionContext ctx) {
        return visit(ctx.criterion());
    }

    /**
     * Parentheses only shape the tree; the condition of the grouped union is returned unchanged.
     */
    @Override
    public C visitBraces(BracesContext ctx) {
        return visit(ctx.union());
    }

    @Override
    public C visitTimeAfter(TimeAfterContext ctx) {

        if (hasTimeAfter) {
            duplicateCriterion(ctx, "time after");
            return null;
        }

        try {
            // The time is either a NUMBER token, passed as a long, or a STRING token, unescaped
            // and passed as text. A number too large for a long throws NumberFormatException,
            // which is reported like a factory error.
            final TerminalNode numberNode = ctx.time().NUMBER();

            // Marked before the factory call, so an occurrence whose call then fails still makes
            // any later one a duplicate.
            hasTimeAfter = true;

            return (numberNode == null) ?
                theFactory.timeAfter(PropertyUtils.unquoteAndUnescape(ctx.time().STRING().getText())) :
                theFactory.timeAfter(Long.parseLong(numberNode.getText()));
        }
        catch (NumberFormatException | TopicRemovalPolicyFactoryException ex) {
            reportException(ctx, ex);
            return null;
        }
    }

    @Override
    public C visitSubscriptionsLessThan(SubscriptionsLessThanContext ctx) {

        if (hasSubscriptionsLessThan) {
            duplicateCriterion(ctx, "subscriptions less than");
            return null;
        }

        final ForAfterContext forAfter = ctx.forAfter();

        try {
            hasSubscriptionsLessThan = true;

            // The count must parse as an int, and a present K_LOCAL token makes local true. Each
            // period goes through parsePeriod, so a for period of 10m arrives as 600 and an absent
            // after period arrives as 0.
            return theFactory.subscriptionsLessThan(
                Integer.parseInt(ctx.subscriptions().getText()),
                ctx.K_LOCAL() != null,
                parsePeriod(forAfter.forPeriod()),
                parsePeriod(forAfter.afterPeriod()));
        }
        catch (NumberFormatException | TopicRemovalPolicyFactoryException ex) {
            reportException(ctx, ex);
            return null;
        }
    }

    @Override
    public C visitNoUpdates(NoUpdatesContext ctx) {

        if (hasNoUpdates) {
            duplicateCriterion(ctx, "no updates");
            return null;
        }

        final ForAfterContext forAfter = ctx.forAfter();

        try {
            hasNoUpdates = true;

            return theFactory.noUpdates(
                parsePeriod(forAfter.forPeriod()),
                parsePeriod(forAfter.afterPeriod()));
        }
        catch (NumberFormatException | TopicRemovalPolicyFactoryException ex) {
            reportException(ctx, ex);
            return null;
        }
    }

    @Override
    public C visitNoSessionHas(NoSessionHasContext ctx) {

        // Unlike the three criteria above, this one has no duplicate flag and may appear any
        // number of times. Both periods are optional and become 0 through parsePeriod when
        // missing.
        final OptionalForAfterContext forAfter = ctx.optionalForAfter();

        try {
            return theFactory.noSessionHas(
                PropertyUtils.unquoteAndUnescape(ctx.sessionCriteria().getText()),
                ctx.K_LOCAL() != null,
                parsePeriod(forAfter.forPeriod()),
                parsePeriod(forAfter.afterPeriod()));
        }
        catch (NumberFormatException | TopicRemovalPolicyFactoryException ex) {
            reportException(ctx, ex);
            return null;
        }
    }

    @Override
    public C visitThisSessionCloses(ThisSessionClosesContext ctx) {
        // This visitor rejects 'this session closes' in every case; the error is placed at the
        // clause, and the null fails the parse.
        reportException(ctx, new IllegalArgumentException("'this session closes' clause not permitted"));
        return null;
    }

    /**
     * The message names the repeated criterion, e.g. Duplicate 'no updates' criteria, at the first
     * token of the second occurrence.
     */
    private void duplicateCriterion(CriterionContext ctx, String criterionName) {
        theErrors.add(ctx.getStart().getLine(), ctx.getStart().getCharPositionInLine(), "Duplicate '" + criterionName + "' criteria");
    }

    /**
     * Uses the exception message as the error text; ErrorReports drops it silently once ten errors
     * are held.
     */
    private void reportException(ParserRuleContext ctx, Exception ex) {
        theErrors.add(ctx.getStart().getLine(), ctx.getStart().getCharPositionInLine(), ex.getMessage());
    }

    /**
     * Convert a period with a trailing unit character into seconds.
     */
    private static int parsePeriod(ParserRuleContext ctx) {
        // An absent period yields 0, which is what the factory receives for an omitted for or
        // after part.
        if (ctx != null) {
            final String period = ctx.getText();
            // The last character is the unit and everything before it is the number: '10m' gives
            // 10 * 60 = 600, '2h' gives 7200 and '1d' gives 86400.
            final int unitIndex = period.length() - 1;
            final String unit = period.substring(unitIndex);
            // A bare unit such as 'm' leaves an empty number, so parseInt throws
            // NumberFormatException, which every caller catches and reports.
            int value = Integer.parseInt(period.substring(0, unitIndex));

            if ("m".equals(unit)) {
                value *= 60;
            }
            else if ("h".equals(unit)) {
                value *= 3600;
            }
            else if ("d".equals(unit)) {
                // Any other final character, such as 's', leaves the number as seconds, so '30s'
                // gives 30.
                value *= 86400;
            }

            return value;
        }

        return 0;
    }
}
