/*
 * Describes one automation scene in a list, with int enable and sharing flags and an optional
 * timer cron string. The week and time text come from a single CronExpresionHelper.parseCron call
 * whose callback fills both cached fields together, so whichever getter runs first also fills the
 * value for the other.
 */
package com.elralio.smarthome.support.api.bean.automation;

import com.alibaba.fastjson.annotation.JSONField;
import com.elralio.smarthome.ui.automation.timing.CronExpresionHelper;

public class AutomationBean {
    /**
     * 场景唯一标识符
     */
    public String sceneId;
    /**
     * 场景描述
     */
    public String description;
    /**
     * 场景名称
     */
    public String name;
    /**
     * 场景Icon链接
     */
    public String icon;

    /**
     * 场景是否启用
     * 0 停用
     * 其他 启用
     */
    public int enable;

    /**
     * 场景包含的触发器数
     */
    public int triggerTotal;

    /**
     * 场景包含的动作数
     */
    public int actionTotal;
    /**
     * 关联用户：
     * 1：创建者
     * 其他：共享
     */
    public int relationFlag = 1;
    /**
     * 场景类型
     */
    public int sceneType;
    /**
     * 定时器的cron表达式
     */
    public String cron;

    @JSONField(serialize = false)
    private String weekFromCron;
    @JSONField(serialize = false)
    private String timeFromCron;

    /**
     * Any non-zero value counts as enabled, e.g. enable = 2 returns true.
     */
    public boolean isEnable() {
        return enable != 0;
    }

    /**
     * relationFlag defaults to 1, so a new bean counts as not shared until another value is set.
     */
    public boolean isShared() {
        return relationFlag != 1;
    }

    /**
     * Returns whatever the callback has stored by the time parseCron returns. If onError fires,
     * both fields stay null, and the next call parses again.
     */
    public String getWeekFromCron() {
        if (weekFromCron == null) {
            CronExpresionHelper.parseCron(cron, new CronExpresionHelper.ParseStringCallback() {
                @Override
                public void onResult(String time, String week) {
                    timeFromCron = time;
                    weekFromCron = week;
                }

                @Override
                public void onError() {
                }
            });
        }
        return weekFromCron;
    }

    /**
     * Uses the same parse as getWeekFromCron, so a cached week value does not skip this parse when
     * the time is still null.
     */
    public String getTimeFromCron() {
        if (timeFromCron == null) {
            CronExpresionHelper.parseCron(cron, new CronExpresionHelper.ParseStringCallback() {
                @Override
                public void onResult(String time, String week) {
                    timeFromCron = time;
                    weekFromCron = week;
                }

                @Override
                public void onError() {
                }
            });
        }
        return timeFromCron;
    }
}
