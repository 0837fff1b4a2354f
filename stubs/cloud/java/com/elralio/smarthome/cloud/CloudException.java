package com.elralio.smarthome.cloud;

/**
 * Stand-in cloud (not a rebuild of the real cloud): an error the cloud answers with its own
 * resultCode and resultDesc.
 */
public class CloudException extends Exception {
    public final String resultCode;

    public CloudException(String resultCode, String resultDesc) {
        super(resultDesc);
        this.resultCode = resultCode;
    }
}
