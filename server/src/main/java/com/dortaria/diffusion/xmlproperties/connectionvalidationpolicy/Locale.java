/*
 * Binds a locale element of a validation policy, reading its country and language attributes as
 * written, with no adapter or default, so either is null when its attribute is absent.
 */
package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A locale that a policy matches.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Locale {
  @XmlAttribute(name = "country")
  protected String country;
  @XmlAttribute(name = "language")
  protected String language;

  public String getCountry() {
    return country;
  }

  public String getLanguage() {
    return language;
  }
}
