package com.dortaria.diffusion.journal.session.impl;

import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;
import com.dortaria.diffusion.journal.session.SessionContextExtractor;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * {@link SessionContextExtractor} that checks if {@link Journable} and journaling is enabled.
 *
 * @param <S> session type
 */
@Immutable
public final class JournableSessionContextExtractorWithFallbackImpl<S> extends AbstractSessionContextExtractorImpl<S> {

    private final JournableActionRegistry journableActionRegistry;
    private final SessionContextExtractor<S> fallbackExtractor;

    /**
     * Creates a {@link JournableSessionContextExtractorWithFallbackImpl} using the default fallback extractor
     * {@link ToStringSessionContextExtractorImpl}.
     *
     * @param journableActionRegistry   the registry to pick up only enabled actions
     * @param <S>                       session type
     * @return the extractor
     * @see #createSessionExtractor(JournableActionRegistry, SessionContextExtractor)
     */
    public static <S> SessionContextExtractor<S> createSessionExtractor(
        JournableActionRegistry journableActionRegistry
    ) {
        // Each call creates its own ToString fallback, so extractors built this way share no
        // fallback instance.
        return createSessionExtractor(journableActionRegistry, new ToStringSessionContextExtractorImpl<>());
    }

    /**
     * Creates a {@link JournableSessionContextExtractorWithFallbackImpl} using a custom fallback extractor.
     *
     * @param journableActionRegistry   the registry to pick up only enabled actions
     * @param fallbackExtractor         the fallback context extractor
     * @param <S>                       session type
     * @return the extractor
     */
    public static <S> SessionContextExtractor<S> createSessionExtractor(
        JournableActionRegistry journableActionRegistry,
        SessionContextExtractor<S> fallbackExtractor
    ) {
        return new JournableSessionContextExtractorWithFallbackImpl<>(journableActionRegistry, fallbackExtractor);
    }

    private JournableSessionContextExtractorWithFallbackImpl(
        final JournableActionRegistry journableActionRegistry,
        final SessionContextExtractor<S> fallbackExtractor
    ) {
        this.journableActionRegistry = journableActionRegistry;
        this.fallbackExtractor = fallbackExtractor;
    }

    @Override
    public Map<String, Object> doApply(final Integer actionId, final S session) {
        // The registry check runs first, so a disabled action never touches the session or the
        // fallback. Callers get an empty map, never null.
        if (!journableActionRegistry.isActionJournalingEnabled(actionId)) {
            return Collections.emptyMap();
        }
        // A session that implements Journable supplies its own context. Anything else, including a
        // null session, goes to the fallback extractor.
        if (session instanceof Journable) {
            final Journable journable = (Journable) session;
            return journable.getJournableContext();
        } else {
            return fallbackExtractor.apply(actionId, session);
        }
    }

    /**
     * Package-private accessor exposing the fallback chosen at construction, such as the ToString
     * default from the one-argument factory.
     */
    SessionContextExtractor<S> getFallbackExtractor() {
        return fallbackExtractor;
    }
}
