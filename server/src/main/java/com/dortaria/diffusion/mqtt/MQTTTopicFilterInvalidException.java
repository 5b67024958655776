package com.dortaria.diffusion.mqtt;

/** Skeleton. */
public class MQTTTopicFilterInvalidException extends Exception {
}
