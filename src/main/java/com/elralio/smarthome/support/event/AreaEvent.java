package com.elralio.smarthome.support.event;

/**
 * 区域列表变化通知
 */
public class AreaEvent {
}
