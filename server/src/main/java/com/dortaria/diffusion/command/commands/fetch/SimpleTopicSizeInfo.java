package com.dortaria.diffusion.command.commands.fetch;

import net.jcip.annotations.Immutable;

/**
 * The sizes of the value of a topic that holds one value.
 */
@Immutable
public class SimpleTopicSizeInfo implements FetchTopicSizeInfo {

    private final int valueSize;

    /**
     * Constructor.
     *
     * @param valueSize the size in bytes of the value
     */
    public SimpleTopicSizeInfo(int valueSize) {
        this.valueSize = valueSize;
    }

    @Override
    public final int valueSize() {
        return valueSize;
    }

    @Override
    public final int valueCount() {
        return 1;
    }

    @Override
    public final long valueTotalSize() {
        return valueSize;
    }

    @Override
    public String toString() {
        return "SimpleTopicSizeInfo[" + valueSize + ']';
    }
}
