package com.dortaria.diffusion.xmlproperties.server;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The user library directories of Server.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class UsrLib {
  @XmlElement(name = "directory")
  protected List<String> directories = new ArrayList<>();

  /**
   * @return the live list of directory; never null
   */
  public List<String> getDirectories() {
    return directories;
  }
}
