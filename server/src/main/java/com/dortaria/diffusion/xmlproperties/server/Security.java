/*
 * Binds the security element, which holds only the authentication-handlers element as an
 * AuthenticationHandlers object, null when that element is absent, with a getter and a setter.
 */
package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The security settings of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Security {
  @XmlElement(name = "authentication-handlers")
  protected AuthenticationHandlers authenticationHandlers;

  public AuthenticationHandlers getAuthenticationHandlers() {
    return authenticationHandlers;
  }

  public void setAuthenticationHandlers(AuthenticationHandlers value) {
    this.authenticationHandlers = value;
  }
}
