package com.dortaria.diffusion.io.serialisation.impl;

import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.PicoBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Builds a {@link SerialisationContext} whose components, serialisers and what they need, are
 * wired by constructor injection. Each component is made once.
 */
public final class PicoSerialisationContextBuilder {

    private final MutablePicoContainer theContainer =
        new PicoBuilder().withCaching().withConstructorInjection().build();

    /**
     * Adds a component: a class to be made by the context, or an instance.
     *
     * @param component the class or instance
     * @return this builder
     */
    public PicoSerialisationContextBuilder add(Object component) {
        theContainer.addComponent(component);
        return this;
    }

    /**
     * @return the context with the components added so far
     */
    public SerialisationContext build() {
        return new PicoSerialisationContext(theContainer);
    }

    private static final class PicoSerialisationContext implements SerialisationContext {
        private final MutablePicoContainer theContainer;

        PicoSerialisationContext(MutablePicoContainer container) {
            theContainer = container;
        }

        @Override
        public <S> S getInstance(Class<S> type) {
            final S result = theContainer.getComponent(type);
            if (result == null) {
                throw new IllegalArgumentException("No " + type.getName() + " in serialisation context");
            }
            return result;
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Collection<Serialiser<?>> serialisers() {
            return Collections.unmodifiableList(new ArrayList<>((Collection) theContainer.getComponents(Serialiser.class)));
        }
    }
}
