/*
 * Wraps an MBeanServer in a dynamic proxy that checks the caller's global permissions before it
 * forwards any call. On each call the handler rebuilds the caller from the JAAS Subject of the
 * current access-control context and makes it current for the call. It then picks a permission
 * set: VIEW_SERVER for Object methods, for listed read-only methods, and for invoke of INFO-impact
 * operations or any operation on the threading bean. Every other call needs CONTROL_SERVER. A
 * failed check throws SecurityException before the delegate is reached.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.security.auth.Subject;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restricts management access by the caller's global permissions.
 */
@Immutable
final class AccessControlledMBeanServerFactory {

    private static final Logger LOG =
        LoggerFactory.getLogger(AccessControlledMBeanServerFactory.class);

    private static final ImmutableEnumSet<GlobalPermission> READ_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private static final ImmutableEnumSet<GlobalPermission>
        WRITE_PERMISSIONS = ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    /**
     * Matches on method name only, so every overload of a listed name counts as read-only. Any
     * other MBeanServer method apart from invoke, such as setAttribute or registerMBean, needs
     * write permission.
     */
    private static final Set<String> READ_ONLY_METHODS =
        new HashSet<>(Arrays.asList(
            "addNotificationListener",
            "removeNotificationListener",
            "getObjectInstance",
            "queryMBeans",
            "queryNames",
            "isInstanceOf",
            "isRegistered",
            "getMBeanCount",
            "getMBeanInfo",
            "getAttribute",
            "getAttributes",
            "getDefaultDomain",
            "getDomains",
            "deserialize",
            "getClassLoader",
            "getClassLoaderFor",
            "getClassLoaderRepository"));

    private final ObjectName threadingObjectName;
    private final Authorisation authorisation;
    /**
     * Looked up once so the handler can recognise invoke by Method equality. The name alone is not
     * used.
     */
    private final Method invokeMethod;

    /* package */ AccessControlledMBeanServerFactory(Authorisation authorisation)
        throws SecurityException, JMException {

        this.authorisation = authorisation;
        try {
            invokeMethod = MBeanServer.class.getMethod(
                "invoke",
                ObjectName.class,
                String.class,
                Object[].class,
                String[].class);
        }
        catch (NoSuchMethodException e) {
            // invoke with this parameter list is declared by the MBeanServer interface, so a
            // failed lookup is treated as impossible.
            throw new AssertionError(e);
        }

        // ObjectName equality compares canonical names, so only this exact bean matches. A pattern
        // does not match.
        threadingObjectName = new ObjectName("java.lang:type=Threading");
    }

    /**
     * Create an access controlled MBeanServer.
     *
     * @param delegate delegate server.
     * @return proxy to secure the {@link MBeanServer} instance.
     */
    /* package */ MBeanServer create(MBeanServer delegate) {
        // Besides the MBeanServer methods, the proxy also routes equals, hashCode and toString
        // through the handler.
        return (MBeanServer) Proxy.newProxyInstance(
            getClass().getClassLoader(),
            new Class<?>[] { MBeanServer.class },
            new Handler(delegate));
    }

    private final class Handler implements InvocationHandler {

        private final MBeanServer delegate;

