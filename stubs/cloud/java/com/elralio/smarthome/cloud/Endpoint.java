package com.elralio.smarthome.cloud;

/**
 * Stand-in cloud (a plain stand-in for the app's tests and runs, not a rebuild of the real cloud):
 * one HTTP endpoint. It returns the "data" part of the answer; StandInCloud wraps it in the
 * ResponseBean shape. A CloudException becomes an answer with the cloud's error code and message.
 */
public interface Endpoint {
    Object handle(CloudRequest request) throws CloudException;
}
