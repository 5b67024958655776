package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The proxy protocol header that a connector expects before each connection's own data.
 */
@XmlType(name = "proxy-protocol")
@XmlEnum
public enum ProxyProtocol {
  @XmlEnumValue("NONE")
  NONE("NONE"),
  @XmlEnumValue("HA_PROXY")
  HA_PROXY("HA_PROXY");

  private final String value;

  ProxyProtocol(String value) {
    this.value = value;
  }

  /**
   * @return the value written in the XML
   */
  public String value() {
    return value;
  }
}
