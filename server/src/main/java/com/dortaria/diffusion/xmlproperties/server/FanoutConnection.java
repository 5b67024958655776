/*
 * Binds one fanout connection element with JAXB field access: a name attribute, then child
 * elements in the fixed propOrder sequence, then any number of link elements, each read as a
 * FanoutLink. The retry delay and the three timeouts are text in the XML and Long here, converted
 * by MillisXmlAdapter. The two buffer sizes are text converted to Integer by BytesXmlAdapter, and
 * url passes through StringXmlAdapter. The getters return the fields as bound, with no defaults or
 * checks, and the setters only replace single values. url has no setter, so it can only come from
 * the XML.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A connection to another server from which topics are copied.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"url", "principal", "password", "retryDelay", "reconnectTimeout", "maximumQueueSize", "recoveryBufferSize", "connectionTimeout", "writeTimeout", "inputBufferSize", "outputBufferSize", "links"})
public class FanoutConnection {
  @XmlAttribute(name = "name")
  protected String name;
  @XmlElement(name = "url")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String url;
  @XmlElement(name = "principal")
  protected String principal;
  @XmlElement(name = "password")
  protected String password;
  // type = String.class makes the XML side text, which MillisXmlAdapter turns into this Long; the
  // reconnect, connection and write timeouts below take the same route.
  @XmlElement(name = "retry-delay", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long retryDelay;
  @XmlElement(name = "reconnect-timeout", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long reconnectTimeout;
  // Unlike the adapted fields, these two sizes are plain XML integers. Being boxed, each stays
  // null when its element is absent.
  @XmlElement(name = "maximum-queue-size")
  protected Integer maximumQueueSize;
  @XmlElement(name = "recovery-buffer-size")
  protected Integer recoveryBufferSize;
  @XmlElement(name = "connection-timeout", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long connectionTimeout;
  @XmlElement(name = "write-timeout", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long writeTimeout;
  @XmlElement(name = "input-buffer-size", type = String.class)
  @XmlJavaTypeAdapter(BytesXmlAdapter.class)
  protected Integer inputBufferSize;
  @XmlElement(name = "output-buffer-size", type = String.class)
  @XmlJavaTypeAdapter(BytesXmlAdapter.class)
  protected Integer outputBufferSize;
  // Starts as an empty list, so a connection without link elements still gives getLinks an empty
  // list rather than null.
  @XmlElement(name = "link")
  protected List<FanoutLink> links = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getUrl() {
    return url;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String value) {
    this.principal = value;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String value) {
    this.password = value;
  }

  public Long getRetryDelay() {
    return retryDelay;
  }

  public void setRetryDelay(Long value) {
    this.retryDelay = value;
  }

  public Long getReconnectTimeout() {
    return reconnectTimeout;
  }

  public void setReconnectTimeout(Long value) {
    this.reconnectTimeout = value;
  }

  public Integer getMaximumQueueSize() {
    return maximumQueueSize;
  }

  public void setMaximumQueueSize(Integer value) {
    this.maximumQueueSize = value;
  }

  public Integer getRecoveryBufferSize() {
    return recoveryBufferSize;
  }

  public void setRecoveryBufferSize(Integer value) {
    this.recoveryBufferSize = value;
  }

  public Long getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(Long value) {
    this.connectionTimeout = value;
  }

  public Long getWriteTimeout() {
    return writeTimeout;
  }

  public void setWriteTimeout(Long value) {
    this.writeTimeout = value;
  }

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

  /**
   * @return the live list of link; never null
   */
  public List<FanoutLink> getLinks() {
    return links;
  }
}
