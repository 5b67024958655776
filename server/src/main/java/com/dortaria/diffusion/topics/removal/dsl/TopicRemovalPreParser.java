package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserException;

/**
 * Transforms the grammar into a string that can be sent to a
 * server that only supports the older grammar.
 * <P>
 * Thread-safe.
 */
public interface TopicRemovalPreParser {

    /**
     * Returns the rewritten condition prefixed with "when". sessionId replaces any 'this session
     * closes' clause.
     */
    String parse(String inputString, String sessionId) throws ParserException;
}
