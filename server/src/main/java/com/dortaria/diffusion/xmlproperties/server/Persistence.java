/*
 * Binds the persistence element, whose only setting is the enabled attribute; as a primitive
 * boolean it reads false when the attribute is absent.
 */
package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The persistence settings of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Persistence {
  @XmlAttribute(name = "enabled")
  protected boolean enabled;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    this.enabled = value;
  }
}
