package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * A protocol that a connector accepts.
 */
@XmlType(name = "protocol")
@XmlEnum
public enum Protocol {
  DIFFUSION_WEBSOCKET,
  DIFFUSION_HTTP_LONG_POLL,
  MQTT_TCP,
  MQTT_WEBSOCKET
}
