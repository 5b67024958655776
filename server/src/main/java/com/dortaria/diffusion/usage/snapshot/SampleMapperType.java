package com.dortaria.diffusion.usage.snapshot;

/**
 * The sample mappers that a sample mapping resource names.
 */
public enum SampleMapperType {
    /** The sample value as a number. */
    VALUE_TO_LONG(new ValueToLongSampleMapper()),
    /** One, whatever the sample. */
    FIXED_VALUE_TO_LONG(new FixedValueToLongSampleMapper(1L)),
    /** The value of the sample's first label. */
    LABEL_VALUE_0_TO_STRING(new LabelValue0ToStringSampleMapper()),
    /** The counts of client connections by type. */
    CLIENT_CONNECTION_COUNTS_TO_STRING(new ClientConnectionCountsToStringSampleMapper());

    private final SampleMapper<?> sampleMapper;

    SampleMapperType(SampleMapper<?> sampleMapper) {
        this.sampleMapper = sampleMapper;
    }

    /**
     * @return the sample mapper
     */
    public SampleMapper<?> getSampleMapper() {
        return sampleMapper;
    }

    /**
     * @param name the name of a mapper type, or null
     * @return the type of the name, or {@link #VALUE_TO_LONG} if there is none
     */
    public static SampleMapperType valueOfOrDefault(String name) {
        if (name != null) {
            for (SampleMapperType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return VALUE_TO_LONG;
    }
}
