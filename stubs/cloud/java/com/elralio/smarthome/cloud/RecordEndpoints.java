package com.elralio.smarthome.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in cloud (not a rebuild of the real cloud): the record/ endpoints that RecordApiUnit
 * calls: the alarm records of the user's devices (CloudState.alarmRecords, seeded from
 * cloud/seed-records.json: the seeded account's), paged and filtered, the latest few for the home
 * page, and deleting one.
 */
public class RecordEndpoints {
    static final String SEED = "cloud/seed-records.json";
    /** How many records record/alarm/simple gives the home page. */
    static final int SIMPLE_COUNT = 3;

    public static void register(final StandInCloud cloud) {
        final CloudState state = cloud.state();
        JSONArray seeded = CloudState.readSeed(SEED).getJSONArray("alarmRecords");
        for (int i = 0; i < seeded.size(); i++) {
            state.alarmRecords.add(seeded.getJSONObject(i));
        }

        // 报警记录: newest first, filtered by the parameters given; pageNum counts from 1 in the
        // request and from 0 in the answer. A page past the end has no records.
        cloud.route("/record/alarm", request -> {
            String uId = cloud.userOf(request);
            int pageSize = intParam(request, "pageSize", 20);
            int pageNum = intParam(request, "pageNum", 1);
            List<JSONObject> matching = new ArrayList<>();
            synchronized (state) {
                for (JSONObject record : newestFirst(state, uId)) {
                    if (matches(record, request)) {
                        matching.add(record);
                    }
                }
            }
            int from = Math.min(matching.size(), Math.max(0, (pageNum - 1) * pageSize));
            int to = Math.min(matching.size(), from + pageSize);
            return page(pageNum - 1, pageSize, matching.size(), matching.subList(from, to));
        });

        // 报警信息概要: the latest records of all devices
        cloud.route("/record/alarm/simple", request -> {
            String uId = cloud.userOf(request);
            List<JSONObject> latest;
            synchronized (state) {
                latest = newestFirst(state, uId);
            }
            latest = latest.subList(0, Math.min(SIMPLE_COUNT, latest.size()));
            return page(0, SIMPLE_COUNT, latest.size(), latest);
        });

        // 删除一条报警记录
        cloud.route("/record/alarm/delete", request -> {
            cloud.userOf(request);
            String alarmId = request.get("alarmId");
            synchronized (state) {
                for (int i = 0; i < state.alarmRecords.size(); i++) {
                    if (state.alarmRecords.get(i).getString("alarmId").equals(alarmId)) {
                        state.alarmRecords.remove(i);
                        return null;
                    }
                }
            }
            throw new CloudException("40001", "记录不存在");
        });
    }

    /** The account's records by timeStamp, newest first; of the same second, the one added last first. */
    private static List<JSONObject> newestFirst(CloudState state, String uId) {
        List<JSONObject> sorted = new ArrayList<>(state.alarmRecords);
        sorted.removeIf(record -> !state.belongsTo(record, uId));
        Collections.reverse(sorted);
        sorted.sort((a, b) -> Long.compare(b.getLongValue("timeStamp"), a.getLongValue("timeStamp")));
        return sorted;
    }

    private static boolean matches(JSONObject record, CloudRequest request) {
        for (String key : new String[]{"thingId", "eventId", "alarmCode"}) {
            String wanted = request.get(key);
            if (wanted != null && !wanted.equals(record.getString(key))) {
                return false;
            }
        }
        long time = record.getLongValue("timeStamp");
        String start = request.get("startTime");
        String end = request.get("endTime");
        return (start == null || time >= Long.parseLong(start)) && (end == null || time <= Long.parseLong(end));
    }

    private static JSONObject page(int pageNum, int pageSize, int total, List<JSONObject> records) {
        JSONObject data = new JSONObject(true);
        data.put("pageNum", pageNum);
        data.put("pageSize", pageSize);
        data.put("total", total);
        data.put("records", new JSONArray(new ArrayList<Object>(records)));
        return data;
    }

    private static int intParam(CloudRequest request, String name, int otherwise) {
        String value = request.get(name);
        return value == null ? otherwise : Integer.parseInt(value);
    }
}
