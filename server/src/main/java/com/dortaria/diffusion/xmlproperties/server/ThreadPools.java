/*
 * Binds the thread pools element: the inbound thread pool as text through StringXmlAdapter, the
 * background thread size as a plain integer, then any number of thread-pool-definition elements.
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
 * The thread pools of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"inbound", "backgroundThreadSize", "threadPoolDefinitions"})
public class ThreadPools {
  @XmlElement(name = "inbound-thread-pool")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String inbound;
  @XmlElement(name = "background-thread-size")
  protected Integer backgroundThreadSize;
  @XmlElement(name = "thread-pool-definition")
  protected List<ThreadPoolDefinition> threadPoolDefinitions = new ArrayList<>();

  public String getInbound() {
    return inbound;
  }

  public Integer getBackgroundThreadSize() {
    return backgroundThreadSize;
  }

  /**
   * @return the live list of thread-pool-definition; never null
   */
  public List<ThreadPoolDefinition> getThreadPoolDefinitions() {
    return threadPoolDefinitions;
  }
}
