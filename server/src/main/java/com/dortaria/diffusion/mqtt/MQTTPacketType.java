package com.dortaria.diffusion.mqtt;

/** Skeleton. */
public class MQTTPacketType {
}
