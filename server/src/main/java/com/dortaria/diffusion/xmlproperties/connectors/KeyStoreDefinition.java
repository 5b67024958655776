/*
 * Binds the key-store element of a connector: a mandatory attribute and the file and password
 * child elements.
 */
package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The key store of a connector.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class KeyStoreDefinition {
  // A primitive, so an absent attribute leaves it false rather than null.
  @XmlAttribute(name = "mandatory")
  protected boolean mandatory;
  @XmlElement(name = "file")
  @XmlJavaTypeAdapter(StringXmlAdapter.class)
  protected String file;
  // Has no adapter, unlike file, so its text is kept exactly as written, with no variable
  // replacement or trimming.
  @XmlElement(name = "password")
  protected String password;

  public boolean isMandatory() {
    return mandatory;
  }

  public void setMandatory(boolean value) {
    this.mandatory = value;
  }

  public String getFile() {
    return file;
  }

  public void setFile(String value) {
    this.file = value;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String value) {
    this.password = value;
  }
}
