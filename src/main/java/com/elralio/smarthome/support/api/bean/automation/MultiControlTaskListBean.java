package com.elralio.smarthome.support.api.bean.automation;

/**
 * 网关回报的多控任务列表；网关的多控事件带着它。
 * Nothing in the app reads its members yet, so it carries none.
 */
public class MultiControlTaskListBean {
}
