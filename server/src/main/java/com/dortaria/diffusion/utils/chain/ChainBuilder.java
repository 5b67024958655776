package com.dortaria.diffusion.utils.chain;

import com.dortaria.diffusion.collections.ImmutableSet;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

import org.apache.tapestry5.internal.plastic.NoopDelegate;
import org.apache.tapestry5.internal.plastic.PlasticClassPool;
import org.apache.tapestry5.plastic.ClassInstantiator;
import org.apache.tapestry5.plastic.ComputedValue;
import org.apache.tapestry5.plastic.Condition;
import org.apache.tapestry5.plastic.InstanceContext;
import org.apache.tapestry5.plastic.InstructionBuilder;
import org.apache.tapestry5.plastic.InstructionBuilderCallback;
import org.apache.tapestry5.plastic.MethodDescription;
import org.apache.tapestry5.plastic.PlasticClass;
import org.apache.tapestry5.plastic.PlasticClassTransformation;
import org.apache.tapestry5.plastic.PlasticClassTransformer;
import org.apache.tapestry5.plastic.PlasticField;
import org.apache.tapestry5.plastic.PlasticMethod;
import org.apache.tapestry5.plastic.TransformationOption;
import org.apache.tapestry5.plastic.WhenCallback;

/**
 * Builds a chain of objects implementing the same interface using generated classes.
 *
 */
@ThreadSafe
public final class ChainBuilder<T> {

    /**
     * Create a chain builder.
     *
     * @param interfaceClass the interface that implements the chain
     * @param plasticClassPool used to create the proxies
     * @return the chain builder
     */
    public static <T> ChainBuilder<T> create(final Class<T> interfaceClass, final PlasticClassPool plasticClassPool) {
        PlasticClassTransformer chainTransformer = plasticClass -> {
            plasticClass.introduceInterface(interfaceClass);
            PlasticField delegateField = plasticClass.introduceField(interfaceClass, DELEGATE_FIELD);
            PlasticField nextField = plasticClass.introduceField(Object.class, NEXT_FIELD);
            introduceGetter(plasticClass, delegateField);
            introduceGetter(plasticClass, nextField);
            delegateField.injectFromInstanceContext();
            nextField.injectComputed(new ComputedValue<T>() {
                @Override
                public T get(InstanceContext context) {
                    try {
                        // The tail link has no Object.class value; that lookup failing there is
                        // turned into a null next.
                        return (T) context.get(Object.class);
                    }
                    catch (IllegalArgumentException e) {
                        return null;
                    }
                }
            });

            Generator<T> generator = new Generator<T>(interfaceClass, delegateField, nextField);
            // getMethods includes public methods inherited from super-interfaces, so every one of
            // them gets a chained implementation.
            for (Method method : interfaceClass.getMethods()) {
                PlasticMethod pm = plasticClass.introduceMethod(method);
                generator.implementMethod(method, pm);
            }
        };
        return new ChainBuilder<T>(interfaceClass, plasticClassPool, chainTransformer);
    }
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * Create a class instantiator.
     *
     * @param pool used to create the class
     * @param callback used to implement the class
     * @param head the delegate of this link. Its class name is used in the name of the generated class
     * @return the instantiator
     */
    private ClassInstantiator<T> createClass(
        PlasticClassPool pool, PlasticClassTransformer callback, T head
    ) {
        // Each link gets its own generated class, and the counter keeps names unique even when the
        // same delegate class appears more than once, e.g. "Handler-3" followed by the delegate's
        // class name.
        PlasticClassTransformation<T> transformation = pool.createTransformation(
            AbstractChain.class.getName(),
            String.format("%s-%d %s", chainInterface.getSimpleName(), NEXT_ID.incrementAndGet(), head.getClass().getName())
        );
        callback.transform(transformation.getPlasticClass());
        return transformation.createInstantiator();
    }

    /**
     * Introduce a getter for the field.
     *
     * @param plasticClass the class to introduce to
     * @param field the field
     */
    private static void introduceGetter(PlasticClass plasticClass, PlasticField field) {
        plasticClass.introduceMethod(
            new MethodDescription(Modifier.PROTECTED, Object.class.getName(), field.getName(), null, null, null),
            builder -> builder.loadThis()
                .getField(field)
                .returnResult()
        );
    }

