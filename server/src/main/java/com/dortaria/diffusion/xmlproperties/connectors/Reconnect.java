/*
 * Binds the reconnect element of a connector: a keep-alive duration read through MillisXmlAdapter
 * and two integer settings. Each field is boxed and stays null when its element is absent.
 */
package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The reconnection settings of a connector.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Reconnect {
  // The XML type is String, so the text is handed to the adapter, which produces the Long.
  @XmlElement(name = "keep-alive", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long keepAlive;
  @XmlElement(name = "max-depth")
  protected Integer maxDepth;
  @XmlElement(name = "recovery-buffer-size")
  protected Integer recoveryBufferSize;

  public Long getKeepAlive() {
    return keepAlive;
  }

  public void setKeepAlive(Long value) {
    this.keepAlive = value;
  }

  // maxDepth has a getter but no setter, unlike the other two settings.
  public Integer getMaxDepth() {
    return maxDepth;
  }

  public Integer getRecoveryBufferSize() {
    return recoveryBufferSize;
  }

  public void setRecoveryBufferSize(Integer value) {
    this.recoveryBufferSize = value;
  }
}
