/*
 * Rewrites a parsed removal policy back into text. Each criterion is rebuilt from its tokens in
 * the older wording, and the results are joined with ' and ' and ' or '. Brackets appear only
 * where the source had braces, since the tree already carries the grouping. A repeated time,
 * subscriptions or no-updates criterion records an error and yields null, which the and/or helpers
 * carry upward. 'this session closes' becomes a local session criterion bound to the session ID
 * given at construction.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.topics.removal.dsl.AbstractTopicRemovalParser.ErrorReports;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyBaseVisitor;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.AfterPeriodContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.BracesContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.CriterionAndCriterionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.CriterionAndUnionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.CriterionContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.ForAfterContext;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser.ForPeriodContext;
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

import net.jcip.annotations.NotThreadSafe;

/**
 * A visitor that transforms the grammar into a string that can be sent to a
 * server that only supports the older grammar.
 * <P>
 * Not thread-safe.
 */
@NotThreadSafe
final class TopicRemovalPreVisitor extends TopicRemovalPolicyBaseVisitor<String> {
    /**
     * Inserted verbatim into the criterion that replaces 'this session closes'.
     */
    private final String theSessionId;
    private final ErrorReports theErrors;
    /**
     * Set on the first occurrence of each single-use criterion and never reset, so one instance
     * serves one input.
     */
    private boolean hasTimeAfter;
    private boolean hasSubscriptionsLessThan;
    private boolean hasNoUpdates;

    /**
     * Construct.
     */
    TopicRemovalPreVisitor(String sessionId, ErrorReports errors) {
        theSessionId = sessionId;
        theErrors = errors;
    }

    @Override
    public String visitStatement(StatementContext ctx) {
        // The condition is rendered first. The remove clause is then appended with the selector
        // text as written, without unquoting.
        final String s1 = visit(ctx.condition());
        final RemoveSelectorContext removeSelector = ctx.removeSelector();

        if(removeSelector != null) {
            return s1 + " remove " + removeSelector.getText();
        }

        return s1;
    }

    @Override
    public String visitIntersectOrIntersect(IntersectOrIntersectContext ctx) {
        return orCondition(visit(ctx.intersection(0)), visit(ctx.intersection(1)));
    }

    @Override
    public String visitUnionOrIntersect(UnionOrIntersectContext ctx) {
        return orCondition(visit(ctx.union()), visit(ctx.intersection()));
    }

    private static String orCondition(String left, String right) {
        if (left == null || right == null) {
            return null;
        }

        // Operands are joined without extra brackets, so a and b give 'a or b'.
        return new StringBuilder(left).append(" or ").append(right).toString();
    }

    @Override
    public String visitCriterionAndCriterion(CriterionAndCriterionContext ctx) {
        return andCondition(visit(ctx.criterion(0)), visit(ctx.criterion(1)));
    }

    @Override
    public String visitIntersectAndCriterion(IntersectAndCriterionContext ctx) {
        return andCondition(visit(ctx.intersection()), visit(ctx.criterion()));
    }

    @Override
    public String visitCriterionAndUnion(CriterionAndUnionContext ctx) {
        return andCondition(visit(ctx.criterion()), visit(ctx.union()));
    }

    private static String andCondition(String left, String right) {
        if (left == null || right == null) {
            return null;
        }

        return left + " and " + right;
    }

    @Override
    public String visitSingleCriterion(SingleCriterionContext ctx) {
        return visit(ctx.criterion());
    }

    @Override
    public String visitBraces(BracesContext ctx) {
        // A null inner result stays null instead of becoming '(null)'.
        final String inner = visit(ctx.union());
        if (inner == null) {
            return null;
        }
        return '(' + inner + ')';
    }

    @Override
    public String visitTimeAfter(TimeAfterContext ctx) {
        if(hasTimeAfter) {
            duplicateCriterion(ctx, "time after");
            return null;
        }

        hasTimeAfter = true;

        // The time text is copied as it stands, whether it is a number or a quoted string, giving
        // for example 'time after 1000'.
        return new StringBuilder("time after ").append(ctx.time().getText()).toString();
    }

    @Override
    public String visitSubscriptionsLessThan(SubscriptionsLessThanContext ctx) {
        if (hasSubscriptionsLessThan) {
            duplicateCriterion(ctx, "subscriptions less than");
            return null;
        }

        hasSubscriptionsLessThan = true;

        final ForAfterContext faCtx = ctx.forAfter();
        final boolean local = ctx.K_LOCAL() != null;
        // K_LOCAL selects the 'local subscriptions < ' prefix. With a count of 3, a for period of
        // 10m and an after period of 1h, the output is 'local subscriptions < 3 for 10m after 1h'.
        // Periods keep their unit text and are not converted to seconds here.
        final StringBuilder builder = new StringBuilder(
            local ? "local subscriptions < " : "subscriptions < ").append(ctx.subscriptions().getText())
                .append(" for ").append(faCtx.forPeriod().getText());
        final AfterPeriodContext apCtx = faCtx.afterPeriod();

        // The after part is optional and left out when absent, while this method always writes the
        // for part.
        if(apCtx != null) {
            builder.append(" after ").append(faCtx.afterPeriod().getText());
        }

        return builder.toString();
    }

    @Override
    public String visitNoUpdates(NoUpdatesContext ctx) {
        if (hasNoUpdates) {
            duplicateCriterion(ctx, "no updates");
            return null;
        }

        hasNoUpdates = true;

        final ForAfterContext faCtx = ctx.forAfter();
        // Same layout as subscriptions: 'no updates for 5m', followed by ' after ' and the after
        // period only when one is present.
        final StringBuilder builder = new StringBuilder("no updates for ").append(faCtx.forPeriod().getText());
        final AfterPeriodContext apCtx = faCtx.afterPeriod();
        if(apCtx != null) {
            builder.append(" after ").append(faCtx.afterPeriod().getText());
        }

        return builder.toString();
    }

    @Override
    public String visitNoSessionHas(NoSessionHasContext ctx) {
        // There is no duplicate check, so this criterion may repeat. The session criteria text is
        // copied raw. The for and after parts are each optional and appended only when present, so
        // 'no session has' and the criteria can stand alone.
        final OptionalForAfterContext faCtx = ctx.optionalForAfter();
        final boolean local = ctx.K_LOCAL() != null;
        StringBuilder builder = new StringBuilder(local ? "no local session has " : "no session has ").append(ctx
            .sessionCriteria().getText());
        final ForPeriodContext fpCtx = faCtx.forPeriod();

        if(fpCtx != null) {
            builder.append(" for ").append(fpCtx.getText());
        }
        final AfterPeriodContext apCtx = faCtx.afterPeriod();
        if(apCtx != null) {
            builder.append(" after ").append(faCtx.afterPeriod().getText());
        }

        return builder.toString();
    }

    @Override
    public String visitThisSessionCloses(ThisSessionClosesContext ctx) {

        // Rewritten as a session criterion that names this session: with session ID abc, the
        // output is no local session has '$SessionId is "abc"'.
        return new StringBuilder("no local session has '$SessionId is \"").append(theSessionId).append("\"'").toString();
    }

    /**
     * Same message as in the main visitor, placed at the first token of the repeated criterion.
     */
    private void duplicateCriterion(CriterionContext ctx, String criterionName) {
        theErrors.add(ctx.getStart().getLine(), ctx.getStart().getCharPositionInLine(), "Duplicate '" + criterionName + "' criteria");
    }
}
