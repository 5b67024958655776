package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The addresses that a policy matches.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addresses", "hostnames", "resolvedNames"})
public class Addresses {
  @XmlElement(name = "address")
  protected List<String> addresses = new ArrayList<>();
  @XmlElement(name = "hostname")
  protected List<String> hostnames = new ArrayList<>();
  @XmlElement(name = "resolved-name")
  protected List<String> resolvedNames = new ArrayList<>();

  /**
   * @return the live list of address; never null
   */
  public List<String> getAddresses() {
    return addresses;
  }

  /**
   * @return the live list of hostname; never null
   */
  public List<String> getHostnames() {
    return hostnames;
  }

  /**
   * @return the live list of resolved-name; never null
   */
  public List<String> getResolvedNames() {
    return resolvedNames;
  }
}
