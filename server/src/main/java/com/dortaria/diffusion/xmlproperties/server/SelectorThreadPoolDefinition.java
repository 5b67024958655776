/*
 * Binds one selector thread pool definition from two attributes, a name and a size, each with a
 * plain getter and setter.
 */
package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A named pool of selector threads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class SelectorThreadPoolDefinition {
  @XmlAttribute(name = "name")
  protected String name;
  // Starts at 1, which stays when the size attribute is absent; nothing here rejects a zero or
  // negative size.
  @XmlAttribute(name = "size")
  protected int size = 1;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int value) {
    this.size = value;
  }
}
