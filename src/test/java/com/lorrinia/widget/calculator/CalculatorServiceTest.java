/*
 * Drives the calculator through a placed widget and checks what its result, operator and record
 * slot views show afterwards. Each result() call places a fresh WidgetHost, taps the
 * space-separated R.id names in order and reads the result text, so no state carries over between
 * those checks. Tests that need several reads keep one host instead. The last test starts the
 * service directly with no intent.
 */
package com.lorrinia.widget.calculator;

import static org.junit.Assert.assertEquals;

import android.app.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job through a placed widget: views clicked, intents handed to the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorServiceTest {
	
	private static String result(String taps) {
		return new WidgetHost().place().tap(taps.split(" ")).text("result");
	}
	
	@Test
	public void enterNumber() {
		assertEquals("12.53", result("num1 num2 dot num5 num3"));
		// A leading dot is expected to show as 0.5.
		assertEquals("0.5", result("dot num5"));
	}
	
	@Test
	public void calculate() {
		// The expected 14 and 2 (2 + 12 and 8 - 6) mean multiplication binds before addition and
		// subtraction.
		assertEquals("14", result("num2 add num3 mul num4 eval"));
		assertEquals("2", result("num8 sub num2 mul num3 eval"));
		
		WidgetHost host = new WidgetHost().place().tap("num6", "add");
		assertEquals("+", host.text("operator"));
		// A second operator before any digit replaces the first, so the sum becomes 6 × 2 = 12.
		host.tap("mul", "num2");
		assertEquals("\u00d7", host.text("operator"));
		host.tap("eval");
		assertEquals("", host.text("operator"));
		assertEquals("12", host.text("result"));
		
		// With no second operand, eval reuses the first: 5 × 5.
		assertEquals("25", result("num5 mul eval"));
		assertEquals("\u221e", result("num1 div num0 eval"));
		// Both expected strings are 14 characters long, so the negative result shows one digit
		// fewer.
		assertEquals("0.333333333333", result("num1 div num3 eval"));
		assertEquals("-0.33333333333", result("num1 neg div num3 eval"));
	}
	
	@Test
	public void percent() {
		// Percent is taken of the first operand: 200 + 20 = 220, 200 × 0.1 = 20, 200 ÷ 0.1 = 2000.
		assertEquals("220", result("num2 num0 num0 add num1 num0 percent"));
		assertEquals("20", result("num2 num0 num0 mul num1 num0 percent"));
		assertEquals("2000", result("num2 num0 num0 div num1 num0 percent"));
	}
	
	@Test
	public void negate() {
		assertEquals("-6", result("num2 neg mul num3 eval"));
	}
	
	@Test
	public void back() {
		assertEquals("12", result("num1 num2 num3 back"));
		assertEquals("3.15", result("num3 dot num1 num4 back num5"));
		// Expected 127 rather than 12.7: removing the only decimal digit also drops the dot.
		assertEquals("127", result("num1 num2 dot num5 back num7"));
		// Back right after eval is expected to reset the display to 0.
		assertEquals("0", result("num1 add num2 eval back"));
	}
	
	@Test
	public void clearKeepsTheSlots() {
		// rec1 saves 9; c then clears the pending 7 + but leaves the slot alone.
		WidgetHost host = new WidgetHost().place().tap("num9", "result", "rec1", "num7", "add", "c", "num5", "eval");
		assertEquals("5", host.text("result"));
		assertEquals("9", host.text("rec1"));
	}
	
	@Test
	public void saveToASlot() {
		WidgetHost host = new WidgetHost().place().tap("num9", "result");
		// Tapping the result offers every slot; after saving into rec2 that slot shows 9 and the
		// other three show text.
		assertEquals("save here save here save here save here", host.slots());
		host.tap("rec2");
		assertEquals("three 9 slots left", host.slots());
		
		// Typing a digit instead of choosing a slot keeps the result at 9 and withdraws the offer.
		host = new WidgetHost().place().tap("num9", "result", "num5");
		assertEquals("9", host.text("result"));
		assertEquals("click display to save", host.slots());
	}
	
	@Test
	public void recallASlot() {
		// After saving 9 the next digit appends to it, so rec2 gets 94 and 9 + 94 = 103.
		WidgetHost host = new WidgetHost().place().tap("num9", "result", "rec1", "num4", "result", "rec2");
		host.tap("c", "rec1", "add", "rec2", "eval");
		assertEquals("103", host.text("result"));
		// Recalling the empty rec3 leaves the result unchanged.
		host.tap("rec3");
		assertEquals("103", host.text("result"));
		
		// A second widget placed on the same host, and served by the same service, still shows the
		// save prompt.
		host.place();
		assertEquals("click display to save", host.slots());
	}
	
	@Test
	public void typeAfterRecall() {
		// The next digit replaces a recalled value rather than extending it: 9 recalled, then 3
		// and 4, gives 34. A dot typed after a recall starts a new 0.
		assertEquals("34", result("num9 result rec1 num1 dot num5 rec1 num3 num4"));
		assertEquals("4", result("num9 result rec1 num5 add num2 num3 rec1 num4"));
		assertEquals("0.53", result("num9 result rec1 num5 add rec1 dot num5 num3"));
		assertEquals("0.5", result("num9 result rec1 num5 add rec1 mul dot num5"));
	}
	
	@Test
	public void stickyRestartWithoutIntent() {
		// Built without WidgetHost so onStartCommand can take a null intent, as on a sticky
		// restart.
		CalculatorService service = Robolectric.buildService(CalculatorService.class).create().get();
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
	}
}
