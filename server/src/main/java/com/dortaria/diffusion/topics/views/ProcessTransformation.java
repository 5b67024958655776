/*
 * Holds a topic view process that ProcessProcessor reads through getProcess. The transformation
 * reports that it needs an independent value and requires JSON, which ProcessProcessor relies on
 * when it reads cursors from the context. Its hash code and equality depend only on the process.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.topics.views.process.TopicViewProcess;

/**
 * {@link Transformation} to apply a {@link TopicViewProcess process}.
 *
 */
public final class ProcessTransformation extends Transformation {

    private final TopicViewProcess theProcess;

    /**
     * @param process process to execute.
     */
    public ProcessTransformation(TopicViewProcess process) {
        // The process is stored without a null check, and hashCode and equals dereference it.
        theProcess = process;
    }

    @Override
    boolean needsIndependentValue() {
        return true;
    }

    @Override
    boolean requiresJSON() {
        return true;
    }

    TopicViewProcess getProcess() {
        return theProcess;
    }

    @Override
    public int hashCode() {
        // Matches equals, since both rely on the process alone.
        return theProcess.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProcessTransformation)) {
            return false;
        }
        ProcessTransformation other = (ProcessTransformation) obj;
        return theProcess.equals(other.theProcess);
    }

}
