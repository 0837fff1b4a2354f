/*
 * Wraps every server reply: a string result code, a description, a request id and a typed data
 * payload that is read from the JSON key "data".
 */
package com.elralio.smarthome.support.api.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ResponseBean<T> implements Serializable {
    public String resultCode;
    public String resultDesc;
    public String requestId;

    @JSONField(name = "data")
    public T data;

    /**
     * Returns -1 when resultCode is null or not an integer, because Integer.parseInt throws
     * NumberFormatException in both cases.
     */
    public int getResultCode() {
        int resultCodeInt;
        try {
            resultCodeInt = Integer.parseInt(resultCode);
        } catch (NumberFormatException e) {
            resultCodeInt = -1;
            e.printStackTrace();
        }
        return resultCodeInt;
    }

    /**
     * True only when resultCode parses to 0, so "0" and "000" succeed, while null, "abc" or "1" do
     * not.
     */
    public boolean isSuccess() {
        int resultCodeInt;
        try {
            resultCodeInt = Integer.parseInt(resultCode);
        } catch (NumberFormatException e) {
            resultCodeInt = -1;
            e.printStackTrace();
        }
        return (resultCodeInt == 0);
    }
}
