package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyBaseVisitor;
import com.dortaria.diffusion.topics.removal.dsl.generated.TopicRemovalPolicyParser;
import com.dortaria.diffusion.utils.PropertyUtils;

import net.jcip.annotations.NotThreadSafe;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * An {@link org.antlr.v4.runtime.tree.ParseTreeVisitor ParseTreeVisitor}
 * that handles ANTLR4 generated parse tree from the Diffusion Topic Removal Policy DSL.
 * <P>
 * This class is invoked from {@link TopicRemovalParser#parse(String, String)}. It builds
 * a {@link com.dortaria.diffusion.topics.removal.TopicRemovalPolicy} by invoking
 * the appropriate methods on a {@link TopicRemovalPolicyFactory.Policy Policy}
 * and {@link TopicRemovalPolicyFactory.PolicyCondition PolicyCondition}. Although the
 * {@link com.dortaria.diffusion.topics.removal.TopicRemovalPolicy TopicRemovalPolicy}
 * methods throw no exceptions, parsing a valid policy DSL may result in a
 * {@link TopicRemovalPolicyFactoryException}, for example if a subscription count is set when the
 * existing policy is a no subscribers test. Any such exceptions are added to a
 * {@link com.dortaria.diffusion.dsl.ParserErrors ParserErrors} describing the error within
 * the parse tree through its {@link ParserRuleContext}. These are collected and reported after
 * visitation.
 *
 */
@NotThreadSafe
final class TopicRemovalVisitor<
                                P extends TopicRemovalPolicyFactory.Policy,
                                C extends TopicRemovalPolicyFactory.PolicyCondition
                        >
    extends TopicRemovalPolicyBaseVisitor<C> {

  /** Factory used to create each component of the removal policy */
  private final TopicRemovalPolicyFactory<P, C> theFactory;

  /** Errors found during parse */
  private final ParserErrors theErrors;

  /** selector clause found in parse or {@code null} if non-remove policy */
  private String theRemoveSelector = null;

  /** Whether this removal policy removes branches. */
  private boolean thisRemovesBranch = false;

  /** Whether a time after criterion has been encountered. */
  private boolean hasTimeAfter;

  /** Whether a subscriptions less than criterion has been encountered. */
  private boolean hasSubscriptionsLessThan;

  /** Whether a no updates criterion has been encountered. */
  private boolean hasNoUpdates;

  /**
   * Constructor.
   *
   * @param factory
   *          to use to build the removal policy
   * @param errors
   *          to append any type errors encountered
   */
  TopicRemovalVisitor(
      TopicRemovalPolicyFactory<P, C> factory,
      ParserErrors errors) {
    theFactory = factory;
    theErrors = errors;
  }

  @Override
  public C visitStatement(TopicRemovalPolicyParser.StatementContext ctx) {
    // The statement may have no remove selector at all. Then both the branch flag and the selector
    // stay at their defaults.
    final TopicRemovalPolicyParser.RemoveSelectorContext removeSelector = ctx.removeSelector();
    if (removeSelector != null) {
      // A branch removal and an explicit selector exclude each other. For a branch,
      // theRemoveSelector stays null.
      if (removeSelector.K_BRANCH() != null) {
	thisRemovesBranch = true;
      }
      else {
	theRemoveSelector = PropertyUtils.unquoteAndUnescape(removeSelector.getText());
      }
    }
    // The condition is visited after the selector is recorded. It yields null if any error was
    // reported anywhere beneath it.
    return visit(ctx.condition());
  }

  /**
   * Answer the {@code ON REMOVE} selector for the removal policy obtained from the parsed DSL.
   *
   * @return the {@code ON REMOVE} selector or {@code null} if this is not a remove policy.
   */
  String getRemoveSelector() {
    return theRemoveSelector;
  }

  /**
   * Answer whether the parsed DSL results in a branch removal policy.
   *
   * @return {@code true} if this policy removes branches.
   */
  boolean removesBranch() {
    return thisRemovesBranch;
  }

  @Override
  public C visitUnionOrIntersect(TopicRemovalPolicyParser.UnionOrIntersectContext ctx) {
    return orCondition(
        ctx,
        visit(ctx.union()),
        visit(ctx.intersection()));
  }

  @Override
  public C visitIntersectOrIntersect(TopicRemovalPolicyParser.IntersectOrIntersectContext ctx) {
    return orCondition(
        ctx,
        visit(ctx.intersection(0)),
        visit(ctx.intersection(1)));
  }

  /**
   * A null operand means an error was already reported lower in the tree. The null is passed
   * upward without calling the factory, so one fault produces one message.
   */
  private C orCondition(TopicRemovalPolicyParser.UnionContext ctx, C left, C right) {
    if (left == null || right == null) {
      return null;
    }
    try {
      return theFactory.or(left, right);
    } catch (TopicRemovalPolicyFactoryException ex) {
      reportException(ctx, ex);
      return null;
    }
  }

  @Override
  public C visitCriterionAndCriterion(TopicRemovalPolicyParser.CriterionAndCriterionContext ctx) {
    return andCondition(
        ctx,
        visit(ctx.criterion(0)),
        visit(ctx.criterion(1)));
  }

  @Override
  public C visitCriterionAndUnion(TopicRemovalPolicyParser.CriterionAndUnionContext ctx) {
    return andCondition(
        ctx,
        visit(ctx.criterion()),
        visit(ctx.union()));
  }

  @Override
  public C visitIntersectAndCriterion(TopicRemovalPolicyParser.IntersectAndCriterionContext ctx) {
    return andCondition(
        ctx,
        visit(ctx.intersection()),
        visit(ctx.criterion()));
  }

  /**
   * Handle parsed conjunctive expression.
   * @param ctx the {@link TopicRemovalPolicyParser.IntersectionContext} for both clauses.
   * @param left the left subtree.
   * @param right the right subtree.
   * @return the condition or {@code null} if an error occurred.
   */
  private C andCondition(TopicRemovalPolicyParser.IntersectionContext ctx, C left, C right) {
    // Same null propagation as orCondition. Factory failures are reported against the whole
    // conjunction.
    if (left == null || right == null) {
      return null;
    }
    try {
      return theFactory.and(left, right);
    } catch (TopicRemovalPolicyFactoryException ex) {
      reportException(ctx, ex);
      return null;

    }
  }

  @Override
  public C visitSingleCriterion(TopicRemovalPolicyParser.SingleCriterionContext ctx) {
    return visit(ctx.criterion());
  }

  @Override
  public C visitBraces(TopicRemovalPolicyParser.BracesContext ctx) {
    return visit(ctx.union());
  }

  @Override
  public C visitTimeAfter(TopicRemovalPolicyParser.TimeAfterContext ctx) {
    // The flag lives on the visitor, so each criterion may appear only once in the whole
    // statement, whichever AND/OR branch it is in. A duplicate yields null, which nulls every
    // enclosing condition.
    if (hasTimeAfter) {
      duplicateCriterion(ctx, "time after");
      return null;
    }
    try {
      final TerminalNode numberNode = ctx.time().NUMBER();
      // The flag is set before the factory call. A first occurrence that fails still makes a later
      // one count as a duplicate.
      hasTimeAfter = true;
      // The time is either a NUMBER or a quoted STRING. The string is unquoted before it is passed
      // on. A number too large for a long is reported as an error.
      if (numberNode == null) {
	return theFactory.timeAfter(PropertyUtils.unquoteAndUnescape(ctx.time().STRING().getText()));
      }
      else {
	return theFactory.timeAfter(Long.parseLong(numberNode.getText()));
      }
    }
    catch (NumberFormatException | TopicRemovalPolicyFactoryException ex) {
      reportException(ctx, ex);
      return null;
    }
  }

  @Override
  public C visitSubscriptionsLessThan(TopicRemovalPolicyParser.SubscriptionsLessThanContext ctx) {
    if (hasSubscriptionsLessThan) {
      duplicateCriterion(ctx, "subscriptions less than");
      return null;
    }
    final TopicRemovalPolicyParser.ForAfterContext forAfter = ctx.forAfter();
    try {
      // Set before parsing, so a malformed count still marks the criterion as seen.
      hasSubscriptionsLessThan = true;
      // A count that overflows an int is reported rather than thrown. LOCAL is true only when the
      // keyword is present. A missing period is passed as 0.
      return theFactory.subscriptionsLessThan(
          Integer.parseInt(ctx.subscriptions().getText()),
          ctx.K_LOCAL() != null,
          parsePeriod(forAfter.forPeriod()),
          parsePeriod(forAfter.afterPeriod()));
    } catch (NumberFormatException | ArithmeticException | TopicRemovalPolicyFactoryException ex) {
      reportException(ctx, ex);
      return null;
    }
  }

  @Override
  public C visitNoUpdates(TopicRemovalPolicyParser.NoUpdatesContext ctx) {
    if (hasNoUpdates) {
      duplicateCriterion(ctx, "no updates");
      return null;
    }
    final TopicRemovalPolicyParser.ForAfterContext forAfter = ctx.forAfter();
    try {
      hasNoUpdates = true;
      return theFactory.noUpdates(
          parsePeriod(forAfter.forPeriod()),
          parsePeriod(forAfter.afterPeriod()));
    } catch (NumberFormatException | ArithmeticException | TopicRemovalPolicyFactoryException ex) {
      reportException(ctx, ex);
      return null;
    }
  }

  @Override
  public C visitNoSessionHas(TopicRemovalPolicyParser.NoSessionHasContext ctx) {
    // Unlike the other criteria, this one has no duplicate check and may appear several times. Its
    // periods are optional and default to 0.
    final TopicRemovalPolicyParser.OptionalForAfterContext forAfter = ctx.optionalForAfter();
    try {
      return theFactory.noSessionHas(
          PropertyUtils.unquoteAndUnescape(ctx.sessionCriteria().getText()),
          ctx.K_LOCAL() != null,
          parsePeriod(forAfter.forPeriod()),
          parsePeriod(forAfter.afterPeriod()));
    } catch (NumberFormatException | ArithmeticException | TopicRemovalPolicyFactoryException ex) {
      reportException(ctx, ex);
      return null;
    }
  }

  @Override
  public C visitThisSessionCloses(TopicRemovalPolicyParser.ThisSessionClosesContext ctx) {
    // This clause is always rejected in a removal policy. The error is tied to its position in the
    // text.
    theErrors.add(ctx, "'this session closes' clause not permitted");
    return null;
  }

  /**
   * Reports an error if a criterion clause appears more than once in a context.
   *
   * @param ctx
   *          that is reporting
   * @param criterionName
   *          the name of the multiply-reported criterion clause.
   */
  private void duplicateCriterion(TopicRemovalPolicyParser.CriterionContext ctx, String criterionName) {
    // Attaches the error to the repeated clause's position, not the first occurrence.
    theErrors.add(ctx, "Duplicate '" + criterionName + "' criteria");
  }

  /**
   * Report exceptions from {@link TopicRemovalPolicyFactory} factory methods.
   *
   * @param ctx
   *          the context that is reporting the exception.
   * @param ex
   *          the exception to report.
   */
  private void reportException(ParserRuleContext ctx, Exception ex) {
    // Only the message is kept, located at the given context. The exception itself is discarded.
    theErrors.add(ctx, ex.getMessage());
  }

  /**
   * Turn a period, for example {@code 13h}, to seconds.
   *
   * @param ctx
   *          the period context.
   * @return the period in seconds or {@code 0} if the context is {@code null}.
   */
  private static int parsePeriod(ParserRuleContext ctx) {
    // The last character is the unit and the rest is an integer. For example, "13h" gives 13 ×
    // 3600 = 46800, "90m" gives 5400 and "2d" gives 172800. Any other unit leaves the number
    // unchanged, as seconds.
    if (ctx != null) {
      final String period = ctx.getText();
      final int unitIndex = period.length() - 1;
      final String unit = period.substring(unitIndex);
      int value = Integer.parseInt(period.substring(0, unitIndex));
      if ("m".equals(unit)) {
        value = Math.multiplyExact(value, 60);
      }
      else if ("h".equals(unit)) {
        value = Math.multiplyExact(value, 3_600);
      }
      else if ("d".equals(unit)) {
        value = Math.multiplyExact(value, 86_400);
      }
      return value;
    }
    else {
      return 0;
    }
  }
}
