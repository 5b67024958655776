/*
 * Holds the JSON pointer to the node to expand and an optional pointer, possibly null, that names
 * each child; ExpandProcessor copies both in its constructor. It always reports itself value
 * dependent, needing an independent value and requiring JSON, and two mappings are equal when both
 * pointers match.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Path mapping that expands the input path by attempting to locate nodes from a JSON Pointer.
 */
@Immutable
final class ExpandPathMapping extends PathMapping {
  private final JSONPointer thePointer;
  private final JSONPointer thePathPointer;

  ExpandPathMapping(JSONPointer pointer, JSONPointer pathPointer) {
    thePointer = pointer;
    thePathPointer = pathPointer;
  }

  @Override
  public boolean isValueDependent() {
    return true;
  }

  @Override
  public boolean needsIndependentValue() {
    return true;
  }

  @Override
  public boolean requiresJSON() {
    return true;
  }

  /* package */ JSONPointer getPointer() {
    return thePointer;
  }

  /* package */ JSONPointer getPathPointer() {
    return thePathPointer;
  }

  @Override
  public int hashCode() {
    return Objects.hash(thePointer, thePathPointer);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ExpandPathMapping)) {
      return false;
    }
    final ExpandPathMapping other = (ExpandPathMapping) obj;
    // thePointer must be non-null here, while the path pointer goes through Objects.equals because
    // it may be null.
    return thePointer.equals(other.thePointer)
        && Objects.equals(thePathPointer, other.thePathPointer);
  }
}
