/*
 * Holds two durations, the connection timeout and the write timeout, each read as text through
 * MillisXmlAdapter into a Long that is null when its element is absent.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The connection timeouts of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class ConnectionTimeouts {
  // String is the type JAXB reads from the XML and the adapter turns it into the Long field, so
  // changing the field type also needs a matching adapter.
  @XmlElement(name = "connection-timeout", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long connectionTimeout;
  @XmlElement(name = "write-timeout", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long writeTimeout;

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
}
