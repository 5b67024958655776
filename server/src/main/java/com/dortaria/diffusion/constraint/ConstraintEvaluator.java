/*
 * Decides whether an update constraint holds for a topic's pre-commit value, answering false
 * rather than throwing when a value cannot be decoded. isSatisfied dispatches on the constraint id
 * and recurses through conjunctions and disjunctions. Lock constraints are answered by the session
 * lock queries, and partial JSON constraints by the JSON evaluator. Topic value constraints first
 * decode the topic's bytes by topic type, unwrapping time series events, into a BigDecimal or
 * String and then compare. All fields are final and set once in the constructor, and decode
 * failures are logged at debug level.
 */
package com.dortaria.diffusion.constraint;

import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.constraints.Conjunction;
import com.dortaria.diffusion.constraints.Constraint;
import com.dortaria.diffusion.constraints.Disjunction;
import com.dortaria.diffusion.constraints.Locked;
import com.dortaria.diffusion.constraints.PartialJSONImpl;
import com.dortaria.diffusion.constraints.TopicValueConstraint;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.sessionlocks.SessionLockQueries;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.topics.Topic;

import java.math.BigDecimal;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Methods for deciding whether a constraint on a topic is satisfied or not.
 *
 */
@ThreadSafe
public final class ConstraintEvaluator {
    /**
     * Used only for debug messages when a decode or comparison fails and the constraint is
     * reported unsatisfied.
     */
    private static final Logger LOG = I18nLogger.getLogger(
            ConstraintEvaluator.class);

    private final DataTypes dataTypes;
    private final SessionLockQueries sessionLockQueries;
    /**
     * Built with the CBOR index cache and used only for partial JSON constraints.
     */
    private final JSONConstraintEvaluator partialJsonEvaluator;
    /**
     * These four wrap the plain data types so that the value inside a time series event can be
     * read; they are built once here and reused by the extract methods.
     */
    private final TimeSeriesEventDataType<JSON> jsonEventDataType;
    private final TimeSeriesEventDataType<String> stringEventDataType;
    private final TimeSeriesEventDataType<Long> int64EventDataType;
    private final TimeSeriesEventDataType<Double> doubleEventDataType;

    /**
     * Constructor.
     *
     * @param dataTypes the {@link DataTypes} collection used to decode
     *                  topic and constraint values.
     * @param sessionLockQueries the queries on session locks that can be made.
     * @param cborIndexCache The CBOR index cache
     */
    public ConstraintEvaluator(
            DataTypes dataTypes,
            SessionLockQueries sessionLockQueries,
            CborIndexCache cborIndexCache) {

        this.dataTypes = dataTypes;
        this.sessionLockQueries = sessionLockQueries;
        this.partialJsonEvaluator =
                new JSONConstraintEvaluator(dataTypes, cborIndexCache);
        this.jsonEventDataType = TimeSeriesEventDataType.create(dataTypes.json());
        this.stringEventDataType =
                TimeSeriesEventDataType.create(dataTypes.string());
        this.int64EventDataType =
                TimeSeriesEventDataType.create(dataTypes.int64());
        this.doubleEventDataType =
                TimeSeriesEventDataType.create(dataTypes.doubleFloat());
    }

    /**
     * Check whether a constraint is satisfied for a given topic state.
     *
     * @param c the constraint to be tested.
     * @param topic the topic to test the constraint on.
     * @return whether or not the constraint is satisfied.
     */
    public boolean isSatisfied(UpdateConstraint c, UniversalTopic topic) {
        // The numeric id picks the concrete constraint class, so each cast below matches its case;
        // ids not listed fall to the default and are unsatisfied.
        switch (((Constraint) c).getId()) {
        // Always satisfied
        case 0:
            return true;

        // Conjunction
        case 1: {
            final Conjunction d = (Conjunction) c;
            // Short-circuits, so the right side is not evaluated when the left is false; deeply
            // nested constraints recurse once per level.
            return
                isSatisfied(d.getLeft(), topic) &&
                isSatisfied(d.getRight(), topic);
        }

        // Disjunction
        case 7: {
            final Disjunction d = (Disjunction) c;
            return
                isSatisfied(d.getLeft(), topic) ||
                isSatisfied(d.getRight(), topic);
        }

        // Topic exists without a value
        case 3:
            // Satisfied only when the topic exists but has no pre-commit value.
            return topic != null
                   && topic.getPreCommitBinaryValue() == null;

        // Topic does not exist
        case 5:
            return topic == null;

        // Locked
        case 4:
            return checkLocked((Locked) c);

        // Partial JSON
        case 6:
            // The null check must come first because checkPartialJSON dereferences the topic.
            return topic != null
                   && checkPartialJSON(topic, (PartialJSONImpl) c);

        // Topic value
        case 2:
            // checkTopicValue handles a null topic itself.
            return checkTopicValue(topic, (TopicValueConstraint) c);

        default:
            return false;
        }
    }

