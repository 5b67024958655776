package com.dortaria.diffusion.usage.provider;

import com.dortaria.repackaged.picocontainer.Startable;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Starts the usage provider link with the server. The link is closed by the
 * shutdown snapshot that the usage manager sends over it.
 */
@Immutable
public final class UsageProviderLinkStarter implements Startable {

    private final UsageProviderLink link;

    /**
     * Constructor.
     *
     * @param link the link
     */
    public UsageProviderLinkStarter(UsageProviderLink link) {
        this.link = Objects.requireNonNull(link);
    }

    @Override
    public void start() {
        link.start();
    }

    @Override
    public void stop() {
        // The link closes when the usage manager saves the shutdown snapshot.
    }
}
