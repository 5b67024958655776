/*
 * Binds the selector thread pools element: a default attribute naming a pool, and any number of
 * selector-thread-pool-definition elements collected in a list.
 */
package com.dortaria.diffusion.xmlproperties.server;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The selector thread pools of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class SelectorThreadPools {
  // The field is called defaultPool because default is a Java keyword; the attribute is still
  // named default, and getDefault returns it.
  @XmlAttribute(name = "default")
  protected String defaultPool;
  @XmlElement(name = "selector-thread-pool-definition")
  protected List<SelectorThreadPoolDefinition> selectorThreadPoolDefinitions = new ArrayList<>();

  public String getDefault() {
    return defaultPool;
  }

  /**
   * @return the live list of selector-thread-pool-definition; never null
   */
  public List<SelectorThreadPoolDefinition> getSelectorThreadPoolDefinitions() {
    return selectorThreadPoolDefinitions;
  }
}
