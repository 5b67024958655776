package com.dortaria.diffusion.mqtt;

/** Skeleton. */
public class MQTTMalformedPacketException extends Exception {
}
