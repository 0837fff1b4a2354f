/*
 * Wraps a parsed response whose generic payload sits in data. getCode and isSuccess each parse the
 * string code on demand, turn a missing or non-numeric code into -1, and treat only "200" as
 * success.
 */
package com.elralio.smarthome.support.api.bean.ezviz;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class EzvizResponseBean<T> implements Serializable {

    public String code;
    @JSONField(name="data")
    public T data;
    public String msg;
    public String requestId;

    /**
     * Integer.parseInt throws NumberFormatException for a null code as well as for text such as
     * "abc", so both cases return -1.
     */
    public int getCode() {
        int returnCode = -1;
        try {
            returnCode = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            // 若没有拿到code
            e.printStackTrace();
        }
        return returnCode;
    }

    public boolean isSuccess(){
        int returnCode = -1;
        try {
            returnCode = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            // 若没有拿到code
            e.printStackTrace();
        }
        return returnCode == 200;
    }

}