    private boolean checkLocked(Locked l) {
        // Satisfied only while the named lock's current sequence equals the sequence recorded in
        // the constraint.
        return sessionLockQueries.isCurrentLockSequence(
                l.getLockName(), l.getSequence());
    }

    private boolean checkTopicValue(UniversalTopic topic, TopicValueConstraint topicValueConstraint) {
        if (topic == null) {
            return false;
        }
        // Have to decode binary values into appropriate types
        IBytes topicValue = topic.getPreCommitBinaryValue();
        // With no value, every operator is unsatisfied, including NE.
        if (topicValue == null) {
            return false;
        }

        final UpdateConstraint.Operator operator = topicValueConstraint.getOperator();
        final IBytes value = topicValueConstraint.getBytes();

        // IS compares values directly whatever their type; all other operators are interpreted
        // according to the constraint's value type.
        if (operator == UpdateConstraint.Operator.IS) {
            return checkTopicValueIS(topic, topicValue, value);
        }

        else {
            try {

                switch (topicValueConstraint.getValueType()) {
                    case INT64:
                        // The topic may be INT64, DOUBLE, STRING or a time series of these, since
                        // extractDecimalValue converts each to BigDecimal; for example, a string
                        // topic holding "42.0" against an int64 constraint of 42 compares equal
                        // under EQ.
                        BigDecimal topicLong = extractDecimalValue(topic, topicValue);

                        if (topicLong != null) {
                            final long constraintValue = dataTypes.int64()
                                    .readValue(value);

                            // BigDecimal(long) is exact, so large int64 values lose no precision.
                            BigDecimal valD = new BigDecimal(constraintValue);

                            return decimalCompare(topicLong, operator, valD);
                        }
                        else {
                            return false;
                        }

                    case DOUBLE:
                        final BigDecimal topicDouble =
                                extractDecimalValue(topic, topicValue);

                        if (topicDouble == null) {
                            return false;
                        }

                        final double constraintValue =
                                dataTypes.doubleFloat().readValue(value);

                        // BigDecimal.valueOf goes through Double.toString, so a constraint of 0.1
                        // becomes exactly 0.1 rather than its binary expansion.
                        return decimalCompare(topicDouble, operator,
                                BigDecimal.valueOf(constraintValue));

                    case STRING:
                        return checkTopicValueString(topic, topicValue, operator, value);

                    default:
                        return false;
                }
            }
            catch (NumberFormatException | InvalidDataException ex) {
                LOG.debug("Conditional comparison of topic {} value {} {} {} failed",
                        topic, topicValue, operator, value, ex);
                return false;
            }
        }
    }

    private static boolean checkTopicValueIS(
           UniversalTopic topic, IBytes topicValue, IBytes value) {
        // For a time series, the constraint bytes are decoded with the series value type and
        // compared by equals with the value inside the topic's latest event bytes.
        if (topic instanceof TimeSeriesTopic) {
            DataType<?> valueDatatype =
                ((TimeSeriesTopic) topic).getValueDataType();

            return valueDatatype
                       .readValue(value)
                       .equals(
                            TimeSeriesEventDataType
                                .create(valueDatatype)
                                .readValue(topicValue)
                                .value());
        }
        else {
            // Other topics compare the encoded bytes directly, without decoding.
            return topicValue.equals(value);
        }
    }

    private boolean checkTopicValueString(
            Topic topic,
            IBytes topicValue, UpdateConstraint.Operator operator, IBytes value) {
        // Numeric topics are turned into text, so an int64 topic holding 7 gives "7" and a double
        // topic holding 7 gives "7.0", which matters for EQ against a string constraint.
        final String topicString = extractStringValue(topic, topicValue);

        if (topicString == null) {
            return false;
        }

        final String valueString =
                dataTypes.string().readValue(value);

        switch (operator) {
        case EQ:
            return topicString.equals(valueString);
        case NE:
            return !topicString.equals(valueString);
        // Strings support only EQ and NE; ordering operators are always unsatisfied.
        default:
            return false;
        }
    }

    /**
     * Returns null for topic types that have no numeric reading or when the decoded value is null;
     * a non-numeric string makes new BigDecimal throw NumberFormatException, which checkTopicValue
     * catches.
     */
    private BigDecimal extractDecimalValue(Topic topic, IBytes topicValue) {
        switch (topic.getTopicType()) {
        case INT64:
            Long longValue = dataTypes.int64().readValue(topicValue);
            return longValue != null ? new BigDecimal(longValue) : null;
        case DOUBLE:
            Double doubleValue = dataTypes.doubleFloat().readValue(topicValue);
            return doubleValue != null ? BigDecimal.valueOf(doubleValue) : null;
        case STRING:
            String stringValue = dataTypes.string().readValue(topicValue);
            return stringValue != null ? new BigDecimal(stringValue) : null;
        case TIME_SERIES:
            return extractDecimalValueFromTimeSeries((TimeSeriesTopic) topic, topicValue);
        default:
            return null;
        }
    }

