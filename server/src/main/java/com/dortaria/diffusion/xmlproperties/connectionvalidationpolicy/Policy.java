/*
 * Binds one policy element of a connection validation policy file: the name and type attributes,
 * the locale children and an optional addresses child. JAXB fills the fields directly through
 * field access, not through the setters.
 */
package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A connection validation policy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"locales", "addresses"})
public class Policy {
  @XmlAttribute(name = "name")
  protected String name;
  @XmlAttribute(name = "type")
  protected String type;
  // Starts empty rather than null, so a policy with no locale elements gives an empty list, and
  // each locale element is appended in document order.
  @XmlElement(name = "locale")
  protected List<Locale> locales = new ArrayList<>();
  @XmlElement(name = "addresses")
  protected Addresses addresses;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getType() {
    return type;
  }

  public void setType(String value) {
    this.type = value;
  }

  /**
   * @return the live list of locale; never null
   */
  public List<Locale> getLocales() {
    return locales;
  }

  public Addresses getAddresses() {
    return addresses;
  }
}
