/*
 * Fetches and deletes alarm records on the cloud through OkGo requests. The filtered list methods
 * build one query map in recordParams and send a GET. The home and summary requests also post
 * EventBus events, and deletion sends a POST with a JSON body. Every callback maps the response
 * the same way. A successful ResponseBean passes its data to the listener, an unsuccessful one
 * passes the cloud's result code and description, and a transport error passes -1 with the
 * localized service-error text. One lazily created instance is shared through getInstance.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.event.AlarmRecordEvent;
import com.elralio.smarthome.support.event.RecordEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 报警记录接口
 */
public class RecordApiUnit {
    /**
     * Volatile so that a thread reading instance outside the lock in getInstance sees a fully
     * constructed object, which double-checked locking relies on.
     */
    private volatile static RecordApiUnit instance;

    /**
     * 首页显示的最新记录条数
     */
    private static final String HOME_RECORD_COUNT = "3";

    /**
     * Double-checked locking: the unlocked null test keeps later calls from taking the lock, and
     * the second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static RecordApiUnit getInstance() {
        if (instance == null) {
            synchronized (RecordApiUnit.class) {
                if (instance == null) {
                    instance = new RecordApiUnit();
                }
            }
        }
        return instance;
    }

    private RecordApiUnit() {
    }

    /**
     * 获取全部设备的报警记录（分页）
     *
     * @param pageSize 每页条数
     * @param pageNum  页码，从"1"开始
     */
    public void getAlarmRecords(String pageSize, String pageNum, final CommonApiListener<DeviceRecordListBean> listener) {
        // All five filters are passed as null, so the request is limited only by pageSize and
        // pageNum.
        getAlarmRecords(null, null, null, null, null, pageSize, pageNum, listener);
    }

    /**
     * 获取报警记录（分页），为null的条件不参与筛选
     *
     * @param thingId   设备
     * @param eventId   事件
     * @param alarmCode 报警码
     * @param startTime 开始时间（秒）
     * @param endTime   结束时间（秒）
     * @param pageSize  每页条数
     * @param pageNum   页码，从"1"开始
     */
    public void getAlarmRecords(String thingId, String eventId, String alarmCode, String startTime, String endTime,
                                String pageSize, String pageNum, final CommonApiListener<DeviceRecordListBean> listener) {
        // The same map is both sent as query parameters and handed to the callback.
        Map<String, String> paramList = recordParams(thingId, eventId, alarmCode, startTime, endTime, pageSize, pageNum);
        OkGo.<ResponseBean<DeviceRecordListBean>>get(ApiConstant.url_alarm_records)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<DeviceRecordListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<DeviceRecordListBean>> response) {
                        ResponseBean<DeviceRecordListBean> respData = response.body();
                        // A response that arrived but reports failure goes to onFail with the
                        // cloud's own code and description rather than -1.
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<DeviceRecordListBean>> response) {
                        // The base callback's error handling runs first, then the listener is
                        // told; the listener gets no detail from the response, only -1 and a fixed
                        // message.
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 获取合作方（设备厂商云）上报的记录（分页），参数同getAlarmRecords
     */
    public void getPartnerAlarmRecords(String thingId, String eventId, String alarmCode, String startTime, String endTime,
                                       String pageSize, String pageNum, final CommonApiListener<DeviceRecordListBean> listener) {
        // Same query and response handling as getAlarmRecords; only the endpoint differs.
        Map<String, String> paramList = recordParams(thingId, eventId, alarmCode, startTime, endTime, pageSize, pageNum);
        OkGo.<ResponseBean<DeviceRecordListBean>>get(ApiConstant.url_alarm_records_partner)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<DeviceRecordListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<DeviceRecordListBean>> response) {
                        ResponseBean<DeviceRecordListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<DeviceRecordListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * 首页的最新记录：结果通过RecordEvent（action 0）通知
     */
    public void getAlarmRecordsForHome() {
        // Asks for page "1" with HOME_RECORD_COUNT ("3") records per page, so at most three
        // records come back.
        getAlarmRecords(HOME_RECORD_COUNT, "1", new CommonApiListener<DeviceRecordListBean>() {
            @Override
            public void onSuccess(DeviceRecordListBean bean) {
                // Action 0 marks this as the home-list result for RecordEvent subscribers; the
                // anonymous listener keeps nothing itself.
                EventBus.getDefault().post(new RecordEvent(0, bean));
            }

            // Failures are dropped, and transport errors never reach this method's caller: no
            // event is posted, so subscribers only hear about successful loads.
            @Override
            public void onFail(int code, String msg) {
            }
        });
    }

    /**
     * 报警信息概要：结果通过AlarmRecordEvent通知，listener可为null
     */
    public void getAlarmRecordsSimple(final CommonApiListener<DeviceRecordListBean> listener) {
        // No query parameters; the empty map exists only to pass to params and to the callback.
        Map<String, String> paramList = new HashMap<String, String>();
        OkGo.<ResponseBean<DeviceRecordListBean>>get(ApiConstant.url_alarm_records_simple)
                .params(paramList)
                .execute(new WApiCallback<ResponseBean<DeviceRecordListBean>>(paramList) {
                    @Override
                    public void onSuccess(Response<ResponseBean<DeviceRecordListBean>> response) {
                        ResponseBean<DeviceRecordListBean> respData = response.body();
                        if (respData.isSuccess()) {
                            // The event is posted on every success, before the listener and
                            // whether or not one was given, so subscribers update even when the
                            // caller passed null.
                            EventBus.getDefault().post(new AlarmRecordEvent(respData.data));
                            if (listener != null) {
                                listener.onSuccess(respData.data);
                            }
                        } else if (listener != null) {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<DeviceRecordListBean>> response) {
                        super.onError(response);
                        // Transport errors likewise reach only a non-null listener, and no event
                        // is posted for them.
                        if (listener != null) {
                            listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                        }
                    }
                });
    }

    /**
     * 删除一条报警记录
     */
    public void deleteAlarmRecordById(String alarmId, final CommonApiListener<Object> listener) {
        // Sent as a JSON body such as {"alarmId":"..."} in a POST, unlike the list queries, which
        // use GET parameters.
        JSONObject paramList = new JSONObject();
        paramList.put("alarmId", alarmId);
        String objString = paramList.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_alarm_record_delete)
                .upJson(objString)
                .execute(new WApiCallback<ResponseBean<Object>>(objString) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {
                        ResponseBean<Object> respData = response.body();
                        if (respData.isSuccess()) {
                            listener.onSuccess(respData.data);
                        } else {
                            listener.onFail(respData.getResultCode(), respData.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Object>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * All seven keys are always put, null ones included, since HashMap accepts null values; the
     * Javadoc on getAlarmRecords treats a null value as no filter.
     */
    private Map<String, String> recordParams(String thingId, String eventId, String alarmCode, String startTime, String endTime,
                                             String pageSize, String pageNum) {
        // null values are left out of the query
        Map<String, String> paramList = new HashMap<String, String>();
        paramList.put("thingId", thingId);
        paramList.put("eventId", eventId);
        paramList.put("alarmCode", alarmCode);
        paramList.put("startTime", startTime);
        paramList.put("endTime", endTime);
        paramList.put("pageSize", pageSize);
        paramList.put("pageNum", pageNum);
        return paramList;
    }
}
