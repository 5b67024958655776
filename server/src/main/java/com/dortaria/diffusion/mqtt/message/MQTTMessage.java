package com.dortaria.diffusion.mqtt.message;

/** Skeleton. */
public interface MQTTMessage {
}
