/*
 * Gives one topic view the context it needs to evaluate source topics, sitting between the view's
 * model, the topic services, a JSON patcher and the shared reference-source mappings. Evaluation
 * calls go to the view's evaluator, passing this context back in, so the evaluator can call back
 * to add or update reference topics and to read scalars from other topics. Foreign scalar reads
 * can record path or value dependencies in the shared mappings, so the view is evaluated again
 * when the read topic appears or changes. Separator replacement is applied to every scalar read
 * from JSON.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.CborType;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.data.TimeSeriesTopicImpl;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopicRemover;
import com.dortaria.diffusion.topics.views.TopicViewContext;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextAdd;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;
import com.dortaria.diffusion.topics.views.TopicViewUtils;

import java.io.IOException;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implementation of {@link TopicViewContext}.
 *
 */
@Immutable
final class TopicViewContextImpl implements TopicViewContext {
    private static final Logger LOG = I18nLogger.getLogger(TopicViewContextImpl.class);

    /**
     * The view whose evaluator, name, principal, separator and remote status drive every method
     * here.
     */
    private final TopicViewModel theTopicView;
    /**
     * Specification used for each reference topic this view adds or updates.
     */
    private final InternalTopicSpecification<?> theMappedSpecification;
    private final TopicViewTopicServices theTopicViewTopicServices;
    private final JSONPatcher theJSONPatcher;
    /**
     * Shared store of foreign scalars and dependencies, keyed by source topic and view name.
     */
    private final ReferenceSourceMappings theReferenceSourceMappings;

    /**
     * Constructor.
     *
     * @param topicView the wrapped {@link TopicViewModel}.
     */
    /* package */ TopicViewContextImpl(
        TopicViewModel topicView,
        InternalTopicSpecification<?> mappedSpecification,
        TopicViewTopicServices topicViewTopicServices,
        JSONPatcher jsonPatcher,
        ReferenceSourceMappings referenceSourceMappings) {
        theTopicView = topicView;
        theMappedSpecification = mappedSpecification;
        theTopicViewTopicServices = topicViewTopicServices;
        theJSONPatcher = jsonPatcher;
        theReferenceSourceMappings = referenceSourceMappings;
    }

    @Override
    public TopicViewModel getView() {
        return theTopicView;
    }

    @Override
    public AuthenticatedPrincipal getPrincipal() {
        return theTopicView.getAuthenticatedPrincipal();
    }

    @Override
    public String getViewName() {
        return theTopicView.getName();
    }

    @Override
    public boolean precedes(final TopicViewContext other, TopicViewPrecedence precedence) {
        // Precondition: the other context must be a TopicViewContextImpl, or the cast throws
        // ClassCastException; ordering is then decided by the precedence rule on the two models.
        return precedence.precedes(theTopicView, ((TopicViewContextImpl) other).theTopicView);
    }

    @Override
    public IBytes mapTimeSeriesValue(IBytes value) {
        return theTopicView.getEvaluator().mapTimeSeriesValue(value);
    }

    @Override
    public void evaluateAdds(TopicViewEvaluationContextAdd evaluationContext, IBytes value) {
        // The evaluator receives this context so it can call back into addReferenceTopic and the
        // scalar readers for the same view.
        theTopicView.getEvaluator().evaluateAdds(evaluationContext, this, value);
    }

