package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A topic that a fetch found.
 */
@Immutable
public final class FetchTopicResult {

    private final String path;
    private final TopicType type;
    private final IBytes value;
    private final int propertiesIndex;
    private final FetchTopicSizeInfo sizeInfo;

    /**
     * Constructor.
     *
     * @param path the topic's path
     * @param type the topic's type
     * @param value the topic's value, or null if values were not asked for or it has none
     * @param propertiesIndex the index of the topic's properties in the result's properties
     * @param sizeInfo the sizes of the topic's value
     */
    public FetchTopicResult(String path, TopicType type, IBytes value, int propertiesIndex, FetchTopicSizeInfo sizeInfo) {
        this.path = path;
        this.type = type;
        this.value = value;
        this.propertiesIndex = propertiesIndex;
        this.sizeInfo = sizeInfo;
    }

    /**
     * @return the topic's path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the topic's type
     */
    public TopicType getType() {
        return type;
    }

    /**
     * @return the topic's value, or null
     */
    public IBytes getValue() {
        return value;
    }

    /**
     * @return the index of the topic's properties in the result's properties
     */
    public int getPropertiesIndex() {
        return propertiesIndex;
    }

    /**
     * @return the sizes of the topic's value
     */
    public FetchTopicSizeInfo getSizeInfo() {
        return sizeInfo;
    }

    @Override
    public String toString() {
        return "FetchTopicResult[" + path + ' ' + type + ']';
    }
}
