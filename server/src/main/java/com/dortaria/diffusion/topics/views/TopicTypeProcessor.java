package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Processor node in the chain that ensures values are of a particular topic
 * type.
 * <p>
 * This may convert the value into a compatible form.
 */
 @ThreadSafe
final class TopicTypeProcessor extends AbstractChainNode {

  /**
   * The "value" that indicates that a conversion was not possible
   */
  static final IBytes NO_CONVERSION = IBytes.toIBytes(new byte[0]);

  /**
   * Primitive convertors for various types
   */
  private final static Map<TopicType, PrimitiveConvertor> PRIMITIVE_CONVERTORS =
      new HashMap<>(3);
  static {
    // The map is filled only during class initialisation and is only read afterwards, so shared
    // reads need no locking.
    PRIMITIVE_CONVERTORS.put(TopicType.STRING, new StringConvertor());
    PRIMITIVE_CONVERTORS.put(TopicType.INT64, new Int64Convertor());
    PRIMITIVE_CONVERTORS.put(TopicType.DOUBLE, new DoubleConvertor());
  }

  /**
   * The topic type of this processor
   */
  private final TopicType theTopicType;

  /**
   * Flag that indicates if a message about a problem with time series mapping
   * has been logged for this processor
   */
  private volatile boolean thisHasLoggedTimeSeriesMappingWarning = false;

  /**
   * Constructor.
   * 
   * @param nextNode the next node in the chain
   * @param topicType the topic type
   */
  TopicTypeProcessor(ChainNode nextNode, TopicType topicType) {
    super(nextNode);
    theTopicType = topicType;
  }

  @Override
  public void add(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes newValue) {

    // The sentinel is tested by identity, so a converted value that merely happens to be empty is
    // still passed on. An unconvertible value is dropped and never reaches the next node.
    final IBytes convertedValue = convertValueToType(evaluationContext, viewContext, newValue, false);

    if (convertedValue != NO_CONVERSION) {
      evaluationContext.add(next(), viewContext, path, convertedValue);
    }
  }

  @Override
  public void update(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue,
      IBytes newValue,
      IBytes delta) {

    // The old value is converted with isOldValue true so that a JSON source is read through the
    // old cursor, not the new one.
    final IBytes convertedOldValue = convertValueToType(evaluationContext, viewContext, oldValue, true);
    final IBytes convertedNewValue = convertValueToType(evaluationContext, viewContext, newValue, false);

    // Each side is mapped on its own. Old unconvertible and new convertible becomes an add. The
    // reverse becomes a remove. If neither converts, nothing is sent.
    if (convertedOldValue == NO_CONVERSION) {
      if (convertedNewValue != NO_CONVERSION) {
        evaluationContext.add(next(), viewContext, path, convertedNewValue);
      }
    }
    else if (convertedNewValue == NO_CONVERSION) {
      evaluationContext.remove(next(), viewContext, path, convertedOldValue);
    }
    else {
      // The incoming delta describes the unconverted values, so it is not passed on and a null
      // delta is sent instead.
      evaluationContext.update(next(), viewContext, path, convertedOldValue, convertedNewValue, null);
    }
  }

  @Override
  public void remove(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      PathStack path,
      IBytes oldValue) {

    final IBytes convertedOldValue = convertValueToType(evaluationContext, viewContext, oldValue, true);

    if (convertedOldValue != NO_CONVERSION) {
      evaluationContext.remove(next(), viewContext, path, convertedOldValue);
    }
  }

  /**
   * @return the topic type for this processor
   */
  TopicType getTopicType() {
    return theTopicType;
  }

  @Override
  int nodeHashCode() {
    // Hash and equality both depend only on the topic type, so two processors for the same type
    // are equal.
    return theTopicType.hashCode();
  }

  @Override
  boolean nodeEquals(AbstractChainNode obj) {
    if (!(obj instanceof TopicTypeProcessor)) {
      return false;
    }

    final TopicTypeProcessor other = (TopicTypeProcessor)obj;
    return theTopicType.equals(other.theTopicType);
  }

