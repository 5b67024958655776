package com.dortaria.diffusion.client.features.control.topics.views;

/**
 * A topic view: topics made from other topics by a specification.
 */
public interface TopicView {
}
