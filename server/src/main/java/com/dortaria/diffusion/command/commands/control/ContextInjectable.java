package com.dortaria.diffusion.command.commands.control;

/**
 * A command into which the sender injects a context, such as the conversation that the
 * receiver's responses belong to, as it passes.
 *
 * @param <T> the context type
 */
public interface ContextInjectable<T> {

    /**
     * Injects the context.
     *
     * @param context the context
     */
    void setContext(T context);
}
