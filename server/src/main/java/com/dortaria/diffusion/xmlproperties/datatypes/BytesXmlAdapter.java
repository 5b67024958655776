package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Reads a size in bytes: a whole number, optionally followed by {@code k}, {@code m} or
 * {@code g} for kibibytes, mebibytes or gibibytes, in either case.
 */
public class BytesXmlAdapter extends XmlAdapter<String, Integer> {
  /** Number of bytes in a kibibyte */
  private static final long KB = 1024L;
  /** Number of bytes in a mebibyte */
  private static final long MB = 1024L * KB;
  /** Number of bytes in a gibibyte */
  private static final long GB = 1024L * MB;

  @Override
  public Integer unmarshal(String v) throws APIException {
    final String value = DataTypeConverterSingleton.get().getStringValue(v).trim().toLowerCase(Locale.ROOT);
    long unit = 1L;
    String digits = value;
    if (value.endsWith("k")) {
      unit = KB;
    } else if (value.endsWith("m")) {
      unit = MB;
    } else if (value.endsWith("g")) {
      unit = GB;
    }
    if (unit != 1L) {
      digits = value.substring(0, value.length() - 1).trim();
    }
    try {
      return Math.toIntExact(Math.multiplyExact(Long.parseLong(digits), unit));
    } catch (NumberFormatException | ArithmeticException e) {
      throw new APIException("Invalid size in bytes '" + v + "'");
    }
  }

  @Override
  public String marshal(Integer v) {
    // The largest unit that divides the value exactly is used, so 1048576 gives "1m".
    if (v != 0 && v % GB == 0) {
      return (v / GB) + "g";
    } else if (v != 0 && v % MB == 0) {
      return (v / MB) + "m";
    } else if (v != 0 && v % KB == 0) {
      return (v / KB) + "k";
    }
    return v.toString();
  }
}