    /**
     * Private constructor.
     *
     * @param chainInterface the interface that implements the chain
     * @param plasticClassPool used to create the proxies
     * @param chainTransformer the transformation implementation
     */
    private ChainBuilder(final Class<T> chainInterface, final PlasticClassPool plasticClassPool,
                         final PlasticClassTransformer chainTransformer) {
        this.plasticClassPool = plasticClassPool;
        this.chainInterface = chainInterface;
        this.transformer = chainTransformer;
    }

    private final PlasticClassPool plasticClassPool;
    private final Class<T> chainInterface;
    private final PlasticClassTransformer transformer;
    private static final String DELEGATE_FIELD = "_delegate";
    private static final String NEXT_FIELD = "_next";

    /**
     * Create a chain of the specified delegates.
     *
     * @param delegates the delegates in chain order.
     * @return the first object in the chain.
     */
    public T chain(List<? extends T> delegates) {
        // The chain is built from the tail backwards, so each link can be given the already built
        // link that follows it as its next.
        ListIterator<? extends T> i = delegates.listIterator(delegates.size());
        // An empty list is rejected here. A null element is only found while building, after the
        // classes for the links behind it have already been created.
        if (!i.hasPrevious()) {
            throw new IllegalArgumentException("Chain must have at least one delegate");
        }

        T head = null;

        while (i.hasPrevious()) {
            T p = i.previous();

            if (p == null) {
                throw new NullPointerException("Null delegate");
            }

            ClassInstantiator<T> instantiator = createClass(plasticClassPool, transformer, p);

            if (head != null) {
                head = instantiator
                    .with(chainInterface, p)
                    .with(Object.class, head)
                    .newInstance();
            } else {
                // The last delegate is given no Object.class value, so its _next lookup fails and
                // the field is null, which marks the end of the chain.
                head = instantiator
                    .with(chainInterface, p)
                    .newInstance();
            }
        }

        return head;
    }

    /**
     * Create a chain of the specified delegates.
     *
     * @param delegates the delegates in chain order.
     * @return the first object in the chain.
     */
    @SafeVarargs
    public final T chain(T... delegates) {
        return chain(Arrays.asList(delegates));
    }

    private static class Generator<T> {

        Generator(final Class<T> chainInterface,
                  final PlasticField delegateField,
                  final PlasticField nextField) {
            this.chainInterface = chainInterface;
            this.delegateField = delegateField;
            this.nextField = nextField;
        }

        /**
         * Implement a chain method.
         *
         * @param interfaceMethod interface method
         * @param pm the Plastic method to add instructions to
         */
        public void implementMethod(final Method interfaceMethod, final PlasticMethod pm) {
            // -1 means no parameter is annotated.
            int chainParameter = -1;
            Annotation[][] parameterAnnotations = interfaceMethod.getParameterAnnotations();
            Class<?>[] parameterTypes = interfaceMethod.getParameterTypes();
            for (int i = 0; i < parameterAnnotations.length; i++) {
                Annotation[] annotations = parameterAnnotations[i];
                for (Annotation a : annotations) {
                    if (a.annotationType().equals(ExplicitChain.class)) {
                        if (chainParameter != -1) {
                            throw new IllegalArgumentException(
                                interfaceMethod + " has more than one parameter annotated " + ExplicitChain.class.getSimpleName()
                            );
                        }

                        // The type must be exactly the chain interface; a subtype or supertype is
                        // rejected.
                        if (!parameterTypes[i].equals(chainInterface)) {
                            throw new IllegalArgumentException(
                                interfaceMethod
                                    + " has parameter annotated "
                                    + ExplicitChain.class.getSimpleName()
                                    + " that does not implement "
                                    + chainInterface.getName()
                            );
                        }

                        chainParameter = i;
                    }
                }
            }

            InstructionBuilderCallback callback = chainParameter != -1
                ? explicitChain(interfaceMethod, chainParameter)
                : implicitChain(interfaceMethod);
            pm.changeImplementation(callback);
        }

        private final Class<T> chainInterface;
        private final PlasticField delegateField;
        private final PlasticField nextField;

