/*
 * Binds one link element of a fanout connection: a name attribute and a selector element read
 * through StringXmlAdapter. name has a setter but selector has none, so the selector can only be
 * set from the XML.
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
 * A link that copies the topics matching a selector.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class FanoutLink {
  @XmlAttribute(name = "name")
  protected String name;
  @XmlElement(name = "selector")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String selector;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getSelector() {
    return selector;
  }
}
