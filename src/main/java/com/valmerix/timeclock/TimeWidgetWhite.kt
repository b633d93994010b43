package com.valmerix.timeclock

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * Implementation of App Widget functionality.
 */
class TimeWidgetWhite : AppWidgetProvider() {
    /**
     * Each id is redrawn separately; updateAppWidget overwrites widget_id, so the last id
     * processed stays stored.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
    override fun onEnabled(context: Context) {
    }
    override fun onDisabled(context: Context) {
    }
}
