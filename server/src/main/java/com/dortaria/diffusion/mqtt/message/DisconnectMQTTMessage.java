package com.dortaria.diffusion.mqtt.message;

/** Skeleton. */
public class DisconnectMQTTMessage {
}
