package com.dortaria.diffusion.xmlproperties.connectors;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The conditions that must hold before a connector starts to accept connections.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class StartConditionList {
  @XmlElements({
      @XmlElement(name = "fanout-ready", type = StartConditionList.FanoutReady.class),
      @XmlElement(name = "remote-topic-view-ready", type = StartConditionList.RemoteTopicViewReady.class),
      @XmlElement(name = "cluster-configuration-restored", type = StartConditionList.ClusterConfigurationRestored.class),
      @XmlElement(name = "replicated-topics-restored", type = StartConditionList.ReplicatedTopicsRestored.class),
      @XmlElement(name = "persisted-topics-restored", type = StartConditionList.PersistedTopicsRestored.class)
  })
  protected List<Object> conditions = new ArrayList<>();

  /**
   * @return the live list of the conditions, in document order; never null
   */
  public List<Object> getFanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds() {
    return conditions;
  }

  /**
   * The link of a fan-out connection is ready.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class FanoutReady {
    @XmlAttribute(name = "connection", required = true)
    protected String connection;
    @XmlAttribute(name = "link", required = true)
    protected String link;

    public String getConnection() {
      return connection;
    }

    public String getLink() {
      return link;
    }
  }

  /**
   * A remote topic view is ready.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "")
  public static class RemoteTopicViewReady {
    @XmlAttribute(name = "name", required = true)
    protected String name;

    public String getName() {
      return name;
    }

    public void setName(String value) {
      this.name = value;
    }
  }

  /**
   * The configuration replicated in the cluster has been restored.
   */
  @XmlType(name = "")
  public static class ClusterConfigurationRestored {
  }

  /**
   * The replicated topics have been restored.
   */
  @XmlType(name = "")
  public static class ReplicatedTopicsRestored {
  }

  /**
   * The persisted topics have been restored.
   */
  @XmlType(name = "")
  public static class PersistedTopicsRestored {
  }
}
