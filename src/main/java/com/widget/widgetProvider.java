/*
 * Builds one RemoteViews from the widget layout, with a root that opens CalvoniaActivity when
 * tapped, and applies it to every widget id in the update.
 */
package com.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.calvonia.CalvoniaActivity;
import com.calvonia.R;

/**
 * The home-screen widget. It shows the widget layout, and a tap on it opens the app. The badge
 * with the count of new messages is set by ReportService.
 */
public class widgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		Intent intent = new Intent(context, CalvoniaActivity.class);
		// Recent Android releases reject a PendingIntent with no mutability flag.
		// FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes its extras
		// on each update.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.layout, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
