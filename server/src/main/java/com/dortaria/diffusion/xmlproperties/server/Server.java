package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * FIELD access makes JAXB read and write the fields directly, so it does not use the getters and
 * setters below. An empty propOrder lets the child elements appear in any order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server", propOrder = {})
@XmlRootElement(name = "server")
public class Server {
  // The adapter handles the element text before it reaches this field. The token schema type only
  // shapes a generated schema and does not change what is stored.
  @XmlElement(name = "server-name")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  @XmlSchemaType(name = "token")
  protected String serverName;
  @XmlElement(name = "persistence-directory")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  @XmlSchemaType(name = "token")
  protected String persistenceDirectory;
  // The element is read as text, and BytesXmlAdapter turns it into the Integer, hence type =
  // String.class. Marking it required only shapes a generated schema. Without schema validation, a
  // missing element leaves the field null, so callers unboxing getMaxMessageSize must allow for
  // that.
  @XmlElement(name = "max-message-size", required = true, type = String.class)
  @XmlJavaTypeAdapter(BytesXmlAdapter.class)
  @XmlSchemaType(name = "token")
  protected Integer maxMessageSize;
  // Without @XmlElement the element name is the field name. Renaming multiplexer, security, hooks,
  // fanout or persistence therefore changes the XML element it binds to.
  protected Multiplexer multiplexer;
  protected Security security;
  // Here, as on thread-pools, required is not checked by unmarshalling alone. An absent element
  // leaves the field null.
  @XmlElement(name = "client-queues", required = true)
  protected ClientQueues clientQueues;
  // Optional sections such as connection-timeouts stay null when the element is absent, and the
  // getters return that null rather than an empty object.
  @XmlElement(name = "connection-timeouts")
  protected ConnectionTimeouts connectionTimeouts;
  @XmlElement(name = "thread-pools", required = true)
  protected ThreadPools threadPools;
  @XmlElement(name = "selector-thread-pools")
  protected SelectorThreadPools selectorThreadPools;
  @XmlElement(name = "geo-ip")
  protected GeoIp geoIp;
  @XmlElement(name = "usr-lib")
  protected UsrLib usrLib;
  protected Hooks hooks;
  protected Fanout fanout;
  protected Persistence persistence;
  protected Journal journal;
  protected Management management;
  @XmlElement(name = "default-log-directory")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  @XmlSchemaType(name = "token")
  protected String defaultLogDirectory;
  @XmlElement(name = "console-monitored-log")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  @XmlSchemaType(name = "token")
  protected String consoleMonitoredLog;

  /**
   * @return the serverName
   */
  public String getServerName() {
    return serverName;
  }

  /**
   * @param value the serverName to set
   */
  public void setServerName(String value) {
    this.serverName = value;
  }

  /**
   * @return the persistenceDirectory
   */
  public String getPersistenceDirectory() {
    return persistenceDirectory;
  }

  /**
   * @param value the persistenceDirectory to set
   */
  public void setPersistenceDirectory(String value) {
    this.persistenceDirectory = value;
  }

  /**
   * @return the maxMessageSize
   */
  public Integer getMaxMessageSize() {
    return maxMessageSize;
  }

  /**
   * @param value the maxMessageSize to set
   */
  public void setMaxMessageSize(Integer value) {
    this.maxMessageSize = value;
  }

  /**
   * @return the multiplexer
   */
  public Multiplexer getMultiplexer() {
    return multiplexer;
  }

  /**
   * @param value the multiplexer to set
   */
  public void setMultiplexer(Multiplexer value) {
    this.multiplexer = value;
  }

  /**
   * @return the security
   */
  public Security getSecurity() {
    return security;
  }

  /**
   * @param value the security to set
   */
  public void setSecurity(Security value) {
    this.security = value;
  }

  /**
   * @return the clientQueues
   */
  public ClientQueues getClientQueues() {
    return clientQueues;
  }

  /**
   * @param value the clientQueues to set
   */
  public void setClientQueues(ClientQueues value) {
    this.clientQueues = value;
  }

  /**
   * @return the connectionTimeouts
   */
  public ConnectionTimeouts getConnectionTimeouts() {
    return connectionTimeouts;
  }

  /**
   * @param value the connectionTimeouts to set
   */
  public void setConnectionTimeouts(ConnectionTimeouts value) {
    this.connectionTimeouts = value;
  }

  /**
   * @return the threadPools
   */
  public ThreadPools getThreadPools() {
    return threadPools;
  }

  /**
   * @param value the threadPools to set
   */
  public void setThreadPools(ThreadPools value) {
    this.threadPools = value;
  }

  /**
   * @return the selectorThreadPools
   */
  public SelectorThreadPools getSelectorThreadPools() {
    return selectorThreadPools;
  }

  /**
   * @param value the selectorThreadPools to set
   */
  public void setSelectorThreadPools(SelectorThreadPools value) {
    this.selectorThreadPools = value;
  }

  /**
   * @return the geoIp
   */
  public GeoIp getGeoIp() {
    return geoIp;
  }

  /**
   * @param value the geoIp to set
   */
  public void setGeoIp(GeoIp value) {
    this.geoIp = value;
  }

  /**
   * @return the usrLib
   */
  public UsrLib getUsrLib() {
    return usrLib;
  }

  /**
   * @param value the usrLib to set
   */
  public void setUsrLib(UsrLib value) {
    this.usrLib = value;
  }

  /**
   * @return the hooks
   */
  public Hooks getHooks() {
    return hooks;
  }

  /**
   * @param value the hooks to set
   */
  public void setHooks(Hooks value) {
    this.hooks = value;
  }

  /**
   * @return the fanout
   */
  public Fanout getFanout() {
    return fanout;
  }

  /**
   * @param value the fanout to set
   */
  public void setFanout(Fanout value) {
    this.fanout = value;
  }

  /**
   * @return the persistence
   */
  public Persistence getPersistence() {
    return persistence;
  }

  /**
   * @param value the persistence to set
   */
  public void setPersistence(Persistence value) {
    this.persistence = value;
  }

  /**
   * @return the journal
   */
  public Journal getJournal() {
    return journal;
  }

  /**
   * @return the management
   */
  public Management getManagement() {
    return management;
  }

  /**
   * @return the defaultLogDirectory
   */
  public String getDefaultLogDirectory() {
    return defaultLogDirectory;
  }

  /**
   * @param value the defaultLogDirectory to set
   */
  public void setDefaultLogDirectory(String value) {
    this.defaultLogDirectory = value;
  }

  /**
   * @return the consoleMonitoredLog
   */
  public String getConsoleMonitoredLog() {
    return consoleMonitoredLog;
  }

  /**
   * @param value the consoleMonitoredLog to set
   */
  public void setConsoleMonitoredLog(String value) {
    this.consoleMonitoredLog = value;
  }
}
