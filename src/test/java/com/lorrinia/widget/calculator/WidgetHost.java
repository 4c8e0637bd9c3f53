/*
 * Plays the launcher and the system so tests can use the widget as a user would. place() creates a
 * widget through Robolectric's shadow widget manager, tap() clicks its views by R.id name, and
 * text() and slots() read them back. After every placement or click, deliver() drains the service
 * starts that were recorded and hands them in order to one lazily built CalculatorService. Because
 * of that, service state persists across all taps on one host. Run as a test with -Dtaps, it
 * prints each step.
 */
package com.lorrinia.widget.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Does the launcher's and the system's part for the widget under Robolectric: places it, clicks
 * its views and hands every service intent it starts to one running CalculatorService.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {
	
	private final Application application = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));
	private ServiceController<CalculatorService> service;
	/**
	 * Incremented before each start, so start ids begin at 1 and never repeat within one host.
	 */
	private int startId = 0;
	/**
	 * Package-private so WidgetProviderTest can build the expected URI. A later place() overwrites
	 * it, and view() then reads the newest widget.
	 */
	int widgetId;
	
	/**
	 * Places a new widget, as the launcher does, and delivers the intents it starts.
	 */
	public WidgetHost place() {
		widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		deliver();
		return this;
	}
	
	/**
	 * Clicks the views named by R.id's field names, one after another.
	 */
	public WidgetHost tap(String... names) {
		for (String name : names) {
			view(name).performClick();
			deliver();
		}
		return this;
	}
	
	public String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}
	
	/**
	 * The four record slots' texts, space-separated.
	 */
	public String slots() {
		return String.join(" ", text("rec1"), text("rec2"), text("rec3"), text("rec4"));
	}
	
	/**
	 * Hands each recorded service intent to the one service, as Android does.
	 */
	public Intent deliver() {
		Intent intent, last = null;
		// Loops until the recorded queue is empty, so starts made while handling an earlier intent
		// are delivered too.
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			// Created on the first delivery only; every later intent goes to the same instance.
			if (service == null) {
				service = Robolectric.buildService(CalculatorService.class).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
			last = intent;
		}
		// Null when the step started no service.
		return last;
	}
	
	View view(String name) {
		try {
			// A name with no matching R.id field ends up as an IllegalArgumentException that names
			// the view.
			int id = R.id.class.getField(name).getInt(null);
			return widgets.getViewFor(widgetId).findViewById(id);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no view " + name, e);
		}
	}
	
	/**
	 * The start: places the widget, then taps the views named in -Dtaps and prints what it shows.
	 */
	@Test
	public void start() {
		place();
		print("placed");
		// Without the property the split yields one empty name, which the check below skips.
		for (String name : System.getProperty("taps", "").trim().split("\\s+")) {
			if (!name.isEmpty()) {
				tap(name);
				print(name);
			}
		}
	}
	
	private void print(String step) {
		System.out.printf("%-8s operator [%s] result [%s] slots [%s]%n", step,
				text("operator"), text("result"), slots());
	}
}
