package com.dortaria.diffusion.clients.missingtopics;

/**
 * MissingTopicNotifier.
 */
public class MissingTopicNotifier {
}
