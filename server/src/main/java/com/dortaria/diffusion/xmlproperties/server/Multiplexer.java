/*
 * Binds the multiplexer element. size and the maximum event queue size are plain integers, while
 * the latency warning and the monitor period are text in the XML, held as Long through
 * MillisXmlAdapter. Every field is boxed and stays null when its element is absent.
 * maxEventQueueSize is the only field without a setter.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The multiplexer settings of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Multiplexer {
  @XmlElement(name = "size")
  protected Integer size;
  // The declared String type is the XML side of MillisXmlAdapter; monitor-period below is bound
  // the same way.
  @XmlElement(name = "latency-warning", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long latencyWarning;
  @XmlElement(name = "monitor-period", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long monitorPeriod;
  @XmlElement(name = "max-event-queue-size")
  protected Integer maxEventQueueSize;

  public Integer getSize() {
    return size;
  }

  public void setSize(Integer value) {
    this.size = value;
  }

  public Long getLatencyWarning() {
    return latencyWarning;
  }

  public void setLatencyWarning(Long value) {
    this.latencyWarning = value;
  }

  public Long getMonitorPeriod() {
    return monitorPeriod;
  }

  public void setMonitorPeriod(Long value) {
    this.monitorPeriod = value;
  }

  public Integer getMaxEventQueueSize() {
    return maxEventQueueSize;
  }
}
