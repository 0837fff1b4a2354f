package com.elralio.smarthome.support.api.bean.automation;

/**
 * 多控组的一个子任务；MultiControlTaskAddEvent带着它的列表。
 * Nothing in the app reads its members yet, so it carries none.
 */
public class MultiControlTaskBean {
}
