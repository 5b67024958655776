package com.dortaria.diffusion.journal.session.impl;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Journals a session as its string form.
 *
 * @param <S> the session type
 */
@Immutable
public final class ToStringSessionContextExtractorImpl<S> extends AbstractSessionContextExtractorImpl<S> {

    @Override
    protected Map<String, Object> doApply(Integer actionId, S session) {
        return Collections.singletonMap("session", String.valueOf(session));
    }
}
