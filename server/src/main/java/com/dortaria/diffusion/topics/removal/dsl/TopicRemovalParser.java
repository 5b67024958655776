package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserException;

/**
 * A parser for the Diffusion Topic Removal Policy DSL language.
 *
 * @param <P> the type of {@link TopicRemovalPolicyFactory.Policy}.
 *
 */
public interface TopicRemovalParser<P extends TopicRemovalPolicyFactory.Policy> {

  /**
   * Parse the removal policy DSL to return an
   * {@link com.dortaria.diffusion.topics.removal.TopicRemovalPolicy}.
   *
   * @param topicPath where the policy is to be placed.
   * @param removalDsl the Diffusion DSL describing the removal policy.
   * @return the parsed policy
   * @throws ParserException if there are any parser errors
   */
  P parse(String topicPath, String removalDsl) throws ParserException;
}
