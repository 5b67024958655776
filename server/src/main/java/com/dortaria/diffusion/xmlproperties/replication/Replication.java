package com.dortaria.diffusion.xmlproperties.replication;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The root of Replication.xml: what the servers of a cluster replicate, and how this server
 * names itself to the other members. Hazelcast itself is configured by etc/hazelcast.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "replication")
public class Replication {
  @XmlElement(name = "quorum")
  protected Integer quorum;
  @XmlElement(name = "external-host")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String externalHost;
  @XmlElement(name = "external-port")
  protected Integer externalPort;
  @XmlElement(name = "session-replication")
  protected Replication.Enabled sessionReplication;
  @XmlElement(name = "topic-replication")
  protected Replication.TopicReplication topicReplication;
  @XmlElement(name = "configuration-replication")
  protected Replication.Enabled configurationReplication;

  public Integer getQuorum() {
    return quorum;
  }

  public String getExternalHost() {
    return externalHost;
  }

  public Integer getExternalPort() {
    return externalPort;
  }

  public Replication.Enabled getSessionReplication() {
    return sessionReplication;
  }

  public Replication.TopicReplication getTopicReplication() {
    return topicReplication;
  }

  public Replication.Enabled getConfigurationReplication() {
    return configurationReplication;
  }

  /**
   * A kind of replication that is switched on or off.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class Enabled {
    @XmlAttribute(name = "enabled")
    protected boolean enabled;

    public boolean isEnabled() {
      return enabled;
    }
  }

  /**
   * Topic replication, with the topic paths that it includes or excludes.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = {})
  public static class TopicReplication {
    @XmlAttribute(name = "enabled")
    protected boolean enabled;
    @XmlElement(name = "include-path")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected List<String> includePaths = new ArrayList<>();
    @XmlElement(name = "exclude-path")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected List<String> excludePaths = new ArrayList<>();

    public boolean isEnabled() {
      return enabled;
    }

    /**
     * @return the live list of included paths; never null
     */
    public List<String> getIncludePaths() {
      return includePaths;
    }

    /**
     * @return the live list of excluded paths; never null
     */
    public List<String> getExcludePaths() {
      return excludePaths;
    }
  }
}
