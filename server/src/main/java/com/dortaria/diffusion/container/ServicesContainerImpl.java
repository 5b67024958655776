package com.dortaria.diffusion.container;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

/**
 * A container of service objects that creates instances of classes, passing to the constructor
 * the services that match its parameter types. The public constructor with the most parameters
 * that can all be supplied is used.
 */
@ThreadSafe
public class ServicesContainerImpl {

    private final List<Object> services = new CopyOnWriteArrayList<>();

    /**
     * Adds a service that constructors can receive.
     *
     * @param service the service
     */
    protected final void addServiceComponent(Object service) {
        services.add(service);
    }

    /**
     * Creates an instance of a class.
     *
     * @param <T> the type required
     * @param interfaceClazz the type that the class must implement
     * @param className the name of the class
     * @param classLoader the class loader from which to load the class
     * @return the new instance
     * @throws InstantiateInstanceException if the class cannot be loaded, is not a concrete
     *         class of the required type, has no constructor whose parameters can be supplied, or
     *         its constructor fails
     */
    protected final <T> T instantiate(Class<T> interfaceClazz, String className, ClassLoader classLoader)
        throws InstantiateInstanceException {

        final Class<?> clazz;
        try {
            clazz = Class.forName(className, true, classLoader);
        }
        catch (ClassNotFoundException | LinkageError e) {
            throw new InstantiateInstanceException("Unable to load class " + className, e);
        }
        if (!interfaceClazz.isAssignableFrom(clazz)) {
            throw new InstantiateInstanceException(className + " is not a " + interfaceClazz.getName());
        }
        if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
            throw new InstantiateInstanceException(className + " is not a concrete class");
        }

        final Constructor<?>[] constructors = clazz.getConstructors();
        Arrays.sort(constructors, Comparator.comparingInt(Constructor<?>::getParameterCount).reversed());
        for (Constructor<?> constructor : constructors) {
            final Object[] arguments = argumentsFor(constructor);
            if (arguments != null) {
                try {
                    return interfaceClazz.cast(constructor.newInstance(arguments));
                }
                catch (InvocationTargetException e) {
                    throw new InstantiateInstanceException("Constructor of " + className + " failed", e.getCause());
                }
                catch (ReflectiveOperationException e) {
                    throw new InstantiateInstanceException("Unable to instantiate " + className, e);
                }
            }
        }
        throw new InstantiateInstanceException(
            className + " has no public constructor whose parameters can be supplied");
    }

    /**
     * Returns the services to pass to a constructor, or null if any parameter has no service.
     */
    private Object[] argumentsFor(Constructor<?> constructor) {
        final Class<?>[] types = constructor.getParameterTypes();
        final Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            final Optional<Object> service = serviceOf(types[i]);
            if (service.isEmpty()) {
                return null;
            }
            arguments[i] = service.get();
        }
        return arguments;
    }

    private Optional<Object> serviceOf(Class<?> type) {
        return services.stream().filter(type::isInstance).findFirst();
    }
}
