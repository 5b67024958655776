package com.dortaria.diffusion.xmlproperties.connectors;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocols a connector accepts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Protocols {
  @XmlElement(name = "protocol")
  protected List<Protocol> protocols = new ArrayList<>();

  /**
   * @return the live list of protocol; never null
   */
  public List<Protocol> getProtocols() {
    return protocols;
  }
}
