package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An authentication handler that a control session registers under a name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class ControlAuthenticationHandler {
  @XmlAttribute(name = "handler-name")
  protected String handlerName;

  public String getHandlerName() {
    return handlerName;
  }
}
