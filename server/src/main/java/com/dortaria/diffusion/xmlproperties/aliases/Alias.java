/*
 * Binds one alias element of an aliases file: a source path and the destination path served in its
 * place. Each value is read through StringXmlAdapter.
 */
package com.dortaria.diffusion.xmlproperties.aliases;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A path served in place of another.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"source", "destination"})
public class Alias {
  // With FIELD access, JAXB sets these fields directly when it unmarshals; there are no setters,
  // so the getters only read what the file supplied.
  @XmlElement(name = "source")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String source;
  @XmlElement(name = "destination")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String destination;

  public String getSource() {
    return source;
  }

  public String getDestination() {
    return destination;
  }
}
