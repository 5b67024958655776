package com.dortaria.diffusion.mqtt.sessiontakeover;

/** Skeleton. */
public interface MQTTSessionTakeOver {
}
