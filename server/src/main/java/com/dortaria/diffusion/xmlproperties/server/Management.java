package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.connectors.KeyStoreDefinition;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The remote JMX management settings of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Management {
  @XmlAttribute(name = "enabled")
  protected boolean enabled;
  @XmlElement(name = "host")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String host;
  @XmlElement(name = "registry-port")
  protected Integer registryPort;
  @XmlElement(name = "connection-port")
  protected Integer connectionPort;
  @XmlElement(name = "key-store")
  protected KeyStoreDefinition keyStore;

  /**
   * @return whether remote JMX is enabled
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * @return the host to bind, or null if not given
   */
  public String getHost() {
    return host;
  }

  /**
   * @return the RMI registry port, or null if not given
   */
  public Integer getRegistryPort() {
    return registryPort;
  }

  /**
   * @return the RMI connection port, or null if not given
   */
  public Integer getConnectionPort() {
    return connectionPort;
  }

  /**
   * @return the key store that secures the connections with TLS, or null if not given
   */
  public KeyStoreDefinition getKeyStore() {
    return keyStore;
  }
}
