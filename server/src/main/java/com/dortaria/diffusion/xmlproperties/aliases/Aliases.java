package com.dortaria.diffusion.xmlproperties.aliases;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of an aliases file: the paths a virtual host serves in place of others.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "aliases")
public class Aliases {
  @XmlElement(name = "alias")
  protected List<Alias> alias = new ArrayList<>();

  /**
   * @return the live list of alias; never null
   */
  public List<Alias> getAlias() {
    return alias;
  }
}
