package com.dortaria.diffusion.servers;

/**
 * Factory for {@link RemoteServerSecondaryLink} implementations.
 */
interface RemoteServerSecondaryLinkFactory {

    /**
     * Create a {@link RemoteServerSecondaryLink} implementation.
     *
     * @param server the remote server definition.
     *
     * @return the new secondary link.
     */
    RemoteServerSecondaryLink create(RemoteServerDefinition server);

}
