package com.dortaria.diffusion.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;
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
 * Create a secure {@link MBeanServer} by wrapping an {@link MBeanServer} in a {@link Proxy} with an
 * {@link InvocationHandler} that allows access to the delegate only in the following circumstances:
 * <ul>
 * <li>The method is not mutating and the caller has the VIEW_SERVER permission.
 * <li>The method is mutating and the caller has the CONTROL_SERVER permission.
 * </ul>
 */
@Immutable
final class AccessControlledMBeanServerFactory {

    private static final Logger LOG = LoggerFactory.getLogger(AccessControlledMBeanServerFactory.class);
    private static final ImmutableEnumSet<GlobalPermission> READ_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);
    private static final ImmutableEnumSet<GlobalPermission> WRITE_PERMISSIONS =
            ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);
    private static final Set<String> READ_ONLY_METHODS = new HashSet<>(Arrays.asList(
            // NotificationBroadcaster
            "addNotificationListener",
            "removeNotificationListener",
            // MBeanServer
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
            "getClassLoaderRepository"
            ));

    private final ObjectName threadingObjectName;
    private final Authorisation authorisation;
    private final Method invokeMethod;

    /**
     * Construct a factory.
     * @param authorisation the {@link Authorisation} to use to check permissions.
     * @throws JMException if the threading MBean name cannot be created.
     */
    AccessControlledMBeanServerFactory(Authorisation authorisation) throws SecurityException, JMException {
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
            throw new AssertionError(e);
        }
        threadingObjectName = new ObjectName("java.lang:type=Threading");
    }

    /**
     * Wrap the delegate {@link MBeanServer} in a {@link Proxy} with an {@link InvocationHandler} that allows access
     * to the delegate only in the following circumstances:
     * <ul>
     * <li>The method is not mutating and the caller has the VIEW_SERVER permission.
     * <li>The method is mutating and the caller has the CONTROL_SERVER permission.
     * </ul>
     * @param delegate the {@link MBeanServer} to proxy.
     * @return a secure {@link MBeanServer}.
     */
    MBeanServer create(MBeanServer delegate) {
        return (MBeanServer) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[] {MBeanServer.class},
                new Handler(delegate));
    }

    /**
     * An {@link InvocationHandler} that checks the caller's global permissions.
     * <ul>
     * <li>If the caller has the required permissions the delegate is called.
     * <li>Otherwise a {@link SecurityException} is thrown.
     * </ul>
     */
    private final class Handler implements InvocationHandler {

        private final MBeanServer delegate;

        Handler(MBeanServer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            final AuthenticatedPrincipal caller = subjectToAuthenticatedPrincipal();
            try (CurrentPrincipal.RestoreAuthentication context = CurrentPrincipal.withAuthenticatedPrincipal(caller)) {
                final ImmutableEnumSet<GlobalPermission> requiredPermissions;
                if (method.getDeclaringClass().equals(Object.class)) {
                    requiredPermissions = READ_PERMISSIONS;
                }
                else if (invokeMethod.equals(method)) {
                    // Operations are classed by the impact declared by their MBean.
                    final ObjectName name = (ObjectName) args[0];
                    final String operationName = (String) args[1];
                    final String[] signature = (String[]) args[3];
                    if (impactIsInfo(name, operationName, signature)) {
                        requiredPermissions = READ_PERMISSIONS;
                    }
                    else {
                        requiredPermissions = WRITE_PERMISSIONS;
                    }
                }
                else {
                    requiredPermissions = READ_ONLY_METHODS.contains(method.getName()) ? READ_PERMISSIONS : WRITE_PERMISSIONS;
                }
                LOG.trace("{} requires {}", method, requiredPermissions);
                if ( !authorisation.hasGlobalAccess(caller, requiredPermissions)) {
                    throw new SecurityException("Access denied.");
                }
                return method.invoke(delegate, args);
            }
            catch (IllegalAccessException | IllegalArgumentException e) {
                throw new AssertionError(e);
            }
            catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        /**
         * Whether the named operation is declared with {@link MBeanOperationInfo#INFO} impact.
         */
        private boolean impactIsInfo(ObjectName name, String operationName, String[] signature)
                throws InstanceNotFoundException, IntrospectionException, ReflectionException {
            // All operations on java.lang:type=Threading are treated as read-only.
            if (threadingObjectName.equals(name)) {
                return true;
            }
            final MBeanOperationInfo[] operations = delegate.getMBeanInfo(name).getOperations();
            for (MBeanOperationInfo o : operations) {
                if (o.getName().equals(operationName) && signaturesEqual(signature, o.getSignature())) {
                    return o.getImpact() == MBeanOperationInfo.INFO;
                }
            }
            // If we can't find the method then we'll get exception if we try and call it
            LOG.trace("{} {} not found", name, operationName);
            return false;
        }

    }

    private static boolean signaturesEqual(String[] callSignature, MBeanParameterInfo[] operationSignature) {
        if (callSignature == null) {
            return operationSignature.length == 0;
        }
        if (callSignature.length != operationSignature.length) {
            return false;
        }
        for (int i = 0; i < callSignature.length; ++i) {
            if ( !callSignature[i].equals(operationSignature[i].getType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Extract the {@link Subject} that:
     * <ul>
     * <li>Was previously associated with the current {@link AccessControlContext} using
     * {@link Subject#doAs Subject#doAs} or {@link Subject#doAsPrivileged Subject#doAsPrivileged}.
     * <li>And from that Subject's set of principals extract the name of the current authenticated principal.
     * <li>And from that Subject's set of public credentials extract the assigned roles.
     * </ul>
     */
    private AuthenticatedPrincipal subjectToAuthenticatedPrincipal() {
        final AccessControlContext context = AccessController.getContext();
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
        final String principal;
        final Set<Principal> principals = subject.getPrincipals();
        if (principals.isEmpty()) {
            principal = "";
        }
        else {
            principal = principals.iterator().next().getName();
        }
        @SuppressWarnings("unchecked")
        final Set<String> assignedRoles = (Set<String>) (Set<?>) subject.getPublicCredentials();
        return new AuthenticatedPrincipalImpl(principal, assignedRoles);
    }

}
