package com.dortaria.diffusion.management.jmx;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.CompletionStage;

import net.jcip.annotations.ThreadSafe;

/**
 * Service for fetching local JMX values.
 */
@ThreadSafe
public class FetchJmxValuesService implements Service<JmxFetchRequest, JmxFetchResponse, Object> {

    /**
     * System property that, if {@code true}, enables JMX fetching.
     */
    public static final String ENABLED_PROPERTY =
            "diffusion.jmx.fetch.enabled";

    /**
     * Enabled JMX fetching via a system property
     */
    public static final boolean ENABLED =
            ConfigurationUtils.getBooleanSystemProperty(ENABLED_PROPERTY);

    /**
     * Built once and shared by every request, since the required permission never changes.
     */
    private static final ImmutableEnumSet VIEW_SERVER_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final JmxServices jmxServices;

    /**
     * Constructor
     * @param jmxServices the jmx services implementation to use
     */
    public FetchJmxValuesService(JmxServices jmxServices) {
        this.jmxServices = jmxServices;
    }

    /**
     * Handle a JMX values request
     * @param session the originating session
     * @param command the command
     * @return the respone. The response should still be successful if some names were invalid.
     */
    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public CompletionStage<JmxFetchResponse> onRequest(Object session, JmxFetchRequest command) {
        // Enforces the VIEW_SERVER permission declared on this method before any JMX lookup is
        // delegated.
        AccessControl.check(VIEW_SERVER_PERMISSIONS);
        // With DisabledJmxServices as the delegate, this throws UnsupportedOperationException
        // instead of returning a future.
        return jmxServices.fetchJmxValues(session, command);
    }
}