    private BigDecimal extractDecimalValueFromTimeSeries(TimeSeriesTopic topic, IBytes topicValue) {
        // Dispatches on the type name of the series' value data type, reading the event with the
        // matching prebuilt event type.
        switch (topic.getValueDataType().getTypeName()) {
        case "int64":
            Long longValue = this.int64EventDataType.readValue(topicValue).value();
            return longValue != null ? new BigDecimal(longValue) : null;
        case "double":
            Double doubleValue = this.doubleEventDataType.readValue(topicValue).value();
            return doubleValue != null ? BigDecimal.valueOf(doubleValue) : null;
        case "string":
            String stringValue = this.stringEventDataType.readValue(topicValue).value();
            // As for plain string topics, a non-numeric string throws NumberFormatException.
            return stringValue != null ? new BigDecimal(stringValue) : null;
        default:
            return null;
        }
    }

    /**
     * Mirrors extractDecimalValue, but produces text for string comparison; unsupported types give
     * null, which the caller treats as unsatisfied.
     */
    private String extractStringValue(Topic topic, IBytes topicValue) {
        switch (topic.getTopicType()) {
        case INT64:
            Long longValue = dataTypes.int64().readValue(topicValue);
            return longValue != null ? Long.toString(longValue) : null;
        case DOUBLE:
            Double doubleValue = dataTypes.doubleFloat().readValue(topicValue);
            return doubleValue != null ? Double.toString(doubleValue) : null;
        case STRING:
            return dataTypes.string().readValue(topicValue);
        case TIME_SERIES:
            switch (((TimeSeriesTopic) topic).getValueDataType().getTypeName()) {
            case "int64":
                return stringFromTimeSeriesInt64(topicValue);
            case "double":
                return stringFromTimeSeriesDouble(topicValue);
            case "string":
                return this.stringEventDataType.readValue(topicValue).value();
            default:
                return null;
            }
        default:
            return null;
        }
    }

    private String stringFromTimeSeriesInt64(IBytes topicValue) {
        Long value = this.int64EventDataType.readValue(topicValue).value();
        return value != null ? Long.toString(value) : null;
    }

    private String stringFromTimeSeriesDouble(IBytes topicValue) {
        Double value = this.doubleEventDataType.readValue(topicValue).value();
        return value != null ? Double.toString(value) : null;
    }

    /**
     * Checks a partial JSON constraint against the value of a JSON or time
     * series topic.
     */
    private boolean checkPartialJSON(
            UniversalTopic topic, PartialJSONImpl constraint) {
        // Only JSON topics and time series topics are considered; other types are unsatisfied.
        TopicType topicType = topic.getTopicType();
        if (topicType != TopicType.JSON &&
            topicType != TopicType.TIME_SERIES) {
            return false;
        }

        IBytes topicValue = topic.getPreCommitBinaryValue();
        if (topicValue == null) {
            return false;
        }

        // A time series value is read as a JSON event and its value unwrapped, so a series whose
        // events are not JSON fails to decode and is caught below.
        try {

            // Translate binary to JSON.
            final JSON json =
                topicType == TopicType.JSON
                ? dataTypes.json().readValue(topicValue)
                : jsonEventDataType.readValue(topicValue).value();

            // The cast relies on the JSON data type producing JSONImpl instances.
            return
                partialJsonEvaluator.isSatisfied((JSONImpl) json, constraint);

        }
        catch (InvalidDataException e) {
            LOG.debug("PartialJSON comparison of topic {} failed", topic, e);
            return false;
        }
    }

    /**
     * compareTo ignores scale, so 2.0 and 2.00 are equal, and BigDecimal.compareTo returns only
     * -1, 0 or 1, which the == 1 and == -1 tests rely on; for example, GE with 3 and 3 gives 0 >
     * -1, which is true.
     */
    static boolean decimalCompare(BigDecimal v1, UpdateConstraint.Operator operator, BigDecimal v2) {
        switch (operator) {
        case EQ:
            return v1.compareTo(v2) == 0;
        case NE:
            return v1.compareTo(v2) != 0;
        case GE:
            return v1.compareTo(v2) > -1;
        case GT:
            return v1.compareTo(v2) == 1;
        case LE:
            return v1.compareTo(v2) < 1;
        case LT:
            return v1.compareTo(v2) == -1;
        default:
            return false;
        }
    }

}
