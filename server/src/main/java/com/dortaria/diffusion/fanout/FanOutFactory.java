package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Creates fan-out clients and links.
 */
public interface FanOutFactory {

    /**
     * @param name the name of the connection
     * @param url the URL of the primary server
     * @param principal the principal to connect as
     * @param password the password
     * @param connectionDetails the connection settings
     * @return the client
     */
    FanOutClient createClient(
        String name,
        String url,
        String principal,
        String password,
        FanOutClientConnectionDetails connectionDetails);

    /**
     * @param name the name of the link
     * @param client the client of the link
     * @param selector selects the primary topics
     * @return the link
     */
    FanOutLink createLink(String name, FanOutClient client, InternalTopicSelector selector);
}
