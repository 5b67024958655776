package com.dortaria.diffusion.xmlproperties.server;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The fan-out connections of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Fanout {
  @XmlElement(name = "connection")
  protected List<FanoutConnection> connections = new ArrayList<>();

  /**
   * @return the live list of connection; never null
   */
  public List<FanoutConnection> getConnections() {
    return connections;
  }
}
