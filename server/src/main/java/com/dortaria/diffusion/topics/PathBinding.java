package com.dortaria.diffusion.topics;

/**
 * Something that is bound to a topic path.
 */
public interface PathBinding {

    /**
     * @return the topic path
     */
    String getPath();
}
