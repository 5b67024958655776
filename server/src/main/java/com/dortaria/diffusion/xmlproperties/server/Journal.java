package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The action journal settings of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Journal {
  @XmlAttribute(name = "enabled")
  protected boolean enabled;
  @XmlElement(name = "session-property")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected List<String> sessionProperties = new ArrayList<>();

  /**
   * @return whether the journal is enabled
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * @return the live list of session properties that journal entries record; never null
   */
  public List<String> getSessionProperties() {
    return sessionProperties;
  }
}
