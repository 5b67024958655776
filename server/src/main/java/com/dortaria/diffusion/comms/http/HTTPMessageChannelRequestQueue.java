package com.dortaria.diffusion.comms.http;

/** Skeleton. */
public class HTTPMessageChannelRequestQueue {
}
