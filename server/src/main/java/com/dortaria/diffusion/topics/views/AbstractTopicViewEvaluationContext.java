/*
 * Base evaluation context that holds a reference source and an optional pair of old and new
 * cursors into the source value. Update forwards to the next chain node, while add and remove do
 * nothing here. The with methods build a sibling context through newInstance that keeps the same
 * source. Foreign scalars and a lazily created insertion cache are kept per instance under this
 * object's monitor, and the scalars must be set before they are read.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Partial implementation of {@linkplain TopicViewEvaluationContextAdd} and
 * {@linkplain TopicViewEvaluationContextUpdate}.
 *
 */
@ThreadSafe
abstract class AbstractTopicViewEvaluationContext implements TopicViewEvaluationContext {

  private final ReferenceSource theSource;
  private final Cursors theCursors;

  /**
   * Created lazily by getInsertionCache under this object's lock; each instance made through
   * newInstance starts without one.
   */
  private InsertionCache theInsertionCache = null;

  @GuardedBy("this")
  private CborScalar[] theForeignScalars = null;

  AbstractTopicViewEvaluationContext(ReferenceSource source, Cursors cursors) {
    theSource = source;
    theCursors = cursors;
  }

  @Override
  public final ReferenceSource getSource() {
    return theSource;
  }

  @Override
  public final Cursors getCursors() {
    return theCursors;
  }

  @Override
  public void update(ChainNode nextNode, TopicViewContext viewContext, PathStack path, IBytes oldValue,
      IBytes newValue, IBytes delta) {

    // Forwards to the next node unless the chain has ended, passing null in place of the delta.
    if (nextNode != ChainNode.TERMINATOR) {
      nextNode.update(this, viewContext, path, oldValue, newValue, null);
    }
  }

  @Override
  public void add(ChainNode nextNode, TopicViewContext viewContext, PathStack path, IBytes newValue) {
    // Do nothing
  }

  @Override
  public void remove(ChainNode nextNode, TopicViewContext viewContext, PathStack path, IBytes oldValue) {
    // Do nothing
  }

  @Override
  public final TopicViewEvaluationContext withNewValue(IBytes newValue) throws IOException {

    // Null cursors mean the value is not indexed, so the context is returned unchanged. Otherwise
    // the new value is indexed and paired with the existing old cursor.
    if (theCursors != null) {
      return newInstance(
          theSource,
          new TopicViewEvaluationContextFactoryImpl.CursorsImpl(
              theCursors.getOldCursor(), CborIndex.buildIndex(newValue).createCursor(newValue))
      );
    }
    else {
      return this;
    }
  }

  @Override
  public final TopicViewEvaluationContext withNewCursor(CborIndex.Cursor newCursor) {

    if (theCursors != null) {
      return newInstance(theSource,
          new TopicViewEvaluationContextFactoryImpl.CursorsImpl(theCursors.getOldCursor(), newCursor));
    }
    else {
      return this;
    }
  }

  @Override
  public final TopicViewEvaluationContext withNewCursors(CborIndex.Cursor oldCursor, CborIndex.Cursor newCursor) {
    return theCursors != null
        ? newInstance(theSource, new TopicViewEvaluationContextFactoryImpl.CursorsImpl(oldCursor, newCursor))
        : this;
  }

  @Override
  public final CborScalar readNewScalarValue(IBytes value, JSONPointer pointer, TopicViewContext viewContext) {
    // Without cursors, the scalar is read straight from the raw time series value. With cursors, a
    // JSON null value yields null and any other value is read at the pointer through the new
    // cursor.
    if (theCursors == null) {
      return viewContext.readTimeSeriesScalar(value, pointer);
    }
    else {
      if (TopicViewUtils.isNullJSONValue(value)) {
        return null;
      }
      else {
        return viewContext.readJSONScalar(theCursors.getNewCursor(), pointer);
      }
    }
  }

  @Override
  public final synchronized void setForeignScalars(CborScalar[] scalars) {
    theForeignScalars = scalars;
  }

  @Override
  public final synchronized CborScalar getForeignScalar(int index) {
    // Requires setForeignScalars to have been called first with an array longer than index;
    // otherwise this throws.
    return theForeignScalars[index];
  }

  @Override
  public final IBytes getInsertionValueFromSource(JSONPointer pointer) {
    return getInsertionCache().getInsertionValueFromSource(theSource, pointer);
  }

  @Override
  public final IBytes getInsertionValue(String insertionPath, JSONPointer pointer, TopicViewContext viewContext) {
    return getInsertionCache().getInsertionValue(insertionPath, pointer, viewContext);
  }

  private synchronized InsertionCache getInsertionCache() {
    if (theInsertionCache == null) {
      theInsertionCache = new InsertionCache();
    }
    return theInsertionCache;
  }

  protected abstract TopicViewEvaluationContext newInstance(ReferenceSource source, Cursors cursors);

}
