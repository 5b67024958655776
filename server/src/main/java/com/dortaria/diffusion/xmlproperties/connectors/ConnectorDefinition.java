/*
 * Binds one connector element of Connectors.xml through field access, so JAXB sets the fields
 * without calling the setters. Every setting is a boxed type or a nested object, so an element
 * left out stays null and the code using the definition has to choose a default. Text settings
 * pass through StringXmlAdapter, which replaces variable references and trims white space, and
 * duration settings are read as strings through MillisXmlAdapter.
 */
package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A connector of Connectors.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class ConnectorDefinition {
  // The name comes from an attribute rather than a child element and is kept exactly as written,
  // with no variable replacement.
  @XmlAttribute(name = "name")
  protected String name;
  @XmlElement(name = "required")
  protected Boolean required;
  // Unmarshalling this value calls DataTypeConverterSingleton.get(), so a converter must be set
  // before parsing or it throws IllegalStateException, and a reference to an undefined variable
  // throws APIException.
  @XmlElement(name = "host")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String host;
  @XmlElement(name = "port")
  protected Integer port;
  @XmlElement(name = "backlog")
  protected Integer backlog;
  @XmlElement(name = "proxy-protocol")
  protected ProxyProtocol proxyProtocol;
  // Declared as String for the XML so that the adapter, not JAXB, converts the text to the Long
  // held here.
  @XmlElement(name = "connection-timeout", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long connectionTimeout;
  @XmlElement(name = "queue-definition")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String queueDefinition;
  @XmlElement(name = "system-ping-frequency", type = String.class)
  @XmlJavaTypeAdapter(MillisXmlAdapter.class)
  protected Long systemPingFrequency;
  @XmlElement(name = "thread-pool-definition")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String threadPoolDefinition;
  @XmlElement(name = "selector-thread-pool-definition")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String selectorThreadPoolDefinition;
  @XmlElement(name = "validation-policy-file")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String validationPolicyFile;
  @XmlElement(name = "web-server")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String webServer;
  // Read as a plain number with no adapter, so neither variable references nor size suffixes such
  // as k are read here, unlike the buffer sizes in SocketConditioning.
  @XmlElement(name = "max-queued-bytes")
  protected Long maxQueuedBytes;
  // Nested settings objects are null when their element is absent; maxQueuedBytes, keyStore,
  // reconnect and socketConditioning have getters but no setters in this class.
  @XmlElement(name = "key-store")
  protected KeyStoreDefinition keyStore;
  @XmlElement(name = "reconnect")
  protected Reconnect reconnect;
  @XmlElement(name = "socket-conditioning")
  protected SocketConditioning socketConditioning;
  @XmlElement(name = "compression-schemes")
  protected CompressionSchemes compressionSchemes;
  @XmlElement(name = "start-conditions")
  protected StartConditionList startConditions;
  // Null when the protocols element is absent, which differs from a present but empty element,
  // which gives a Protocols with an empty list.
  @XmlElement(name = "protocols")
  protected Protocols protocols;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }

  // Returns Boolean, not boolean, so callers must allow for null when the required element is
  // absent.
  public Boolean isRequired() {
    return required;
  }

  public void setRequired(Boolean value) {
    this.required = value;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String value) {
    this.host = value;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer value) {
    this.port = value;
  }

  public Integer getBacklog() {
    return backlog;
  }

  public void setBacklog(Integer value) {
    this.backlog = value;
  }

  public ProxyProtocol getProxyProtocol() {
    return proxyProtocol;
  }

  public void setProxyProtocol(ProxyProtocol value) {
    this.proxyProtocol = value;
  }

  public Long getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(Long value) {
    this.connectionTimeout = value;
  }

  public String getQueueDefinition() {
    return queueDefinition;
  }

  public void setQueueDefinition(String value) {
    this.queueDefinition = value;
  }

  public Long getSystemPingFrequency() {
    return systemPingFrequency;
  }

  public void setSystemPingFrequency(Long value) {
    this.systemPingFrequency = value;
  }

  public String getThreadPoolDefinition() {
    return threadPoolDefinition;
  }

  public void setThreadPoolDefinition(String value) {
    this.threadPoolDefinition = value;
  }

  public String getSelectorThreadPoolDefinition() {
    return selectorThreadPoolDefinition;
  }

  public void setSelectorThreadPoolDefinition(String value) {
    this.selectorThreadPoolDefinition = value;
  }

  public String getValidationPolicyFile() {
    return validationPolicyFile;
  }

  public void setValidationPolicyFile(String value) {
    this.validationPolicyFile = value;
  }

  public String getWebServer() {
    return webServer;
  }

  public void setWebServer(String value) {
    this.webServer = value;
  }

  public Long getMaxQueuedBytes() {
    return maxQueuedBytes;
  }

  public KeyStoreDefinition getKeyStore() {
    return keyStore;
  }

  public Reconnect getReconnect() {
    return reconnect;
  }

  public SocketConditioning getSocketConditioning() {
    return socketConditioning;
  }

  public CompressionSchemes getCompressionSchemes() {
    return compressionSchemes;
  }

  public void setCompressionSchemes(CompressionSchemes value) {
    this.compressionSchemes = value;
  }

  public StartConditionList getStartConditions() {
    return startConditions;
  }

  public void setStartConditions(StartConditionList value) {
    this.startConditions = value;
  }

  public Protocols getProtocols() {
    return protocols;
  }

  public void setProtocols(Protocols value) {
    this.protocols = value;
  }
}
