package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;

/**
 * A derived time series reference topic.
 *
 */
public interface DerivedTimeSeriesReferenceTopic extends
    DerivedReferenceTopic<TimeSeries.Event<IBytes>>, TimeSeriesQueryable, TimeSeriesSource {

  /**
   * Initialises the topic from the value provided.
   *
   * @param user
   *          the user
   * @param value
   *          the initial value
   */
  void initialiseFromValue(final String user, final IBytes value);

}
