/*
 * Checks the provider's side of the widget: what a fresh widget shows, the click intent wired to
 * each of its views, and that deleting a widget logs its id. It places and clicks through
 * WidgetHost and reads widgetId from it directly.
 */
package com.lorrinia.widget.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
	
	@Test
	public void placedWidgetShowsZeroAndWiresEveryViewToTheService() throws Exception {
		WidgetHost host = new WidgetHost().place();
		assertEquals("0", host.text("result"));
		assertEquals("", host.text("operator"));
		assertEquals("click display to save", host.slots());
		
		String[] wired = ("result c neg div mul num7 num8 num9 sub num4 num5 num6 add num1 num2 num3 num0 "
				+ "dot eval rec1 rec2 rec3 rec4 percent back").split(" ");
		// Keeps the list in step with the 25 views, so one cannot be dropped or added unnoticed.
		assertEquals(25, wired.length);
		for (String name : wired) {
			host.view(name).performClick();
			Intent sent = host.deliver();
			assertEquals(name, "calculate://" + host.widgetId + "/" + R.id.class.getField(name).getInt(null),
					sent.getData().toString());
		}
	}
	
	@Test
	public void removingTheWidgetLogsItsId() {
		WidgetHost host = new WidgetHost().place();
		// An explicit intent sent straight to the provider, as the system does when a widget is
		// removed.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(RuntimeEnvironment.getApplication(), WidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, host.widgetId));
		// The broadcast is handled on the main looper, so the looper has to run before the log is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("CalcWidget").stream()
				.anyMatch(log -> log.msg.equals("deleted widget id : " + host.widgetId)));
	}
}
