/*
 * Wraps a parsed response whose status sits in a nested result object rather than at the top
 * level. getCode falls back to "-1" when result is absent, and isSuccess accepts only "0", so a
 * missing result counts as failure.
 */
package com.elralio.smarthome.support.api.bean.lechange;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class LechangeResponseBean<T> implements Serializable{

    public String id;
    @JSONField(name="data")
    public T data;
    public ResultBean result;

    private static class ResultBean implements Serializable {
        public String code;
        public String msg;
    }

    /**
     * When result is present but has no code, this returns null, and isSuccess is then false.
     */
    public String getCode() {
        if (result != null) {
            return result.code;
        }
        return "-1";
    }

    public String getResultMsg() {
        if (result != null) {
            try {
                return result.msg;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isSuccess() {
        return "0".equals(getCode());
    }
}
