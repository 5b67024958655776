/*
 * Binds one named thread pool definition: the name attribute, with size and queue-size child
 * elements in any order, both boxed and null when absent. Every field has a getter and a setter
 * that only read or replace it.
 */
package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named pool of threads with a queue of waiting tasks.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class ThreadPoolDefinition {
  @XmlAttribute(name = "name")
  protected String name;
  @XmlElement(name = "size")
  protected Integer size;
  @XmlElement(name = "queue-size")
  protected Integer queueSize;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public Integer getSize() {
    return size;
  }

  public void setSize(Integer value) {
    this.size = value;
  }

  public Integer getQueueSize() {
    return queueSize;
  }

  public void setQueueSize(Integer value) {
    this.queueSize = value;
  }
}
