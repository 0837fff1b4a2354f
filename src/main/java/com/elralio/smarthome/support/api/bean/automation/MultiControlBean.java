package com.elralio.smarthome.support.api.bean.automation;

/**
 * 一个多控组；多控事件（MultiControlEvent）带着它。
 * Nothing in the app reads its members yet, so it carries none.
 */
public class MultiControlBean {
}
