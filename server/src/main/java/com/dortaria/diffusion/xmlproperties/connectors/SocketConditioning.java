/*
 * Binds the socket-conditioning element of a connector: two buffer sizes and three boolean socket
 * options. Each field is boxed and stays null when its element is absent, so the element can set
 * some options and leave the rest to the caller's defaults.
 */
package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The socket options of a connector.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class SocketConditioning {
  // Read through BytesXmlAdapter, so 64k becomes 65536; a value that overflows an int, such as 2g
  // (2147483648), throws APIException, and marshalling 65536 gives back 64k.
  @XmlElement(name = "input-buffer-size", type = String.class)
  @XmlJavaTypeAdapter(BytesXmlAdapter.class)
  protected Integer inputBufferSize;
  @XmlElement(name = "output-buffer-size", type = String.class)
  @XmlJavaTypeAdapter(BytesXmlAdapter.class)
  protected Integer outputBufferSize;
  // Boolean, not boolean, so an absent element is null rather than false.
  @XmlElement(name = "keep-alive")
  protected Boolean keepAlive;
  @XmlElement(name = "no-delay")
  protected Boolean noDelay;
  @XmlElement(name = "reuse-address")
  protected Boolean reuseAddress;

  public Integer getInputBufferSize() {
    return inputBufferSize;
  }

  public void setInputBufferSize(Integer value) {
    this.inputBufferSize = value;
  }

  public Integer getOutputBufferSize() {
    return outputBufferSize;
  }

  public void setOutputBufferSize(Integer value) {
    this.outputBufferSize = value;
  }

  public Boolean isKeepAlive() {
    return keepAlive;
  }

  public void setKeepAlive(Boolean value) {
    this.keepAlive = value;
  }

  public Boolean isNoDelay() {
    return noDelay;
  }

  public void setNoDelay(Boolean value) {
    this.noDelay = value;
  }

  public Boolean isReuseAddress() {
    return reuseAddress;
  }

  public void setReuseAddress(Boolean value) {
    this.reuseAddress = value;
  }
}
