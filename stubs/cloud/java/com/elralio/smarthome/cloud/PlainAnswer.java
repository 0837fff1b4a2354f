package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in cloud (not a rebuild of the real cloud): an answer in another platform's own shape
 * (the Lechange open API's {"id", "result", "data"}, EZVIZ's {"code", "msg", "data"}). An
 * endpoint returns it when the app's caller parses that shape; StandInCloud serves it as it is
 * instead of wrapping it as {"resultCode", "resultDesc", "data"}.
 */
public final class PlainAnswer {
    public final JSONObject json;

    public PlainAnswer(JSONObject json) {
        this.json = json;
    }
}
