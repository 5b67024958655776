package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.MutableSystemAuthenticationModel;

import net.jcip.annotations.NotThreadSafe;

/**
 * Applies system authentication commands to a model and writes each applied
 * command, normalised so that no password is written in clear.
 */
@NotThreadSafe
final class SystemAuthenticationCommandsToModelAndWriter extends SystemAuthenticationCommandsToModel {

    private final CommandWriter writer;

    /**
     * Constructor.
     *
     * @param model the model to change
     * @param writer receives the normalised commands
     */
    SystemAuthenticationCommandsToModelAndWriter(MutableSystemAuthenticationModel model, CommandWriter writer) {
        super(model);
        this.writer = writer;
    }

    @Override
    protected void applied(String command) {
        writer.write(command);
    }
}
