package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.usage.config.UsageProviderLinkConfiguration;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Provides the {@link UsageProviderLink} that the configuration calls for.
 */
@Immutable
public final class UsageProviderLinkProviderAdapter extends ProviderAdapter {

    private final UsageProviderLinkConfiguration configuration;

    /**
     * Constructor.
     *
     * @param configuration the link configuration
     */
    public UsageProviderLinkProviderAdapter(UsageProviderLinkConfiguration configuration) {
        this.configuration = Objects.requireNonNull(configuration);
    }

    /**
     * Provide the link.
     *
     * @param sessionFactory the factory of sessions to the collectors
     * @param serverThreadPools the server's thread pools
     * @return the link
     */
    public UsageProviderLink provide(ExtendedSessionFactory sessionFactory, ServerThreadPools serverThreadPools) {
        return new UsageProviderLinkFactoryImpl(sessionFactory, serverThreadPools, configuration).create();
    }
}