        /**
         * Implement an explicitly chained method.
         *
         * @param m the method to implement
         * @return a callback that builds bytecode to implement the method
         */
        private InstructionBuilderCallback explicitChain(final Method m, final int chainParameter) {
            return builder -> {
                // Explicit rule: the delegate is called once, with the next link in place of the
                // annotated argument, and its result is returned as is. The delegate decides
                // whether to go on. At the tail it receives null.
                builder.loadThis().getField(delegateField);
                for (int i = 0; i < m.getParameterTypes().length; i++) {
                    if (i == chainParameter) {
                        builder.loadThis().getField(nextField);
                    } else {
                        builder.loadArgument(i);
                    }
                }
                builder.invoke(m).returnResult();
            };
        }

        /**
         * Implement an implicitly chained method.
         *
         * @param m the method to implement
         * @return a callback that builds bytecode to implement the method
         */
        private InstructionBuilderCallback implicitChain(final Method m) {
            return new ImplicitChainBuilder(m);
        }

        /**
         * Implicit chain builder.
         *
         */
        private final class ImplicitChainBuilder implements
            InstructionBuilderCallback {

            /**
             * Constructor.
             *
             * @param m
             *            the method
             */
            private ImplicitChainBuilder(final Method m) {
                this.m = m;
            }

            @Override
            public void doBuild(final InstructionBuilder builder) {
                // Call delegate
                builder.loadThis().getField(delegateField).loadArguments().invoke(m);

                // Implicit rule: a non-null or non-zero result from the delegate ends the chain
                // and is returned; otherwise the next link is called. Void methods always pass on
                // to the next link.
                final Class<?> returnType = this.m.getReturnType();

                if (returnType == void.class) {
                    chainIfNotNull(builder);
                } else {
                    final boolean wide =
                        returnType == Long.TYPE || returnType == Double.TYPE;

                    if (wide) {
                        // One copy of the result is tested and the other is returned. Long and
                        // double take two stack slots, so they need the wide forms.
                        builder.dupeWide();
                    } else {
                        builder.dupe();
                    }

                    // Float, long and double have no direct zero branch, so each is compared with
                    // zero to give an int for NON_ZERO. For a boolean method, the first link
                    // returning true wins, and false moves on.
                    if (returnType == Float.TYPE) {
                        builder.loadConstant(0F).compareSpecial("float");
                    } else if (returnType == Long.TYPE) {
                        builder.loadConstant(0L).compareSpecial("long");
                    } else if (returnType == Double.TYPE) {
                        builder.loadConstant(0D).compareSpecial("double");
                    }

                    final Condition condition =
                        returnType.isPrimitive()
                            ? Condition.NON_ZERO : Condition.NON_NULL;

                    builder.when(condition, new WhenCallback() {
                        @Override
                        public void ifTrue(final InstructionBuilder builder) {
                            builder.returnResult();
                        }

                        @Override
                        public void ifFalse(final InstructionBuilder builder) {
                            // The kept copy is dropped so that only the next link's result is left
                            // to return.
                            if (wide) {
                                builder.popWide();
                            } else {
                                builder.pop();
                            }

                            chainIfNotNull(builder);
                        }
                    });
                }
            }

            /**
             * Call the chained method.
             *
             * @param builder
             *            the builder
             */
            private void chainIfNotNull(final InstructionBuilder builder) {
                // The duplicate keeps next as the call target. At the tail, the type's default
                // value is returned, so if every link yields null or zero, the chain yields null
                // or zero.
                builder.loadThis().getField(nextField).dupe()
                    .when(Condition.NON_NULL, new WhenCallback() {
                        @Override
                        public void ifTrue(final InstructionBuilder builder) {
                            builder.loadArguments();
                            // Next is itself a generated link, so this carries the same rule on
                            // down the chain.
                            builder.invoke(ImplicitChainBuilder.this.m);
                            builder.returnResult();
                        }

                        @Override
                        public void ifFalse(final InstructionBuilder builder) {
                            builder.returnDefaultValue();
                        }
                    });
            }

            private final Method m;
        }
    }

    /**
     * Annotation used to explicitly specify the parameter corresponding to the next link in the chain.
     */
    @Documented
    @Target(value = ElementType.PARAMETER)
    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface ExplicitChain {
    }

    /**
     * Create a plastic class pool.
     *
     * @param classLoader for the pool
     * @return the class pool
     */
    public static PlasticClassPool createPlasticClassPool(final ClassLoader classLoader) {
        // A pool with a no-op delegate, no controlled packages and no transformation options.
        return new PlasticClassPool(
            classLoader,
            new NoopDelegate(),
            ImmutableSet.empty(),
            EnumSet.noneOf(TransformationOption.class));
    }
}
