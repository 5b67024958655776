package com.dortaria.diffusion.xmlproperties.env;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The root of Env.xml: variables that the values of the other configuration files can refer to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "env")
public class Env {
  @XmlElement(name = "property")
  protected List<Env.Property> properties = new ArrayList<>();

  /**
   * @return the live list of property; never null
   */
  public List<Env.Property> getProperties() {
    return properties;
  }

  /**
   * A variable that configuration values can refer to as ${name}.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {})
  public static class Property {
    @XmlAttribute(name = "name")
    protected String name;
    @XmlValue
    protected String value;

    public String getName() {
      return name;
    }

    public void setName(String value) {
      this.name = value;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }
}
