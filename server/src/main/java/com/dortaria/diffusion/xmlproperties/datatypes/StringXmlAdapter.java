package com.dortaria.diffusion.xmlproperties.datatypes;

import com.dortaria.diffusion.api.APIException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Reads a text value, with its variable references replaced and surrounding white space removed.
 */
public class StringXmlAdapter extends XmlAdapter<String, String> {

  @Override
  public String unmarshal(String v) throws APIException {
    return DataTypeConverterSingleton.get().getStringValue(v).trim();
  }

  @Override
  public String marshal(String v) {
    return v;
  }
}
