package com.dortaria.diffusion.mqtt;

/** Skeleton. */
public class MQTTSharedSubscriptionsUnsupportedException extends Exception {
}
