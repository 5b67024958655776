package com.dortaria.diffusion.topics.views.process;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds a {@link TopicViewProcess} from its statements, in order.
 */
@NotThreadSafe
public final class TopicViewProcessBuilder {

    private final List<Statement> theStatements = new ArrayList<>();

    /**
     * @param statement the next statement
     */
    public void add(Statement statement) {
        theStatements.add(statement);
    }

    /**
     * @return the process
     */
    public TopicViewProcess build() {
        return new TopicViewProcessImpl(theStatements);
    }
}
