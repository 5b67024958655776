package com.dortaria.diffusion.persistence.file.logging;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Writes diagnostic copies of topic values.
 */
public interface FileDiagnosticLogger {

    /**
     * @param path the topic path
     * @param value the value
     */
    void dumpTopicValue(String path, IBytes value);
}
