/*
 * Builds JMX metadata for an MBean from annotations on its management interface rather than the
 * defaults StandardMBean generates. Each metadata hook finds the interface method behind an
 * attribute, operation or parameter, reads the matching annotation, and falls back to the
 * superclass value when the method or annotation is absent. getMBeanInfo also rebuilds the
 * superclass info to add notification descriptors taken from a type-level annotation.
 */
package com.dortaria.diffusion.management;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.management.JMX;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.StandardMBean;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link StandardMBean} whose descriptions, parameter names, operation
 * impacts and notifications come from the annotations of its management
 * interface: {@link Description}, {@link PName}, {@link Impact} and
 * {@link Notifications}.
 */
@ThreadSafe
public final class AnnotatedStandardMBean extends StandardMBean {

    /**
     * Constructor.
     *
     * @param implementation the MBean implementation
     * @param mBeanInterface the management interface, an MXBean interface if
     *        its name ends in "MXBean"
     * @param <T> the management interface type
     */
    public <T> AnnotatedStandardMBean(T implementation, Class<T> mBeanInterface) {
        // The MXBean flag comes from the interface itself, so the superclass maps types the way
        // that interface kind requires.
        super(implementation, mBeanInterface, JMX.isMXBeanInterface(mBeanInterface));
    }

    @Override
    protected String getDescription(MBeanInfo info) {
        final Description description = getMBeanInterface().getAnnotation(Description.class);
        return description == null ? super.getDescription(info) : description.value();
    }

    @Override
    protected String getDescription(MBeanAttributeInfo info) {
        // A boolean attribute exposed through an is-getter reports isIs, so an attribute named
        // Running is looked up as isRunning rather than getRunning.
        final String prefix = info.isIs() ? "is" : "get";
        Method getter = findMethod(prefix + info.getName());
        if (getter == null) {
            // A write-only attribute has no getter, so the setter's annotation describes it.
            getter = findMethod("set" + info.getName());
        }
        final Description description = getter == null ? null : getter.getAnnotation(Description.class);
        return description == null ? super.getDescription(info) : description.value();
    }

    @Override
    protected String getDescription(MBeanOperationInfo info) {
        final Method method = findOperation(info);
        final Description description = method == null ? null : method.getAnnotation(Description.class);
        return description == null ? super.getDescription(info) : description.value();
    }

    @Override
    protected int getImpact(MBeanOperationInfo info) {
        final Method method = findOperation(info);
        final Impact impact = method == null ? null : method.getAnnotation(Impact.class);
        return impact == null ? super.getImpact(info) : impact.value();
    }

    @Override
    protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        // sequence is the zero-based position of the parameter in the operation's signature.
        final PName name = parameterAnnotation(op, sequence, PName.class);
        return name == null ? super.getParameterName(op, param, sequence) : name.value();
    }

    @Override
    protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
        final Description description = parameterAnnotation(op, sequence, Description.class);
        return description == null ? super.getDescription(op, param, sequence) : description.value();
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        final MBeanInfo info = super.getMBeanInfo();
        final Notifications notifications = getMBeanInterface().getAnnotation(Notifications.class);
        if (notifications == null) {
            return info;
        }
        // Each entry becomes one descriptor whose single notification type and class name are both
        // the published class's name.
        final MBeanNotificationInfo[] notificationInfo = Arrays.stream(notifications.value())
            .map(n -> new MBeanNotificationInfo(
                new String[] {n.published().getName()},
                n.published().getName(),
                n.description()))
            .toArray(MBeanNotificationInfo[]::new);
        // Every part of the superclass info is copied unchanged except the notifications, which
        // are replaced.
        return new MBeanInfo(
            info.getClassName(),
            info.getDescription(),
            info.getAttributes(),
            info.getConstructors(),
            info.getOperations(),
            notificationInfo,
            info.getDescriptor());
    }

    private <A extends Annotation> A parameterAnnotation(MBeanOperationInfo op, int sequence, Class<A> type) {
        final Method method = findOperation(op);
        if (method == null) {
            return null;
        }
        // getParameterAnnotations holds one array per parameter; findOperation only returns a
        // method whose parameter count equals the signature length, so sequence indexes a
        // parameter of that method.
        for (Annotation annotation : method.getParameterAnnotations()[sequence]) {
            if (type.isInstance(annotation)) {
                return type.cast(annotation);
            }
        }
        return null;
    }

    private Method findOperation(MBeanOperationInfo info) {
        for (Method method : getMBeanInterface().getMethods()) {
            if (method.getName().equals(info.getName()) &&
                method.getParameterCount() == info.getSignature().length) {
                final Class<?>[] types = method.getParameterTypes();
                boolean match = true;
                for (int i = 0; i < types.length && match; i++) {
                    final String type = info.getSignature()[i].getType();
                    // For an MXBean the signature lists open types, not the Java classes, so only
                    // name and parameter count are compared. Overloads of equal arity then resolve
                    // to whichever getMethods lists first. For a standard MBean each type string
                    // must equal Class.getName, such as "int" or "java.lang.String".
                    match = isMXBean() || types[i].getName().equals(type);
                }
                if (match) {
                    return method;
                }
            }
        }
        return null;
    }

    private boolean isMXBean() {
        return JMX.isMXBeanInterface(getMBeanInterface());
    }

    private Method findMethod(String name) {
        // Matches by name alone and returns the first match, with no check of parameters or return
        // type.
        for (Method method : getMBeanInterface().getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        return null;
    }
}
