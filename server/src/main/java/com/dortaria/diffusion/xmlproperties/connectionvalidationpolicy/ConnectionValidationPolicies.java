package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of a connection validation policy file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "connection-validation-policies")
public class ConnectionValidationPolicies {
  @XmlElement(name = "policy")
  protected List<Policy> policies = new ArrayList<>();

  /**
   * @return the live list of policy; never null
   */
  public List<Policy> getPolicies() {
    return policies;
  }
}
