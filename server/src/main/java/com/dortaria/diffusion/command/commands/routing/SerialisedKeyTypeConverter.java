package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type;

/**
 * Maps SerialisedKey type to a byte.
 */
public final class SerialisedKeyTypeConverter {
    /**
     * These byte values are the serialised form of a key type. Each byte and each type must appear
     * once, and a type's byte must not change, or peers will decode keys as the wrong type.
     */
    private static final EnumConverter<Type> TYPE_CONVERTER =
            new EnumConverter.Builder<>(Type.class)
                    .bimap(0, Type.SECURITY_STORE)
                    .bimap(1, Type.TOPIC_VIEW)
                    .bimap(2, Type.SESSION_METRIC_COLLECTOR)
                    .bimap(3, Type.TOPIC_METRIC_COLLECTOR)
                    .bimap(4, Type.SECURITY_STORE_UPDATE)
                    .bimap(5, Type.REMOTE_SERVER)
                    .bimap(6, Type.GATEWAY_CLIENT)
                    .bimap(7, Type.BRANCH_MAPPING_TABLE)
                    .bimap(8, Type.METRIC_ALERT)
                    .build();

    /**
     * Only static conversion methods, so no instances.
     */
    private SerialisedKeyTypeConverter() {
    }

    /**
     * Convert from byte to a SerialisedKey.Type.
     *
     * @param byteValue the byte to be converted
     * @return the converted value
     */
    public static Type fromByte(byte byteValue) {
        return TYPE_CONVERTER.fromByte(byteValue);
    }

    /**
     * Convert a SerialisedKey.Type to a byte.
     *
     * @param keyType the value to be converted
     * @return the converted value
     */
    public static byte toByte(Type keyType) {
        return TYPE_CONVERTER.toByte(keyType);
    }
}
