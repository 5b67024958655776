package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An authentication handler implemented by a class loaded into the server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class ServerAuthenticationHandler {
  @XmlAttribute(name = "class")
  protected String clazz;

  public String getClazz() {
    return clazz;
  }
}