  /**
   * Converts an IBytes value into the required topic type
   * 
   * @param evaluationContext the evaluation context
   * @param viewContext the view context
   * @param value the value to convert
   * @param isOldValue <code>true</code> if the value is the old value in an
   *          update call
   * @return the converted value (or the value itself if no conversion was
   *         needed) or {@link #NO_CONVERSION} if the value was not convertible.
   */
  IBytes convertValueToType(
      TopicViewEvaluationContext evaluationContext,
      TopicViewContext viewContext,
      IBytes value,
      boolean isOldValue) {

    // Dispatch order matters here. A matching type is checked first, then a time series target,
    // then a time series source, then JSON. Only the remaining sources reach the primitive
    // convertors.
    IBytes result;

    final ReferenceSource source = evaluationContext.getSource();
    final TopicType sourceType = source.getTopicType();
    if (sourceType == theTopicType) {
      // Same topic type
      result = value;
    }
    else if (theTopicType == TopicType.TIME_SERIES) {
      // The flag keeps this processor from logging the message again once it has been recorded.
      // The value itself is passed on unchanged.
      if (!thisHasLoggedTimeSeriesMappingWarning) {
        viewContext.logSingleValueToTimeSeriesMappingMessage();
        thisHasLoggedTimeSeriesMappingWarning = true;
      }
      result = value;
    }
    else if (sourceType == TopicType.TIME_SERIES) {
      result = convertFromTimeSeries(source, viewContext, value);
    }
    else if (sourceType == TopicType.JSON) {
      // Convert from JSON to primitive
      final TopicViewEvaluationContext.Cursors cursors = evaluationContext.getCursors();
      // cursors may supply a null cursor, in which case the value is passed on unconverted.
      result = convertFromJSONToPrimitive(viewContext, value, isOldValue ? cursors.getOldCursor() : cursors.getNewCursor());
    }
    else {
      // Convert from primitive to primitive
      result = PRIMITIVE_CONVERTORS.get(sourceType).convertTo(source, viewContext, value, theTopicType);
    }

    return result;
  }

