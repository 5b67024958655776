package com.dortaria.diffusion.journal.command.impl;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Journals a command as its string form.
 *
 * @param <C> the command type
 */
@Immutable
public final class ToStringCommandContextExtractorImpl<C> extends AbstractCommandContextExtractorImpl<C> {

    @Override
    protected Map<String, Object> doApply(Integer actionId, C command) {
        return Collections.singletonMap("command", String.valueOf(command));
    }
}
