package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The result of creating a topic view: the view, or the errors in its specification.
 */
@Immutable
public final class CreateTopicViewResult {

    private final TopicView theView;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param view the view created, or {@code null} if the specification has errors
     * @param errors the errors in the specification
     */
    public CreateTopicViewResult(TopicView view, List<ErrorReport> errors) {
        theView = view;
        theErrors = List.copyOf(errors);
    }

    /**
     * @return the view created, or {@code null} if the specification has errors
     */
    public TopicView getView() {
        return theView;
    }

    /**
     * @return the errors in the specification
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public String toString() {
        return "CreateTopicViewResult[" + theView + ", " + theErrors + "]";
    }
}