  /**
   * Converts an IBytes value from a time series reference topic's value type to
   * the required topic type.
   * 
   * @param source the reference source
   * @param viewContext the view context
   * @param value the value for the topic to convert
   * @return the converted value or {@link #NO_CONVERSION} if the conversion
   *         failed
   */
  private IBytes convertFromTimeSeries(
      ReferenceSource source,
      TopicViewContext viewContext,
      IBytes value) {

    IBytes result;

    // A null value passes through as null, and no event is decoded.
    if (value == null) {
      result = value;
    }
    else {
      // Get the topic specification, its event value type and the event value
      final InternalTopicSpecification<?> sourceSpecification = source.getTopicSpecification();
      // The event value type comes from the TIME_SERIES_EVENT_VALUE_TYPE property, not from the
      // topic type, which is TIME_SERIES here.
      final TopicType sourceValueType =
          DataTypesImpl.toTopicType(sourceSpecification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE"));
      final TimeSeriesEventDataType<IBytes> sourceDataType =
          (TimeSeriesEventDataType)sourceSpecification.getDataType();
      // Only the event's value is converted. Any other event data is not carried into the result.
      final TimeSeries.Event<IBytes> event = sourceDataType.readValue(value);
      final IBytes sourceValue = event.value();

      if (sourceValueType == theTopicType) {
        // Same as this topic type
        result = sourceValue;
      }
      else if (sourceValueType == TopicType.JSON) {
        try {
          // The value is indexed here because no cursor is provided for the event value. Any
          // IOException while indexing gives NO_CONVERSION.
          final CborIndex cborIndex = CborIndex.buildIndex(sourceValue);
          final CborIndex.Cursor cursor = cborIndex.createCursor(sourceValue);
          result = convertFromJSONToPrimitive(viewContext, sourceValue, cursor);
        }
        catch (IOException e) {
          result = NO_CONVERSION;
        }
      }
      else {
        // Only STRING, INT64 and DOUBLE have convertors, so the event value type must be one of
        // them when this line is reached.
        result = PRIMITIVE_CONVERTORS.get(sourceValueType).convertTo(
            source,
            viewContext,
            sourceValue,
            theTopicType);
      }
    }

    return result;
  }

  /**
   * Converts an IBytes value from a JSON type to a primitive topic type
   * 
   * @param viewContext the view context
   * @param value the value for the JSON
   * @param cursor the cursor for the JSON
   * @return the value of the primitive type or {@link #NO_CONVERSION} if the
   *         value could not be converted
   */
  private IBytes convertFromJSONToPrimitive(
      TopicViewContext viewContext,
      IBytes value,
      CborIndex.Cursor cursor) {

    // If the value is null or there is no cursor (there should always be a root)
    if (cursor == null || TopicViewUtils.isNullJSONValue(value)) {
      // Convert to a null value and continue
      return value;
    }
    else {
      // If the value is a scalar
      if (cursor.type() == CborIndex.Cursor.NodeType.SCALAR) {
        // The scalar is encoded with the mapped (target) specification's data type, not the
        // source's.
        try {
          // Convert the scalar to a value
          final InternalTopicSpecification<?> mappedSpecification = viewContext.getMappedSpecification();
          final DataType<?> dataType = mappedSpecification.getDataType();
          return scalarToIBytes(cursor.readScalar(), dataType);
        }
        catch (InvalidCborException e) {
          // Unable to convert to a value
          return NO_CONVERSION;
        }
      }
      else {
        // Not a scalar value (could be an array or object)
        return NO_CONVERSION;
      }
    }
  }

  /**
   * Convert a scalar to an {@link IBytes}.
   * 
   * @param scalar the scalar to convert
   * @param dataType the data type to convert to bytes
   * @return the bytes for the scalar or {@link #NO_CONVERSION} if the scalar
   *         could not be converted to the data type
   */
  private IBytes scalarToIBytes(
      CborScalar scalar,
      DataType<?> dataType) {
    // Try to convert to the required format
    try {
      // The target topic type chooses the parse. Any other target type, or a
      // NumberFormatException, gives NO_CONVERSION.
      if (theTopicType == TopicType.INT64) {
        final long i = scalar.asLong();
        return (IBytes)((DataType<Long>)dataType).toBytes(i);
      }
      if (theTopicType == TopicType.DOUBLE) {
        final double d = scalar.asDouble();
        return (IBytes)((DataType<Double>)dataType).toBytes(d);
      }
      else if (theTopicType == TopicType.STRING) {
        // For a STRING target the scalar's string form is used as it stands.
        final String s = scalar.toString();
        return (IBytes)((DataType<String>)dataType).toBytes(s);
      }
    }
    catch (NumberFormatException e) {
      // Do nothing, the conversion is invalid
    }

    return NO_CONVERSION;
  }

  /**
   * Abstract implementation of a convertor for primitive topic types.
   * 
   */
  private static abstract class PrimitiveConvertor {

    /**
     * Converts the value provided from the current type to the required
     * target type.
     * 
     * @param source the reference topic source
     * @param viewContext the view context
     * @param value the value to convert
     * @param targetType the topic type to convert to
     * @return the converted value or {@link #NO_CONVERSION} if no conversion
     *         was possible
     */
    public final IBytes convertTo(
        ReferenceSource source,
        TopicViewContext viewContext,
        IBytes value,
        TopicType targetType) {

      IBytes result;

      // A JSON target or a null JSON value is returned as given, without decoding.
      if (targetType == TopicType.JSON || TopicViewUtils.isNullJSONValue(value)) {
        // Either target type is JSON or the value is null
        result = value;
      }
      else {
        final InternalTopicSpecification<?> specification = source.getTopicSpecification();
        // A time series source holds events, so the value is decoded with the event value data
        // type rather than the topic data type.
        final DataType<?> dataType =
            source.getTopicType() == TopicType.TIME_SERIES ? specification.getTimeSeriesValueDataType() : specification.getDataType();
        result = convertToPrimitive(dataType, viewContext, value, targetType);
      }

      return result;
    }

    /**
     * @param dataType the data type from the source topic
     * @param viewContext the view context
     * @param value the value of the source topic
     * @param targetType the target topic type to convert to
     * @return the value in the converted type, or {@link #NO_CONVERSION} if the
     *         conversion was not possible
     */
    abstract IBytes convertToPrimitive(
        DataType<?> dataType,
        TopicViewContext viewContext,
        IBytes value,
        TopicType targetType);

  }

  /**
   * Convertor for string topics
   * 
   */
  private static final class StringConvertor extends PrimitiveConvertor {

    /**
     * Constructor.
     */
    private StringConvertor() {
      // Empty
    }

    @Override
    IBytes convertToPrimitive(
        DataType<?> dataType,
        TopicViewContext viewContext,
        IBytes value,
        TopicType targetType) {
      // Get the string value
      final String stringValue = (String)dataType.readValue(value.toByteArrayInternal());

      // Try scalar conversion
      return stringToValue(stringValue, viewContext, targetType);
    }

    /**
     * Convert a string to a value bytes.
     * 
     * @param stringValue the string value
     * @param viewContext the view context
     * @param targetType the topic type to convert to
     * @return the converted value or {@link #NO_CONVERSION} if no conversion
     *         was possible
     */
    private static IBytes stringToValue(String stringValue, TopicViewContext viewContext, TopicType targetType) {
      // Try to convert to the required format
      try {
        if (targetType == TopicType.INT64) {
          // The whole string must be an integer. For example, "42" gives 42, while "12.5" or " 42"
          // throws and gives NO_CONVERSION.
          final long i = Long.parseLong(stringValue);
          final DataType<Long> dataType = (DataType<Long>)viewContext.getMappedSpecification().getDataType();
          return (IBytes)dataType.toBytes(i);
        }
        else if (targetType == TopicType.DOUBLE) {
          // Double.parseDouble accepts forms such as "1e3", which gives 1000.0.
          final double d = Double.parseDouble(stringValue);
          final DataType<Double> dataType = (DataType<Double>)viewContext.getMappedSpecification().getDataType();
          return (IBytes)dataType.toBytes(d);
        }
        else if (targetType == TopicType.STRING) {
          final DataType<String> dataType = (DataType<String>)viewContext.getMappedSpecification().getDataType();
          return (IBytes)dataType.toBytes(stringValue);
        }
      }
      catch (NumberFormatException e) {
        // Do nothing, the conversion is invalid
      }

      return NO_CONVERSION;
    }

  }

  /**
   * Convertor for int64 topics
   * 
   */
  private static final class Int64Convertor extends PrimitiveConvertor {

    /**
     * Constructor.
     */
    private Int64Convertor() {
      // Empty
    }

    @Override
    IBytes convertToPrimitive(
        DataType<?> dataType,
        TopicViewContext viewContext,
        IBytes value,
        TopicType targetType) {

      IBytes result;

      // Any target other than STRING is handled as DOUBLE.
      final Long longValue = (Long)dataType.readValue(value.toByteArrayInternal());
      if (targetType == TopicType.STRING) {
        // Convert to a string
        final String stringValue = Long.toString(longValue.longValue());
        final DataType<String> stringDataType = (DataType<String>)viewContext.getMappedSpecification().getDataType();
        result = (IBytes)stringDataType.toBytes(stringValue);
      }
      else {
        // targetType == TopicType.DOUBLE
        // Convert to a double
        final double doubleValue = longValue.doubleValue();
        // A long beyond 2^53 may lose precision. For example, 9007199254740993 becomes
        // 9007199254740992.0.
        final DataType<Double> doubleDataType = (DataType<Double>)viewContext.getMappedSpecification().getDataType();
        result = (IBytes)doubleDataType.toBytes(doubleValue);
      }

      return result;
    }

  }

  /**
   * Convertor for double topics
   * 
   */
  private static final class DoubleConvertor extends PrimitiveConvertor {

    /**
     * Constructor.
     */
    private DoubleConvertor() {
      // Empty
    }

    @Override
    IBytes convertToPrimitive(
        DataType<?> dataType,
        TopicViewContext viewContext,
        IBytes value,
        TopicType targetType) {

      IBytes result;

      // Any target other than STRING is handled as INT64.
      final Double doubleValue = (Double)dataType.readValue(value.toByteArrayInternal());
      if (targetType == TopicType.STRING) {
        // Convert to a string
        final String stringValue = Double.toString(doubleValue.doubleValue());
        // The result is Double.toString's form. For example, 1.0 gives "1.0" and 1e7 gives
        // "1.0E7".
        final DataType<String> stringDataType = (DataType<String>)viewContext.getMappedSpecification().getDataType();
        result = (IBytes)stringDataType.toBytes(stringValue);
      }
      else {
        // targetType == TopicType.INT64
        // Convert to a long
        final long longValue = Math.round(doubleValue.doubleValue());
        // Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2, and NaN gives 0. Values outside
        // the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
        final DataType<Long> longDataType = (DataType<Long>)viewContext.getMappedSpecification().getDataType();
        result = (IBytes)longDataType.toBytes(longValue);
      }

      return result;
    }

  }

}
