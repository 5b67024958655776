package com.dortaria.diffusion.xmlproperties.connectors;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The compression schemes a connector offers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class CompressionSchemes {
  @XmlElement(name = "compression-scheme")
  protected List<CompressionScheme> compressionSchemes = new ArrayList<>();

  /**
   * @return the live list of compression-scheme; never null
   */
  public List<CompressionScheme> getCompressionSchemes() {
    return compressionSchemes;
  }
}
