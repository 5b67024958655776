package com.dortaria.diffusion.container;

/**
 * Creates instances of user classes, such as authentication handlers and HTTP services, with the
 * services of the server given to their constructors.
 */
public interface ApplicationContainer {

    /**
     * Returns the class loader from which user classes are loaded.
     *
     * @return the class loader
     */
    ClassLoader getApplicationClassLoader();

    /**
     * Creates an instance of a user class.
     *
     * @param <T> the type required
     * @param interfaceClazz the type that the class must implement
     * @param className the name of the class
     * @return the new instance
     * @throws InstantiateInstanceException if the class cannot be loaded, is not of the required
     *         type, has no constructor whose parameters the container can supply, or its
     *         constructor fails
     */
    <T> T instantiate(Class<T> interfaceClazz, String className) throws InstantiateInstanceException;
}
