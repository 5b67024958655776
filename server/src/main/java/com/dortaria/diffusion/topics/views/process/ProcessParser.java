package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.topics.views.ParseTopicViewException;

/**
 * Parser of topic view processes.
 */
public interface ProcessParser {

    /**
     * Parse the process
     *
     * @param inputString A String containing the process to parse
     * @return the parsed process
     * @throws ParseTopicViewException if the process is invalid
     */
    TopicViewProcess parseProcess(String inputString) throws ParseTopicViewException;
}
