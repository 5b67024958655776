/*
 * Binds the Geo IP element: an enabled attribute and a file-name element read through
 * StringXmlAdapter, each with a plain getter and setter.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The Geo IP settings of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class GeoIp {
  // A primitive boolean, so an element without the enabled attribute reads as false rather than
  // null.
  @XmlAttribute(name = "enabled")
  protected boolean enabled;
  @XmlElement(name = "file-name")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String fileName;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean value) {
    this.enabled = value;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String value) {
    this.fileName = value;
  }
}
