/*
 * Binds one named queue definition: depth and byte limits, a conflation flag and two optional
 * thresholds, each a child element that may come in any order.
 */
package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named definition of a session's outbound message queue.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class QueueDefinition {
  @XmlAttribute(name = "name")
  protected String name;
  // These initial values stay when the element is absent, since JAXB assigns only the fields whose
  // elements appear: a depth of 1000 and a byte limit of Long.MAX_VALUE.
  @XmlElement(name = "max-depth")
  protected int maxDepth = 1000;
  @XmlElement(name = "max-bytes")
  protected long maxBytes = Long.MAX_VALUE;
  @XmlElement(name = "conflates")
  protected boolean conflates;
  // The thresholds are boxed, so they stay null when not given, unlike the primitive fields above;
  // nothing in this class relates them to each other or to maxDepth.
  @XmlElement(name = "lower-threshold")
  protected Integer lowerThreshold;
  @XmlElement(name = "upper-threshold")
  protected Integer upperThreshold;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public int getMaxDepth() {
    return maxDepth;
  }

  public long getMaxBytes() {
    return maxBytes;
  }

  public boolean isConflates() {
    return conflates;
  }

  public void setConflates(boolean value) {
    this.conflates = value;
  }

  public Integer getLowerThreshold() {
    return lowerThreshold;
  }

  public void setLowerThreshold(Integer value) {
    this.lowerThreshold = value;
  }

  public Integer getUpperThreshold() {
    return upperThreshold;
  }

  public void setUpperThreshold(Integer value) {
    this.upperThreshold = value;
  }
}
