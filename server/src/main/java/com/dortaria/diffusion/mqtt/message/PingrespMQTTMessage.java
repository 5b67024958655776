package com.dortaria.diffusion.mqtt.message;

/** Skeleton. */
public enum PingrespMQTTMessage {
    ;
}
