/*
 * Assembles the chain of nodes that an Evaluator runs, and derives from the directives which
 * source topics the view accepts and what evaluation needs. The chain is built back to front from
 * the terminator: the topic type processor, then the AS VALUE processor, then the transformations,
 * then the path mappings. Evaluation therefore runs the path mappings first, then the
 * transformations, the value mapping and finally the topic type step. While the chain is built,
 * extractRequirements accumulates flags and foreign scalar mappings are collected along with their
 * indexes. The constructor counts these indexes and build then consumes them.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

/**
 * Provides step-by-step construction of an {@link Evaluator}.
 *
 */
@NotThreadSafe
final class EvaluatorBuilder {

  private final List<PathMapping> pathMappings;
  private final List<Transformation> transformations;
  private final JSONPointer valueMappingPointer;
  private final TopicType topicType;

  private boolean requiresJSON = false;
  private boolean requiresJSONOrTimeSeriesJSON = false;
  private boolean needsIndependentValue = false;
  private boolean valueDependentPathMapping = false;

  private String pathPrefix = "";

  private List<ScalarPathMapping> foreignPathMappings;

  private final ForeignPathMappings.Factory foreignPathMappingsFactory;

  /**
   * Starts at -1, and the constructor raises it once per foreign scalar mapping so that it holds
   * the highest index; addToForeignPathMappings counts it back down.
   */
  private int foreignPathMappingIndex = -1;

  EvaluatorBuilder(List<PathMapping> pathMappings,
                   List<Transformation> transformations,
                   JSONPointer valueMappingPointer,
                   TopicType topicType) {
    this(pathMappings, transformations, valueMappingPointer, topicType, mappings -> new ForeignPathMappingsImpl(mappings));
  }

  EvaluatorBuilder(List<PathMapping> pathMappings,
                   List<Transformation> transformations,
                   JSONPointer valueMappingPointer,
                   TopicType topicType,
                   ForeignPathMappings.Factory foreignPathMappingsFactory) {

    this.pathMappings = pathMappings;
    this.transformations = transformations;
    this.valueMappingPointer = valueMappingPointer;
    this.topicType = topicType;
    this.foreignPathMappingsFactory = foreignPathMappingsFactory;

    for (final PathMapping mapping : pathMappings) {
      if (mapping instanceof ScalarPathMapping
          && ((ScalarPathMapping) mapping).getPathIndex() > -1) {
        foreignPathMappingIndex++;
      }
    }
  }

  Evaluator build() {

    ChainNode node = ChainNode.TERMINATOR;

    if (topicType != null) {
      node = new TopicTypeProcessor(node, topicType);
      needsIndependentValue = true;
    }

    if (valueMappingPointer != null) {
      node = new AsValueProcessor(node, valueMappingPointer);
      needsIndependentValue = true;
      requiresJSONOrTimeSeriesJSON = true;
    }

    // Lists are walked in reverse because each new node wraps the previous one as its next, so the
    // first directive in a list ends up nearest the head.
    for (int i = transformations.size() - 1; i > -1; i--) {
      final Transformation transformation = transformations.get(i);

      extractRequirements(transformation);

      node = createChainNode(transformation, node);
    }

    for (int i = pathMappings.size() - 1; i > -1; i--) {
      final PathMapping pathMapping = pathMappings.get(i);

      // Only a constant first mapping sets the prefix; any other leaves it empty. Example: a
      // constant "a" followed by a scalar mapping gives the prefix "a".
      if (i == 0 && pathMapping instanceof ConstantPathMapping) {
        pathPrefix = ((ConstantPathMapping) pathMapping).getConstant();
      }

      extractRequirements(pathMapping);

      node = createChainNode(pathMapping, node);
    }

    assert node != ChainNode.TERMINATOR;

    return createEvaluator(node);
  }

  Evaluator createEvaluator(final ChainNode node) {
    // The sixth argument is true when any JSON requirement was found or a target topic type other
    // than TIME_SERIES is set. Foreign mappings are null when none were collected, and the last
    // argument records whether any transformation is an insert.
    return new EvaluatorImpl(
        node,
        createAppliesToPredicate(requiresJSON, requiresJSONOrTimeSeriesJSON, topicType),
        needsIndependentValue,
        pathPrefix,
        valueMappingPointer,
        (requiresJSON || requiresJSONOrTimeSeriesJSON
            || (topicType != null && topicType != TopicType.TIME_SERIES)),
        valueDependentPathMapping,
        foreignPathMappings == null
        ? null : foreignPathMappingsFactory.create(foreignPathMappings),
        transformations.stream().anyMatch(InsertTransformation.class::isInstance));

  }

