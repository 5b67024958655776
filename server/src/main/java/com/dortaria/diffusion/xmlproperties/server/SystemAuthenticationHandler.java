package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The authentication handler that checks principals against the server's own store.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class SystemAuthenticationHandler {
  @XmlAttribute(name = "hash-scheme")
  protected String hashScheme = "PBKDF-SHA256-10000";

  public String getHashScheme() {
    return hashScheme;
  }
}
