package com.dortaria.diffusion.xmlproperties.server;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The chain of authentication handlers, in the order they are called.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class AuthenticationHandlers {
  @XmlElements({
      @XmlElement(name = "authentication-handler", type = ServerAuthenticationHandler.class),
      @XmlElement(name = "control-authentication-handler", type = ControlAuthenticationHandler.class),
      @XmlElement(name = "system-authentication-handler", type = SystemAuthenticationHandler.class)
  })
  protected List<Object> authenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers = new ArrayList<>();

  /**
   * @return the live list of the child elements, in document order; never null
   */
  public List<Object> getAuthenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers() {
    return authenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers;
  }
}
