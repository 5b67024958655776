/*
 * Binds the queue settings of Server.xml: a default queue definition name read through
 * StringXmlAdapter, followed by any number of queue-definition elements, in the order that
 * propOrder fixes when writing.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The queue definitions of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"defaultQueueDefinition", "queueDefinitions"})
public class ClientQueues {
  @XmlElement(name = "default-queue-definition")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String defaultQueueDefinition;
  // Starts empty, so a file with no queue-definition elements yields an empty list, never null,
  // and entries keep document order.
  @XmlElement(name = "queue-definition")
  protected List<QueueDefinition> queueDefinitions = new ArrayList<>();

  public String getDefaultQueueDefinition() {
    return defaultQueueDefinition;
  }

  /**
   * @return the live list of queue-definition; never null
   */
  public List<QueueDefinition> getQueueDefinitions() {
    return queueDefinitions;
  }
}
