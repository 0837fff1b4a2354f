package com.elralio.smarthome.ui.home.widget;

/**
 * A view shown as one widget of the home page list. The list tells it when its row is bound and
 * when the row is recycled, so it can start and stop its own work (auto play, timers).
 */
public interface IHomeWidget {

    void onBindViewHolder();

    void onViewRecycled();
}
