/*
 * Wraps a MutablePicoContainer and swaps component classes at registration time. When addComponent
 * receives a Class that is a key in the overrides map, the mapped class is registered in its
 * place, with the same key and parameters. Every other method forwards to the delegate, so lookup,
 * lifecycle and child handling behave exactly as the delegate's do. makeChildContainer and as wrap
 * their results in a new instance that shares the same map, so the overrides carry over to
 * containers derived through them.
 */
package com.dortaria.diffusion;

import com.dortaria.repackaged.picocontainer.ComponentAdapter;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.NameBinding;
import com.dortaria.repackaged.picocontainer.Parameter;
import com.dortaria.repackaged.picocontainer.PicoContainer;
import com.dortaria.repackaged.picocontainer.PicoVisitor;
import com.dortaria.repackaged.picocontainer.lifecycle.LifecycleState;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** A MutablePicoContainer that allows overriding certain components. */
public class OverriddenPicoContainer implements MutablePicoContainer {
    /**
     * Every component lives here; the wrapper holds none itself.
     */
    private final MutablePicoContainer delegate;
    /**
     * Maps an original class to the class registered in its place. The map is held as given and
     * not copied, so later changes to it affect later registrations here and in derived wrappers.
     */
    private final Map<Class<?>, Class<?>> overrides;

    /**
     * Constructor
     * @param delegate the container to delegate to
     * @param overrides components to override
     */
    public OverriddenPicoContainer(MutablePicoContainer delegate, Map<Class<?>, Class<?>> overrides) {
        this.delegate = delegate;
        this.overrides = overrides;
    }

    /**
     * A keyed registration keeps the caller's key, so the key now yields the replacement.
     * Parameters pass unchanged, so the replacement's constructor must accept them. Example: with
     * overrides {A.class -> B.class}, addComponent("k", A.class) registers B.class under "k".
     */
    @Override
    public MutablePicoContainer addComponent(Object key, Object implOrInstance, Parameter... parameters) {
        Object replacement = checkForOverride(implOrInstance);
        // The result is null only when the argument is null or an override maps to null; nothing
        // is registered then, and the call still returns this.
        if (replacement != null) {
            delegate.addComponent(key, replacement, parameters);
        }
        // Returning the wrapper rather than the delegate keeps chained addComponent calls going
        // through the override check.
        return this;
    }

    @Override
    public MutablePicoContainer addComponent(Object implOrInstance) {
        // With no key, the delegate keys the component from the replacement rather than from the
        // original class.
        Object replacement = checkForOverride(implOrInstance);
        if (replacement != null) {
            delegate.addComponent(replacement);
        }
        return this;
    }

    /**
     * Only Class arguments are checked, by exact map key, so a subclass of an overridden class is
     * not replaced. Instances and unmapped classes come back unchanged.
     */
    private Object checkForOverride(Object implOrInstance) {
        if (implOrInstance instanceof Class) {
            final Class<?> clazz = (Class<?>) implOrInstance;
            if (overrides.containsKey(clazz)) {
                return overrides.get(clazz);
            }
        }
        return implOrInstance;
    }

    @Override
    public MutablePicoContainer addConfig(String name, Object val) {
        delegate.addConfig(name, val);
        return this;
    }

    @Override
    public MutablePicoContainer addAdapter(ComponentAdapter<?> componentAdapter) {
        delegate.addAdapter(componentAdapter);
        return this;
    }

    @Override
    public <T> ComponentAdapter<T> removeComponent(Object componentKey) {
        return delegate.removeComponent(componentKey);
    }

    @Override
    public <T> ComponentAdapter<T> removeComponentByInstance(T componentInstance) {
        return delegate.removeComponentByInstance(componentInstance);
    }

    /**
     * Wrapping the delegate's child means classes added to the child are overridden too.
     */
    @Override
    public MutablePicoContainer makeChildContainer() {
        return new OverriddenPicoContainer(delegate.makeChildContainer(), overrides);
    }

    @Override
    public MutablePicoContainer addChildContainer(PicoContainer picoContainer) {
        // The argument is added as is, unwrapped, and the wrapper itself is returned for chaining.
        delegate.addChildContainer(picoContainer);
        return this;
    }

    @Override
    public boolean removeChildContainer(PicoContainer picoContainer) {
        return delegate.removeChildContainer(picoContainer);
    }

    @Override
    public MutablePicoContainer change(Properties... properties) {
        delegate.change(properties);
        return this;
    }

    @Override
    public MutablePicoContainer as(Properties... properties) {
        // Wrapped so that the registration made with these properties still goes through the
        // override check.
        return new OverriddenPicoContainer(delegate.as(properties), overrides);
    }

    @Override
    public void setName(String name) {
        delegate.setName(name);
    }

    @Override
    public void setLifecycleState(LifecycleState lifecycleState) {
        delegate.setLifecycleState(lifecycleState);
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public LifecycleState getLifecycleState() {
        return delegate.getLifecycleState();
    }

    /**
     * Lookups are never rewritten: a registration overridden from A to B yields B's instance
     * through whatever key it was stored under.
     */
    @Override
    public Object getComponent(Object componentKeyOrType) {
        return delegate.getComponent(componentKeyOrType);
    }

    @Override
    public Object getComponent(Object componentKeyOrType, Type into) {
        return delegate.getComponent(componentKeyOrType, into);
    }

    @Override
    public <T> T getComponent(Class<T> componentType) {
        return delegate.getComponent(componentType);
    }

    @Override
    public <T> T getComponent(Class<T> componentType, Class<? extends Annotation> binding) {
        return delegate.getComponent(componentType, binding);
    }

    @Override
    public List<Object> getComponents() {
        return delegate.getComponents();
    }

    @Override
    public PicoContainer getParent() {
        return delegate.getParent();
    }

    @Override
    public ComponentAdapter<?> getComponentAdapter(Object componentKey) {
        return delegate.getComponentAdapter(componentKey);
    }

    @Override
    public <T> ComponentAdapter<T> getComponentAdapter(Class<T> aClass, NameBinding nameBinding) {
        return delegate.getComponentAdapter(aClass, nameBinding);
    }

    @Override
    public <T> ComponentAdapter<T> getComponentAdapter(Class<T> componentType, Class<? extends Annotation> binding) {
        return delegate.getComponentAdapter(componentType, binding);
    }

    @Override
    public Collection<ComponentAdapter<?>> getComponentAdapters() {
        return delegate.getComponentAdapters();
    }

    @Override
    public <T> List<ComponentAdapter<T>> getComponentAdapters(Class<T> componentType) {
        return delegate.getComponentAdapters(componentType);
    }

    @Override
    public <T> List<ComponentAdapter<T>> getComponentAdapters(Class<T> componentType, Class<? extends Annotation> binding) {
        return delegate.getComponentAdapters(componentType, binding);
    }

    @Override
    public <T> List<T> getComponents(Class<T> componentType) {
        return delegate.getComponents(componentType);
    }

    @Override
    public void accept(PicoVisitor picoVisitor) {
        delegate.accept(picoVisitor);
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public void dispose() {
        delegate.dispose();
    }
}
