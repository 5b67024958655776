package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MillisXmlAdapter extends XmlAdapter<String, Long> {
  /** Number of milliseconds in a second */
  private static final long SECOND = 1000L;
  /** Number of milliseconds in a minute */
  private static final long MINUTE = 60L*SECOND;
  /** Number of milliseconds in an hour */
  private static final long HOUR = 60L*MINUTE;
  /** Number of milliseconds in a day */
  private static final long DAY = 24L*HOUR;

  @Override
  public Long unmarshal(String v) throws APIException {
    return ConfigurationUtils.millisNumberConverter(
        DataTypeConverterSingleton.get().getStringValue(v).trim());
  }

  @Override
  public String marshal(Long v) {
    // Only the largest unit that v reaches is tried. If v is not an exact multiple of it, raw
    // milliseconds are written, so 90000 gives "90000", not "90s". Values below 1000, or negative,
    // stay plain.
    if (v >= DAY) {
      if (v % DAY == 0) {
        return (v / DAY) + "d";
      }
    } else if (v >= HOUR) {
      if (v % HOUR == 0) {
        return (v / HOUR) + "h";
      }
    } else if (v >= MINUTE) {
      if (v % MINUTE == 0) {
        return (v / MINUTE) + "m";
      }
    } else if (v >= SECOND) {
      if (v % SECOND == 0) {
        return (v / SECOND) + "s";
      }
    }
    return v.toString();
  }
}
