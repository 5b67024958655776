package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.common.IntegerSerialiser;
import com.dortaria.diffusion.io.serialisation.common.NullSerialiser;
import com.dortaria.diffusion.io.serialisation.common.StringSerialiser;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link ServiceDefinition}. A definition made from its value types finds its serialisers
 * among those of the serialisation context: the one marked {@link CommandSerialiser} for the
 * value type, else one whose serialiser type argument is the value type; the common serialisers
 * of {@code Void}, {@code Boolean}, {@code Integer} and {@code String} serve those types. A definition made without value types has no serialisers of its own; its
 * subclass supplies them.
 *
 * @param <C> the request type
 * @param <R> the response type
 */
@ThreadSafe
public class ServiceDefinitionImpl<C, R> implements ServiceDefinition<C, R> {

    /**
     * The serialisers found for each value type, for each context.
     */
    private static final Map<SerialisationContext, Map<Class<?>, Optional<Serialiser<?>>>> FOUND =
        new WeakHashMap<>();

    private final int id;
    private final String name;
    private final String deprecated;
    private final Class<?> requestType;
    private final Class<?> responseType;

    /**
     * Constructor for a definition whose subclass supplies its serialisers.
     *
     * @param id the service ID
     * @param name the service name
     * @param deprecated the version from which the service is deprecated, or null
     * @param legacyFlag a flag of the older form of definitions, no longer read
     * @deprecated give the value types instead, or override the serialiser methods with
     *             {@link #ServiceDefinitionImpl(int, String, String)}
     */
    @Deprecated
    public ServiceDefinitionImpl(int id, String name, String deprecated, String legacyFlag) {
        this(id, name, deprecated);
    }

    /**
     * Constructor for a definition whose subclass supplies its serialisers.
     *
     * @param id the service ID
     * @param name the service name
     * @param deprecated the version from which the service is deprecated, or null
     */
    public ServiceDefinitionImpl(int id, String name, String deprecated) {
        this(id, name, deprecated, null, null);
    }

    /**
     * Constructor for a definition that finds the serialisers of its value types.
     *
     * @param id the service ID
     * @param name the service name
     * @param deprecated the version from which the service is deprecated, or null
     * @param requestType the request type
     * @param responseType the response type, {@code Void} if there is no response value
     */
    public ServiceDefinitionImpl(
        int id,
        String name,
        String deprecated,
        Class<? super C> requestType,
        Class<? super R> responseType) {

        this.id = id;
        this.name = name;
        this.deprecated = deprecated;
        this.requestType = requestType;
        this.responseType = responseType;
    }

    @Override
    public final int getID() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Optional<String> getDeprecated() {
        return Optional.ofNullable(deprecated);
    }

    @Override
    public Serialiser<C> requestSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int protocolVersion) {
        return serialiserFor(serialisers, requestType);
    }

    @Override
    public Serialiser<R> responseSerialiserFor(
        SerialisationContext serialisers,
        ClientType clientType,
        int protocolVersion) {
        return serialiserFor(serialisers, responseType);
    }

    /**
     * Finds the serialiser of a value type.
     *
     * @return the serialiser, or null if the type is null or the context has none for it
     */
    @SuppressWarnings("unchecked")
    private static <T> Serialiser<T> serialiserFor(SerialisationContext serialisers, Class<?> valueType) {
        if (valueType == null) {
            return null;
        }
        final Map<Class<?>, Optional<Serialiser<?>>> found;
        synchronized (FOUND) {
            found = FOUND.computeIfAbsent(serialisers, c -> new ConcurrentHashMap<>());
        }
        return (Serialiser<T>) found.computeIfAbsent(valueType, t -> find(serialisers, t)).orElse(null);
    }

    private static Optional<Serialiser<?>> find(SerialisationContext serialisers, Class<?> valueType) {
        if (valueType == Void.class) {
            return Optional.of(serialisers.getInstance(NullSerialiser.class));
        }
        if (valueType == Boolean.class) {
            return Optional.of(serialisers.getInstance(BooleanSerialiser.class));
        }
        if (valueType == Integer.class) {
            return Optional.of(serialisers.getInstance(IntegerSerialiser.class));
        }
        if (valueType == String.class) {
            return Optional.of(serialisers.getInstance(StringSerialiser.class));
        }
        final Collection<Serialiser<?>> all = serialisers.serialisers();
        final Optional<Serialiser<?>> marked = all.stream()
            .filter(s -> {
                final CommandSerialiser mark = s.getClass().getAnnotation(CommandSerialiser.class);
                return mark != null && mark.valueType() == valueType;
            })
            .findFirst();
        return marked.isPresent() ?
            marked :
            all.stream().filter(s -> serialises(s.getClass(), valueType)).findFirst();
    }

    /**
     * Tells whether a serialiser class declares the value type as the type argument of the
     * serialiser type it extends or implements.
     */
    private static boolean serialises(Class<?> serialiserClass, Class<?> valueType) {
        for (Class<?> c = serialiserClass; c != null && c != Object.class; c = c.getSuperclass()) {
            final List<Type> supertypes = new ArrayList<>(Arrays.asList(c.getGenericInterfaces()));
            supertypes.add(c.getGenericSuperclass());
            for (Type t : supertypes) {
                if (t instanceof ParameterizedType &&
                    Serialiser.class.isAssignableFrom((Class<?>) ((ParameterizedType) t).getRawType())) {
                    final Type argument = ((ParameterizedType) t).getActualTypeArguments()[0];
                    final Type raw = argument instanceof ParameterizedType ?
                        ((ParameterizedType) argument).getRawType() : argument;
                    return raw == valueType;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return name + '(' + id + ')';
    }
}