  private void extractRequirements(Directive directive) {
    needsIndependentValue |= directive.needsIndependentValue();

    // requiresJSON outranks requiresJSONOrTimeSeriesJSON. Once set, it clears the weaker flag and
    // blocks it from being set again, so at most one of the two is true when the predicate is
    // built.
    if (directive.requiresJSON()) {
      requiresJSON = true;
      requiresJSONOrTimeSeriesJSON = false;
    }
    else if (directive.requiresJSONOrTimeSeriesJSON() && !requiresJSON) {
      requiresJSONOrTimeSeriesJSON = true;
    }

    if (directive instanceof PathMapping) {
      valueDependentPathMapping |= ((PathMapping) directive).isValueDependent();
    }
  }

  private AbstractChainNode createChainNode(PathMapping pathMapping, ChainNode next) {
    if (pathMapping instanceof ConstantPathMapping) {
      return new ConstantProcessor(next, (ConstantPathMapping) pathMapping);
    }
    else if (pathMapping instanceof ExpandPathMapping) {
      return new ExpandProcessor(next, (ExpandPathMapping) pathMapping);
    }
    else if (pathMapping instanceof ScalarPathMapping) {
      final ScalarPathMapping scalarPathMapping = (ScalarPathMapping) pathMapping;

      // A negative path index marks an ordinary scalar mapping; any other index reads a foreign
      // scalar and gets a slot in the foreign mappings.
      if (scalarPathMapping.getPathIndex() < 0) {
        return new ScalarProcessor(next, scalarPathMapping);
      }
      else {
        return new ForeignScalarProcessor(next, addToForeignPathMappings(scalarPathMapping));
      }
    }
    else if (pathMapping instanceof SourcePathMapping) {
      return new SourcePathProcessor(next, (SourcePathMapping) pathMapping);
    }
    else {
      throw new IllegalStateException("Unknown Path Mapping");
    }
  }

  private int addToForeignPathMappings(ScalarPathMapping pathMapping) {
    if (foreignPathMappings == null) {
      foreignPathMappings = new ArrayList<>();
    }

    // Mappings arrive last to first, so inserting at the front keeps the list in path order and
    // makes each returned index equal to its list position. Example: foreign mappings at path
    // positions 1 and 3 give a starting index of 1. The one at 3 is added first and gets 1, then
    // the one at 1 goes to the front and gets 0.
    foreignPathMappings.add(0, pathMapping);

    final int index = foreignPathMappingIndex;
    foreignPathMappingIndex--;

    return index;
  }

  private static AbstractChainNode createChainNode(Transformation transformation, ChainNode next) {
    if (transformation instanceof InsertTransformation) {
      return new InsertProcessor(next, (InsertTransformation) transformation);
    }
    else if (transformation instanceof PatchTransformation) {
      return new PatchProcessor(next, (PatchTransformation) transformation);
    }
    else if (transformation instanceof ProcessTransformation) {
      return new ProcessProcessor(next, (ProcessTransformation) transformation);
    }
    else {
      throw new IllegalStateException("Unknown transformation");
    }
  }

  private static Predicate<TopicSpecification> createAppliesToPredicate(
      final boolean requiresJSON, final boolean requiresJSONOrTimeSeriesJSON, final TopicType targetType) {

    final Predicate<TopicSpecification> appliesTo;

    // The JSON-or-time-series requirement wins over plain JSON and over any target type. Because
    // && binds before ||, this accepts JSON topics, or time series topics whose events are JSON.
    if (requiresJSONOrTimeSeriesJSON) {
      appliesTo = specification -> {
        final TopicType topicType = specification.getType();

        return topicType == TopicType.JSON
            || topicType == TopicType.TIME_SERIES
                && "json".equals(specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE"));
      };
    }
    else if (requiresJSON) {
      appliesTo = specification -> specification.getType() == TopicType.JSON;
    }
    else if (targetType != null) {
      // Examples: a BINARY source with a JSON target fails. A JSON source with a BINARY target
      // passes only if it declares binary time series events. A time series of binary events with
      // a JSON target fails.
      appliesTo = specification -> {
        final TopicType topicType = specification.getType();

        if (topicType == TopicType.BINARY) {
          return targetType == TopicType.BINARY || targetType == TopicType.TIME_SERIES;
        }
        else if (targetType == TopicType.BINARY) {
          // Source must be a BINARY time series
          //
          return "binary".equals(specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE"));
        }
        else if (topicType == TopicType.RECORD_V2) {
          // Target is not a BINARY topic. RecordV2 cannot be targeted.
          //
          return false;
        }
        else if (topicType == TopicType.TIME_SERIES) {
          // Target is not a BINARY topic.
          // RecordV2 time series cannot be targeted.
          //
          final String eventType = specification.getProperties().get("TIME_SERIES_EVENT_VALUE_TYPE");

          if ("record_v2".equals(eventType)) {
            return false;
          }

          if ("binary".equals(eventType)) {
            // Source is a BINARY time series. Target must also be a time series.
            //
            return targetType == TopicType.TIME_SERIES;
          }
        }

        // Everything else is possible
        return true;
      };
    }
    else {
      // With no type requirement and no target type, every source is accepted.
      appliesTo = specification -> true;
    }

    return appliesTo;
  }

}
