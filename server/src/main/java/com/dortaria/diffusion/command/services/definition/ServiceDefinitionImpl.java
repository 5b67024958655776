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

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link ServiceDefinition}. A definition made from its value types finds its serialisers
 * among those of the serialisation context: the one marked {@link CommandSerialiser} for the
 * value type, or the common serialiser of {@code Void}, {@code Boolean}, {@code Integer} and
 * {@code String}. A definition made without value types has no serialisers of its own; its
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
        return serialisers.serialisers().stream()
            .filter(s -> {
                final CommandSerialiser mark = s.getClass().getAnnotation(CommandSerialiser.class);
                return mark != null && mark.valueType() == valueType;
            })
            .findFirst()
            .map(s -> (Serialiser<?>) s);
    }

    @Override
    public String toString() {
        return name + '(' + id + ')';
    }
}
