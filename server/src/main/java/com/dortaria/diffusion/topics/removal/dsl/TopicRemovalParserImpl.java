package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;

import net.jcip.annotations.Immutable;

/**
 * A parser for the Diffusion Topic Removal Policy DSL language.
 * <P>
 * This class is the public entry point in this package.
 *
 */
@Immutable
public final class TopicRemovalParserImpl<
                                          P extends TopicRemovalPolicyFactory.Policy,
                                          C extends TopicRemovalPolicyFactory.PolicyCondition
                                  >
    extends
    AbstractTopicRemovalParser<C> implements TopicRemovalParser<P> {

  /** The factory to use */
  private final TopicRemovalPolicyFactory<P, C> theFactory;

  /**
   * Constructor.
   *
   * @param factory
   *          to use to build the modified topic removal clause
   */
  public TopicRemovalParserImpl(TopicRemovalPolicyFactory<P, C> factory) {
    // The factory builds every condition and the final policy, and is shared by each parse call.
    theFactory = factory;
  }

  @Override
  public P parse(
      String topicPath,
      String removalDsl) throws ParserException {

    ParserErrors errors = new ParserErrors();
    // Each call gets a new visitor and error list, because the visitor records the selector and
    // branch flag while it walks the tree. Both are read after parsing.
    final TopicRemovalVisitor<P, C> visitor = new TopicRemovalVisitor<>(theFactory, errors);

    final C result = parse(removalDsl, visitor, errors);

    try {
      // A branch policy selects the topic's whole subtree. For example, topicPath "a/b" gives
      // "?a/b//". Otherwise the selector comes from the ON REMOVE clause and may be null.
      return theFactory.policy(
          result,
          visitor.removesBranch()
              ? "?" + topicPath + "//"
              : visitor.getRemoveSelector());
    }
    catch (TopicRemovalPolicyFactoryException ex) {
      // The same error list already holds any errors from visitation, so the factory message is
      // reported with them.
      errors.add(ex.getMessage());
      throw new ParserException("Unable to parse topic removal policy", errors);
    }
  }

}