        /**
         * Constructor.
         *
         * @param delegate target object
         */
        Handler(MBeanServer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {

            // Resolved before the try, so the same principal is used both as the current principal
            // and in the permission check.
            final AuthenticatedPrincipal caller =
                subjectToAuthenticatedPrincipal();

            // Try-with-resources closes the returned handle on every exit path, including the
            // exception paths below.
            try (CurrentPrincipal.RestoreAuthentication
                restoreAuthentication =
                CurrentPrincipal.withAuthenticatedPrincipal(caller)) {

                final ImmutableEnumSet<GlobalPermission> requiredPermissions;
                if (method.getDeclaringClass().equals(Object.class)) {
                    // Object methods require only read access.
                    requiredPermissions = READ_PERMISSIONS;
                }
                else {
                    if (invokeMethod.equals(method)) {
                        // The invoke arguments are the bean name, the operation name, the
                        // parameter values and the signature. Only the name, the operation and the
                        // signature decide the permission.
                        final ObjectName beanName = (ObjectName) args[0];
                        final String operation = (String) args[1];
                        final String[] signature = (String[]) args[3];
                        // An operation declared with ACTION, ACTION_INFO or UNKNOWN impact, or one
                        // not found on the bean, needs CONTROL_SERVER.
                        if (impactIsInfo(beanName, operation, signature)) {
                            requiredPermissions = READ_PERMISSIONS;
                        }
                        else {
                            requiredPermissions = WRITE_PERMISSIONS;
                        }
                    }
                    else {
                        if (READ_ONLY_METHODS.contains(method.getName())) {
                            requiredPermissions = READ_PERMISSIONS;
                        }
                        else {
                            requiredPermissions = WRITE_PERMISSIONS;
                        }
                    }
                }

                LOG.trace("{} requires {}", method, requiredPermissions);
                // On refusal the delegate is never called.
                if (!authorisation.hasGlobalAccess(caller, requiredPermissions)) {
                        throw new SecurityException("Access denied.");
                    }

                return method.invoke(delegate, args);
            }
            catch (IllegalAccessException | IllegalArgumentException e) {
                // The Method comes from the MBeanServer interface and the arguments come from the
                // proxy, so access or argument errors are treated as impossible.
                throw new AssertionError(e);
            }
            catch (InvocationTargetException e) {
                // Rethrows the delegate's own exception, such as InstanceNotFoundException, so
                // callers see what a direct call would throw.
                throw e.getCause();
            }
        }

        /**
         * Looks up the bean's MBeanInfo on the delegate and returns the impact of the first
         * operation whose name and parameter types match. The threading bean short-circuits to
         * true.
         */
        private boolean impactIsInfo(
            ObjectName beanName,
            String operation,
            String[] signature)
            throws InstanceNotFoundException, IntrospectionException,
            ReflectionException {

            if (threadingObjectName.equals(beanName)) {
                // All threading operations are treated as read-only
                return true;
            }

            for (MBeanOperationInfo operationInfo:
                delegate.getMBeanInfo(beanName).getOperations()) {

                if (operationInfo.getName().equals(operation) &&
                    signaturesEqual(signature, operationInfo.getSignature())) {

                    return operationInfo.getImpact() ==
                        MBeanOperationInfo.INFO;
                }
            }

            LOG.trace("{} {} not found", beanName, operation);

            return false;
        }
    }

    /**
     * A null call signature matches only an operation with no parameters. Otherwise the types are
     * compared as strings, position by position. For example, "long" matches a parameter of type
     * long but not java.lang.Long.
     */
    private static boolean signaturesEqual(
            String[] callSignature,
            MBeanParameterInfo[] operationSignature) {
        if (callSignature == null) {
            return operationSignature.length == 0;
        }
        if (callSignature.length != operationSignature.length) {
            return false;
        }
        for (int i = 0; i < callSignature.length; i++) {
            if (!callSignature[i].equals(operationSignature[i].getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no Subject, returns the no-principal constant. Otherwise it uses the name of the first
     * principal in the set's iteration order, and the Subject's public credentials as roles.
     */
    private static AuthenticatedPrincipal subjectToAuthenticatedPrincipal() {

        final AccessControlContext context =
            AccessController.getContext();

        // Runs privileged because Subject.getSubject needs the getSubject AuthPermission when a
        // security manager is installed.
        final Subject subject = AccessController.doPrivileged(
            new PrivilegedAction<Subject>() {
                @Override
                public Subject run() {
                    return Subject.getSubject(context);
                }
            });

        if (subject == null) {
            return AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL;
        }

        final Set<Principal> principals = subject.getPrincipals();

        final String principal;
        // A Subject with no principals still yields an AuthenticatedPrincipalImpl, not the
        // no-principal constant.
        if (principals.isEmpty()) {
            principal = "";
        }
        else {
            principal = principals.iterator().next().getName();
        }

        // Public credentials are passed on as role names through a raw cast, which checks no
        // element types.
        @SuppressWarnings({ "rawtypes", "unchecked" })
        final Set<String> assignedRoles =
            (Set) subject.getPublicCredentials();

        return new AuthenticatedPrincipalImpl(principal, assignedRoles);
    }
}
