/*
 * Binds a calculator widget's buttons to CalculatorService and resets the service when widgets are
 * updated. Each update pushes a freshly built layout and then starts the service with a reset view
 * id. Every button's PendingIntent starts the same service with data naming the widget and the
 * button, and after each tap the service rebuilds the view through getWidgetView.
 */
package com.lorrinia.widget.calculator;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
	
	private static final String TAG = "CalcWidget";
	
	@Override
	public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d(TAG, "widget update!");
		
		final int N = appWidgetIds.length;
		
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			Log.d(TAG, "update widget id : " + appWidgetId);
			// Each widget id is handled on its own, though the service behind all of them keeps
			// one shared state.
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}
	
	@Override
	public void onDeleted (Context context, int[] appWidgetIds) {
		// Only logs the removed ids; nothing is released here.
		Log.d(TAG, "widget deleted!");
		
		final int N = appWidgetIds.length;
		
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			Log.d(TAG, "deleted widget id : " + appWidgetId);
		}
	}
	
	public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = getWidgetView(context, appWidgetId);
		// The layout is pushed at once, so the widget shows its buttons before the service
		// answers.
		appWidgetManager.updateAppWidget(appWidgetId, views);
		
		// call service to init variables.
		Intent service = new Intent(CalculatorService.ACTION);
		service.setClass(context, CalculatorService.class);
		// Integer.MAX_VALUE as the view id makes CalculatorService call hardReset, which also
		// empties the record slots, and then repaint this widget.
		service.setData(Uri.parse("calculate://" + appWidgetId + "/" + Integer.MAX_VALUE));
		context.startService(service);
	}
	
	/**
	 * Binds a click intent to the display, every key and each record slot; the service calls this
	 * on every tap, so each update carries all bindings along with the new text.
	 */
	public static RemoteViews getWidgetView (Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		
		views.setOnClickPendingIntent(R.id.result, getPendingIntent(context, appWidgetId, R.id.result));
		views.setOnClickPendingIntent(R.id.c, getPendingIntent(context, appWidgetId, R.id.c));
		views.setOnClickPendingIntent(R.id.neg, getPendingIntent(context, appWidgetId, R.id.neg));
		views.setOnClickPendingIntent(R.id.div, getPendingIntent(context, appWidgetId, R.id.div));
		views.setOnClickPendingIntent(R.id.mul, getPendingIntent(context, appWidgetId, R.id.mul));
		views.setOnClickPendingIntent(R.id.num7, getPendingIntent(context, appWidgetId, R.id.num7));
		views.setOnClickPendingIntent(R.id.num8, getPendingIntent(context, appWidgetId, R.id.num8));
		views.setOnClickPendingIntent(R.id.num9, getPendingIntent(context, appWidgetId, R.id.num9));
		views.setOnClickPendingIntent(R.id.sub, getPendingIntent(context, appWidgetId, R.id.sub));
		views.setOnClickPendingIntent(R.id.num4, getPendingIntent(context, appWidgetId, R.id.num4));
		views.setOnClickPendingIntent(R.id.num5, getPendingIntent(context, appWidgetId, R.id.num5));
		views.setOnClickPendingIntent(R.id.num6, getPendingIntent(context, appWidgetId, R.id.num6));
		views.setOnClickPendingIntent(R.id.add, getPendingIntent(context, appWidgetId, R.id.add));
		views.setOnClickPendingIntent(R.id.num1, getPendingIntent(context, appWidgetId, R.id.num1));
		views.setOnClickPendingIntent(R.id.num2, getPendingIntent(context, appWidgetId, R.id.num2));
		views.setOnClickPendingIntent(R.id.num3, getPendingIntent(context, appWidgetId, R.id.num3));
		views.setOnClickPendingIntent(R.id.num0, getPendingIntent(context, appWidgetId, R.id.num0));
		views.setOnClickPendingIntent(R.id.dot, getPendingIntent(context, appWidgetId, R.id.dot));
		views.setOnClickPendingIntent(R.id.eval, getPendingIntent(context, appWidgetId, R.id.eval));
		views.setOnClickPendingIntent(R.id.rec1, getPendingIntent(context, appWidgetId, R.id.rec1));
		views.setOnClickPendingIntent(R.id.rec2, getPendingIntent(context, appWidgetId, R.id.rec2));
		views.setOnClickPendingIntent(R.id.rec3, getPendingIntent(context, appWidgetId, R.id.rec3));
		views.setOnClickPendingIntent(R.id.rec4, getPendingIntent(context, appWidgetId, R.id.rec4));
		views.setOnClickPendingIntent(R.id.percent, getPendingIntent(context, appWidgetId, R.id.percent));
		views.setOnClickPendingIntent(R.id.back, getPendingIntent(context, appWidgetId, R.id.back));
		
		return views;
	}
	
	private static PendingIntent getPendingIntent(Context context, int appWidgetId, int id) {
		Intent service = new Intent(CalculatorService.ACTION);
		service.setClass(context, CalculatorService.class);
		// The host is the widget id and the last path segment is the view id, which onStart parses
		// back.
		service.setData(Uri.parse("calculate://" + appWidgetId + "/" + id));
		
		// All intents share request code 1, but their data differs per widget and button, and
		// Android compares data when matching PendingIntents, so each button keeps its own;
		// FLAG_UPDATE_CURRENT reuses a matching one.
		return PendingIntent.getService(context, 1, service, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
