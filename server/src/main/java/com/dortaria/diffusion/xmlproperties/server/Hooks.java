/*
 * Binds the hooks element, which holds the startup-hook and shutdown-hook texts, both read through
 * StringXmlAdapter. Because propOrder is empty, the two elements may come in either order, and
 * each field stays null when its element is absent.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The start-up and shutdown hooks of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Hooks {
  @XmlElement(name = "startup-hook")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String startupHook;
  @XmlElement(name = "shutdown-hook")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String shutdownHook;

  public String getStartupHook() {
    return startupHook;
  }

  public void setStartupHook(String value) {
    this.startupHook = value;
  }

  public String getShutdownHook() {
    return shutdownHook;
  }

  public void setShutdownHook(String value) {
    this.shutdownHook = value;
  }
}
