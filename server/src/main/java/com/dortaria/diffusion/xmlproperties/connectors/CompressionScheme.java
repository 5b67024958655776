package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * A compression scheme that a connector offers.
 */
@XmlType(name = "compression-scheme")
@XmlEnum
public enum CompressionScheme {
  @XmlEnumValue("zlib")
  ZLIB
}
