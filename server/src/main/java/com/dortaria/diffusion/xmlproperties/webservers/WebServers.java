package com.dortaria.diffusion.xmlproperties.webservers;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of WebServers.xml: the web servers that connectors pass HTTP requests to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "web-servers")
public class WebServers {
  @XmlElement(name = "web-server")
  protected List<WebServerDefinition> webServers = new ArrayList<>();

  /**
   * @return the live list of web servers; never null
   */
  public List<WebServerDefinition> getWebServers() {
    return webServers;
  }
}
