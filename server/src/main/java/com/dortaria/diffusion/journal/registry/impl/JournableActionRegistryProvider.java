/*
 * Builds a map from action identifier to action name that holds only the non-command actions and
 * command services whose name the status repository maps to true, and wraps it in a read-only
 * registry. The registry checks whether an action is enabled by key presence and finds names by
 * lookup, so an identifier that is unknown or disabled gives false or null. Each call to provide
 * reads the repository again and builds a fresh map.
 */
package com.dortaria.diffusion.journal.registry.impl;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.journal.action.ActionType;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.journal.repository.ActionJournalingStatusRepository;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Provides the registry of journable actions, the non-command actions and
 * the command services, enabling those that the journaling status repository
 * marks as enabled.
 */
@Immutable
public final class JournableActionRegistryProvider extends ProviderAdapter {

    /**
     * Provides the registry.
     *
     * @param repository the journaling statuses by action name
     * @return the registry
     */
    public JournableActionRegistry provide(ActionJournalingStatusRepository repository) {
        final Map<String, Boolean> statuses = repository.findAllJournalingStatuses();
        final Map<Integer, String> enabled = new HashMap<>();
        for (ActionType action : ActionType.values()) {
            // Boolean.TRUE.equals treats a missing name, a null status and false alike as
            // disabled.
            if (Boolean.TRUE.equals(statuses.get(action.getActionName()))) {
                enabled.put(action.getId(), action.getActionName());
            }
        }
        // Commands are journaled under their service identifiers and names.
        for (ServiceDefinition<?, ?> service : CommonServices.BY_SERVICE_ID) {
            // Empty slots in BY_SERVICE_ID are skipped.
            if (service != null && Boolean.TRUE.equals(statuses.get(service.getName()))) {
                // If a service identifier equals one already put, this put replaces the earlier
                // name.
                enabled.put(service.getID(), service.getName());
            }
        }
        return new Registry(enabled);
    }

    @Immutable
    private static final class Registry implements JournableActionRegistry {
        /**
         * This map is built inside provide and handed over, and no other code keeps it, so the
         * registry's view cannot change after construction.
         */
        private final Map<Integer, String> enabled;

        Registry(Map<Integer, String> enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean isActionJournalingEnabled(int actionId) {
            return enabled.containsKey(actionId);
        }

        @Override
        public String getJournalingEnabledActionName(int actionId) {
            return enabled.get(actionId);
        }

        @Override
        public Collection<String> getAllJournalingEnabledActionNames() {
            // The collection is a read-only view of the map's values, one per enabled identifier.
            return Collections.unmodifiableCollection(enabled.values());
        }
    }
}