    @Override
    public void evaluateUpdate(
        TopicViewEvaluationContextUpdate evaluationContext,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {
        theTopicView.getEvaluator().evaluateUpdate(evaluationContext, this, oldValue, newValue, delta);
    }

    @Override
    public void requestReevaluateUpdate(ReferenceSource matchedSource, IBytes oldValue) {
        // Does not evaluate here; it asks the topic services to evaluate the matched source
        // against this view again, by view name.
        theTopicViewTopicServices.requestReevaluationOfTopicAgainstTopicView(
            matchedSource,
            theTopicView.getName(),
            oldValue);
    }

    @Override
    public Evaluator.EvaluateAdds reevaluateUpdate(
        ReferenceSource source,
        IBytes oldValue,
        IBytes newValue,
        ReferenceTopicRemover remover) {
        return theTopicView.getEvaluator().reevaluateUpdate(
            source,
            this,
            oldValue,
            newValue,
            remover);
    }

    @Override
    public void addReferenceTopic(String path, ReferenceSource matchedSource, IBytes value) {
        // Paths that fail validation, such as one built from an unexpected value, are dropped
        // without adding a topic or logging.
        if (TopicPathUtilities.isValidPath(path)) {
            theTopicViewTopicServices.addReferenceTopic(path, matchedSource, theMappedSpecification, theTopicView, value);
        }
    }

    @Override
    public void updateOrAddPreservedReferenceTopic(
        String path,
        ReferenceSource matchedSource,
        TopicViewEvaluationContextUpdate evaluationContext,
        IBytes value) {
        theTopicViewTopicServices.updateOrAddPreservedReferenceTopic(
            path,
            matchedSource,
            theTopicView,
            theMappedSpecification,
            evaluationContext,
            value);
    }

    @Override
    public void updateReferenceTopic(
        String path,
        TopicViewEvaluationContextUpdate currentEvaluationContext,
        IBytes oldValue,
        IBytes newValue,
        IBytes delta) {
        // The source passed on is taken from the evaluation context, so the context must carry the
        // source being updated.
        theTopicViewTopicServices.updateReferenceTopic(
            path,
            currentEvaluationContext.getSource(),
            theTopicView,
            currentEvaluationContext,
            oldValue,
            newValue,
            delta);
    }

    @Override
    public boolean usesCursors() {
        return theTopicView.getEvaluator().usesCursors();
    }

    @Override
    public ReferenceSource getTopicForView(String path) {
        // For a local view the server name is null, so the lookup is made in the local topic tree.
        return theTopicViewTopicServices.getTopic(getServerName(), path);
    }

    @Override
    public ReferenceSource getTopicForView(int topicId) {
        return theTopicViewTopicServices.getTopic(getServerName(), topicId);
    }

    @Override
    public boolean preservesTopics() {
        return theTopicView.preservesTopics();
    }

    @Override
    public CborScalar replaceSeparator(CborScalar input) {
        // When a separator is set, the scalar is rebuilt from its string form, so its type always
        // becomes STRING even if it was a number or boolean; with no separator the scalar is
        // returned unchanged.
        if (theTopicView.getSeparator().isPresent()) {
            return new CborScalarAdaptor(replaceSeparator(input.toString()));
        }
        return input;
    }

    @Override
    public String replaceSeparator(String input) {
        //noinspection RedundantTypeArguments
        return input == null
            ? null
            : theTopicView
                .<String>getSeparator()
                .map(replacement -> input.replaceAll(TopicPathUtilities.PATH_SEPARATOR_STRING, replacement))
                .orElse(input);
    }

    @Override
    public InternalTopicSpecification<?> getMappedSpecification() {
        return theMappedSpecification;
    }

    @Override
    public IBytes patchJSONValue(IBytes value, PatchOperation[] patchOperations)
        throws JSONPatchException {
        // Propagates JSONPatchException from the patcher to the caller.
        return theJSONPatcher.patch(value, patchOperations);
    }

    @Override
    public CborScalar readForeignScalar(String path, JSONPointer scalarKey, ReferenceSource dependant) {
        // Ensure that the source topic exists.
        ReferenceSource topic = getTopicForView(path);
        if (topic == null) {
            LOG.warn("TOPIC_VIEW_READ_TOPIC_NO_TOPIC", this, path);
            // Add a path dependency so that the view is re-evaluated if the topic is created.
            theReferenceSourceMappings.addScalarPathDependency(
                getServerName(),
                path,
                new ScalarPathDependencyImpl(dependant, this, scalarKey));
            return null;
        }

        // Ensure that the principal that will evaluate the view can read the source topic.
        if (!theTopicView.isRemote()
            && !theTopicViewTopicServices.principalCanRead(path, theTopicView.getAuthenticatedPrincipal())) {
            LOG.warn("TOPIC_VIEW_READ_TOPIC_PERMISSIONS", this, path);
            // A value dependency is still recorded, with null value and null scalar, so a later
            // change of the topic triggers a new read.
            addScalarValueDependency(topic, dependant, null, scalarKey, null);
            return null;
        }

        InternalTopicSpecification<?> specification = topic.getTopicSpecification();
        final TopicType topicType = specification.getType();
        final IBytes topicValue;
        final CborScalar scalar;
        if (topicType == TopicType.JSON) {
            topicValue = topic.getRetainedBinaryValue();
            scalar = readJSONScalar(topicValue, scalarKey);
        } else if (topicType == TopicType.TIME_SERIES
            && "json".equals(specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE"))) {
            topicValue = topic.getRetainedBinaryValue();
            scalar = readTimeSeriesScalar(topicValue, scalarKey);
        } else {
            // The evaluating topic view is still made dependant on the source topic, even though the source topic
            // is not a JSON topic and is not used for evaluation.
            LOG.warn("TOPIC_VIEW_FOREIGN_SCALAR_NOT_JSON", theTopicView, topic);
            addScalarValueDependency(topic, dependant, null, scalarKey, null);
            return null;
        }

        // The topic value and scalar read are stored with the dependency, including a null scalar
        // when the pointer did not resolve.
        addScalarValueDependency(topic, dependant, topicValue, scalarKey, scalar);
        return scalar;
    }

    @Override
    public CborScalar readForeignScalar(String path, JSONPointer scalarKey) {
        // Ensure that the source topic exists.
        ReferenceSource topic = getTopicForView(path);
        if (topic == null) {
            return null;
        }

        return readForeignScalar(topic, scalarKey);
    }

    @Override
    public CborScalar readForeignScalar(ReferenceSource topic, JSONPointer scalarKey) {
        // Ensure that the principal that will evaluate the view can read the source topic.
        if (!theTopicView.isRemote()
            && !theTopicViewTopicServices.principalCanRead(topic.getPath(), theTopicView.getAuthenticatedPrincipal())) {
            return null;
        }

        InternalTopicSpecification<?> specification = topic.getTopicSpecification();
        final TopicType topicType = specification.getType();
        final CborScalar scalar;
        if (topicType == TopicType.JSON) {
            IBytes topicValue = topic.getRetainedBinaryValue();
            scalar = readJSONScalar(topicValue, scalarKey);
        } else if (topicType == TopicType.TIME_SERIES
            && "json".equals(specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE"))) {
            IBytes topicValue = topic.getRetainedBinaryValue();
            scalar = readTimeSeriesScalar(topicValue, scalarKey);
        } else {
            return null;
        }

        return scalar;
    }

    @Override
    public CborScalar readJSONScalar(IBytes value, JSONPointer pointer) {
        // A value that TopicViewUtils treats as null JSON gives null without building an index.
        if (!TopicViewUtils.isNullJSONValue(value)) {
            try {
                // An index is built over the whole value before the cursor reads the scalar at the
                // pointer, so each call parses the full value; parse or read failures give null.
                return replaceSeparator(CborIndex
                    .buildIndex(value)
                    .createCursor(value)
                    .readScalar(pointer));
            }
            catch (IOException | InvalidCborException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public CborScalar readJSONScalar(CborIndex.Cursor cursor, JSONPointer pointer) {
        // The caller owns the cursor and its index; a read failure gives null instead of an
        // exception, and IOException is not caught here.
        CborScalar scalar = null;
        try {
            scalar = replaceSeparator(cursor.readScalar(pointer));
        }
        catch (InvalidCborException e) {
            // scalar will be null
        }
        return scalar;
    }

    @Override
    public CborScalar readTimeSeriesScalar(IBytes value, JSONPointer pointer) {
        if (value != null) {
            // Get the event value read as IBytes.
            TimeSeries.Event<IBytes> sourceEvent = TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(value);
            IBytes sourceValue = sourceEvent.value();

            try {
                return replaceSeparator(CborIndex
                    .buildIndex(sourceValue)
                    .createCursor(sourceValue)
                    .readScalar(pointer));
            }
            catch (IOException | InvalidCborException e) {
                return null;
            }
        }

        return null;
    }

    @Override
    public void storeForeignScalars(ReferenceSource source, CborScalar[] scalars) {
        // Scalars are kept per source and per view name, so views reading the same source do not
        // overwrite each other.
        theReferenceSourceMappings.storeForeignScalars(source, getViewName(), scalars);
    }

    @Override
    public CborScalar[] getForeignScalars(ReferenceSource source) {
        return theReferenceSourceMappings.getForeignScalars(source, theTopicView.getName());
    }

    @Override
    public void removalsForForeignScalars(ReferenceSource source, ReferenceTopicRemover toRemove) {
        // Preserving views keep their reference topics, so nothing is passed to the remover;
        // otherwise each reference topic this view created from the source is passed to the
        // remover.
        if (!theTopicView.preservesTopics()) {
            theReferenceSourceMappings.referenceTopicsCreatedByView(source, this, rt -> toRemove.remove(rt.getPath(), this, source));
        }
    }

    @Override
    public String getServerName() {
        // Remote views must have a server name, since get() is called without a check; local views
        // return null, which the topic lookups use for the local server.
        return theTopicView.isRemote() ? theTopicView.getServerName().get() : null;
    }

    @Override
    public void logSingleValueToTimeSeriesMappingMessage() {
        theTopicViewTopicServices.logSingleValueToTimeSeriesMappingMessage(theTopicView.getName());
    }

    @Override
    public String toString() {
        // The view name, used as the log argument in the warnings in readForeignScalar.
        return theTopicView.getName();
    }

    private void addScalarValueDependency(
        ReferenceSource source,
        ReferenceSource dependant,
        IBytes topicValue,
        JSONPointer pointer,
        CborScalar scalarValue) {
        // Wraps the dependant, this context, the read value, the pointer and the scalar, so a
        // change to the source can be compared against what was read.
        theReferenceSourceMappings.addScalarValueDependency(source, new ScalarValueDependencyImpl(
            dependant,
            this,
            topicValue,
            pointer,
            scalarValue));
    }

    /**
     * String-typed scalar made by replaceSeparator to hold the text after separator replacement.
     */
    private static final class CborScalarAdaptor implements CborScalar {

        private final String value;

        CborScalarAdaptor(String value) {
            this.value = value;
        }

        @Override
        public CborType type() {
            return CborType.STRING;
        }

        @Override
        public int hashCode() {
            // Hash and equality use only the string, keeping both consistent; an adaptor equals
            // only another adaptor with the same text, never a different CborScalar
            // implementation.
            return toString().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CborScalarAdaptor && toString().equals(obj.toString());
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
