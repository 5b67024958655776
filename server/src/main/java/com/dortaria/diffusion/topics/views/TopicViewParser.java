package com.dortaria.diffusion.topics.views;

/**
 * A parser for topic view specifications.
 */
public interface TopicViewParser {
  /**
   * Parse a topic view.
   * 
   * @param name The name of the topic view to parse.
   * @param specification The textual definition of a topic view.
   * @return The model representation of the parsed topic view.
   * @throws ParseTopicViewException If there is an error parsing the
   *           topic view.
   */
  TopicViewModel parse(String name, String specification)
      throws ParseTopicViewException;

}
