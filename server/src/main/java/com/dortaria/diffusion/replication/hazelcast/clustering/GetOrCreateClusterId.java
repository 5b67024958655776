package com.dortaria.diffusion.replication.hazelcast.clustering;

import com.hazelcast.map.EntryProcessor;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * An entry processor that atomically retrieves the diffusion cluster ID or creates one if it doesn't already exist.
 * <P>
 * DO NOT ADD STATE OR NON-FINAL MEMBERS
 */
@Immutable
public final class GetOrCreateClusterId implements EntryProcessor<String, String, String> {
    private static final Logger LOG = I18nLogger.getLogger(GetOrCreateClusterId.class);
    private static final long serialVersionUID = -7215390264831726049L;

    @Override
    public String process(Map.Entry<String, String> entry) {
        // A null value means no ID has been stored yet. The entry processor runs atomically on the
        // entry, so only one caller creates the ID and every later caller gets that stored value
        // back.
        String existing = entry.getValue();
        if (existing != null) {
            LOG.debug("Diffusion cluster ID already assigned: '{}'.", existing);
            return existing;
        }
        // A random UUID is used, so the ID is unique to this cluster and is not derived from any
        // member.
        String diffusionClusterId = UUID.randomUUID().toString();
        entry.setValue(diffusionClusterId);
        LOG.debug("Diffusion cluster ID created: '{}'.", diffusionClusterId);
        return diffusionClusterId;
    }
}
