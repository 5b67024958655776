package com.dortaria.diffusion.xmlproperties.connectors;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of Connectors.xml: the connectors on which the server accepts connections.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "connectors")
public class Connectors {
  @XmlElement(name = "connector")
  protected List<ConnectorDefinition> connectors = new ArrayList<>();

  /**
   * @return the live list of connector; never null
   */
  public List<ConnectorDefinition> getConnectors() {
    return connectors;
  }
}
