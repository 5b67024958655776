package com.dortaria.diffusion.journal.command.impl;

import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.journal.command.CommandContextExtractor;
import com.dortaria.diffusion.journal.registry.JournableActionRegistry;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandContextExtractor} that checks if {@link Journable} and journaling is enabled.
 *
 * @param <C> command type
 */
@Immutable
public final class JournableCommandContextExtractorWithFallbackImpl<C> extends AbstractCommandContextExtractorImpl<C> {

    private final JournableActionRegistry journableActionRegistry;
    private final CommandContextExtractor<C> fallbackExtractor;

    /**
     * Creates a {@link JournableCommandContextExtractorWithFallbackImpl} using the default fallback extractor
     * {@link ToStringCommandContextExtractorImpl}.
     *
     * @param journableActionRegistry   the registry to pick up only enabled actions
     * @param <C>                       command context type
     * @return the extractor
     * @see #createCommandExtractor(JournableActionRegistry, CommandContextExtractor)
     */
    public static <C> CommandContextExtractor<C> createCommandExtractor(
        JournableActionRegistry journableActionRegistry
    ) {
        // Each call creates its own ToString fallback, so extractors built this way share no
        // fallback instance.
        return createCommandExtractor(journableActionRegistry, new ToStringCommandContextExtractorImpl<>());
    }

    /**
     * Creates a {@link JournableCommandContextExtractorWithFallbackImpl} using a custom fallback extractor.
     *
     * @param journableActionRegistry   the registry to pick up only enabled actions
     * @param fallbackExtractor         the fallback context extractor
     * @param <C>                       command context type
     * @return the extractor
     */
    public static <C> CommandContextExtractor<C> createCommandExtractor(
        JournableActionRegistry journableActionRegistry,
        CommandContextExtractor<C> fallbackExtractor
    ) {
        return new JournableCommandContextExtractorWithFallbackImpl<>(journableActionRegistry, fallbackExtractor);
    }

    private JournableCommandContextExtractorWithFallbackImpl(
        final JournableActionRegistry journableActionRegistry,
        final CommandContextExtractor<C> fallbackExtractor
    ) {
        this.journableActionRegistry = journableActionRegistry;
        this.fallbackExtractor = fallbackExtractor;
    }

    @Override
    public Map<String, Object> doApply(final Integer actionId, final C command) {
        // The registry check runs first, so a disabled action never touches the command or the
        // fallback. Callers get an empty map, never null.
        if (!journableActionRegistry.isActionJournalingEnabled(actionId)) {
            return Collections.emptyMap();
        }
        // A command that implements Journable supplies its own context. Anything else, including a
        // null command (instanceof is false for null), goes to the fallback extractor.
        if (command instanceof Journable) {
            final Journable journable = (Journable) command;
            return journable.getJournableContext();
        } else {
            return fallbackExtractor.apply(actionId, command);
        }
    }

    /**
     * Package-private accessor exposing the fallback chosen at construction, such as the ToString
     * default from the one-argument factory.
     */
    CommandContextExtractor<C> getFallbackExtractor() {
        return fallbackExtractor;
    }

}
