/*
 * Runs a calculator behind a home-screen widget. Each tap arrives as a start intent whose data
 * names the widget and the tapped view. The tap changes the calculator state held in this
 * service's fields, and the widget's whole view is rebuilt and pushed back. Digits build the
 * operand chosen by mState, which moves between waiting for and holding operand one or two.
 * Operators chain results and hold back one addition or subtraction so that multiplication and
 * division bind first. Four record slots store values through a save mode that a tap on the
 * display turns on, and all widget ids share these fields.
 */
package com.lorrinia.widget.calculator;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;

public class CalculatorService extends Service {	
	/**
	 * Action string of every intent that WidgetProvider builds to start this service; each of
	 * those intents also names this class explicitly.
	 */
	public static final String ACTION = "com.lorrinia.calculator";
	
	private static final String TAG = "CalcService";
	
	/**
	 * Tolerance below which getDisplayNumber treats a value's fractional part as zero and prints
	 * it as a whole number.
	 */
	private static final double MINIMUM = 0.0000000000001;
	
	/**
	 * Codes 1 to 4 are operators kept in mLastAction and mActionTemp; NEGATE, DOT and BACK are
	 * handleUnaryOperator codes, and codes 7 to 10 are the values of mState.
	 */
	private static final int MULTIPLY = 1;
	private static final int DIVIDE = 2;
	private static final int ADDITION = 3;
	private static final int SUBTRACTION = 4;
	private static final int NEGATE = 5;
	private static final int DOT = 6;
	/**
	 * A WAIT state means the next digit starts the operand afresh; a HAS state means digits are
	 * appended to it.
	 */
	private static final int WAIT_OPERAND_ONE = 7;
	private static final int WAIT_OPERAND_TWO = 8;
	private static final int HAS_OPERAND_ONE = 9;
	private static final int HAS_OPERAND_TWO = 10;
	private static final int BACK = 11;

	// indexed by the number of empty record slots
	private static final String[][] DEFAULT_MESSAGE = {
		{},                            // none left
		{"one left"},                      // one left
		{"two", "left"},               // two left
		{"three", "slots", "left"},    // three left
		{"click", "display", "to", "save"}  // all four empty
	};
	
	/**
	 * Left side and operator of an addition or subtraction held back while a multiplication or
	 * division to its right is entered; mActionTemp is -1 when nothing is held.
	 */
	private double mOperandTemp = 0.0;
	private int mActionTemp = -1;	
	/**
	 * mOperand1 also receives each result; an operator tap copies mOperand1 into mOperand2, so 5 ×
	 * = gives 25.
	 */
	private Double mOperand1 = 0.0;
	private Double mOperand2 = 0.0;
	/**
	 * evaluate leaves this and mOperand2 in place, so tapping = again repeats the step: 2 + 3 = =
	 * shows 5, then 8.
	 */
	private int mLastAction = -1;
	private int mState = WAIT_OPERAND_ONE;	
	/**
	 * Four memory slots matched by index to the views rec1 to rec4; a slot's value counts only
	 * while its isRecorded flag is set.
	 */
	private boolean[] isRecorded = new boolean[4];
	private double[] mRecords = new double[4];
	/**
	 * Set while digits go after the decimal point.
	 */
	private boolean isDot = false;
	private boolean toShowOperator = false;
	/**
	 * Set when operand two was recalled from a slot, so the next digit replaces it instead of
	 * being appended.
	 */
	private boolean canReplaceOp2 = false;
	/**
	 * While set, the next tap either stores the shown value in a slot or only ends save mode.
	 */
	private boolean isSaveState = false;
	/**
	 * isEvaluated marks that this tap produced a result; wasEvaluated carries it into the next
	 * tap, where BACK clears a fresh result instead of trimming a digit.
	 */
	private boolean isEvaluated = false;
	private boolean wasEvaluated = false;
	/**
	 * Place value of the last decimal digit entered while isDot is set (1 right after the dot),
	 * otherwise 1.
	 */
	private double mDotFactor = 1.0;
	
	@Override
	public IBinder onBind(Intent intent) {		
		// Returning null refuses binding, so the service is driven only through start intents.
		return null;
	}
	
	@Override
	public void onCreate () {
		// initialization
		for (int i = 0; i < isRecorded.length; i++) {
			isRecorded[i] = false;
		}
	}
	
	@Override
	public void onStart (Intent intent, int startId) {		
		// a sticky restart after the process was killed brings no intent, so no tap to handle
		if (intent == null) {
			return;
		}
		try {
			int widgetId = Integer.valueOf(intent.getData().getHost());
			// clicked view id
			int vId = Integer.valueOf(intent.getData().getLastPathSegment());
			
			Log.e("debug", "service started, " + "widgetId : " + widgetId + ", vId : " + vId);			
			
			// assign the Integer.MAX_VALUE to reset view id, 
			// that means all variables will be reset.
			if (Integer.MAX_VALUE == vId) {
				hardReset();
			}
			
			// In save mode the tap is used up: a record slot stores the shown value, any other
			// view only ends save mode, and no calculator key is applied.
			if (isSaveState) {
				switch (vId) {
					case R.id.result:
						// do, nothing...
						break;
					case R.id.rec1:
						// fall through
					case R.id.rec2:
						// fall through
					case R.id.rec3:
						// fall through
					case R.id.rec4:
						// Relies on rec1 to rec4 having consecutive resource ids, so rec3 gives
						// index 2.
						int recIndex = vId - R.id.rec1;
						isRecorded[recIndex] = true;
						mRecords[recIndex] = getCurrentValue();						
						break;
					default:
						// when user tap other view cancel save state.						
						break;
				}
				leaveSaveState();
			} else {
				// Hands the previous tap's result flag to BACK and clears it; evaluate and
				// evaluatePercent set it again.
				wasEvaluated = isEvaluated;
				isEvaluated = false;
			
				switch (vId) {
					case R.id.c:
						reset();					
						break;
					case R.id.neg:
						handleUnaryOperator(NEGATE);
						break;
					case R.id.div:
						handleBinaryOperator(DIVIDE);
						break;				
					case R.id.mul:
						handleBinaryOperator(MULTIPLY);	
						break;
					case R.id.num7:
						handleNumber(7);
						break;
					case R.id.num8:
						handleNumber(8);
						break;
					case R.id.num9:
						handleNumber(9);
						break;
					case R.id.sub:
						handleBinaryOperator(SUBTRACTION);
						break;
					case R.id.num4:
						handleNumber(4);	
						break;
					case R.id.num5:
						handleNumber(5);
						break;
					case R.id.num6:
						handleNumber(6);
						break;
					case R.id.add:
						handleBinaryOperator(ADDITION);
						break;
					case R.id.num1:
						handleNumber(1);
						break;
					case R.id.num2:
						handleNumber(2);
						break;
					case R.id.num3:
						handleNumber(3);
						break;
					case R.id.num0:
						handleNumber(0);
						break;
					case R.id.dot:
						handleUnaryOperator(DOT);
						break;
					case R.id.eval:
						evaluate(true);
						// The operator label is hidden once a result is shown and returns on the
						// next operator tap.
						toShowOperator = false;
						break;
					case R.id.percent:
						// Percent always passes false, so an addition or subtraction held back by
						// handleBinaryOperator is not folded in here.
						evaluatePercent(false);
						toShowOperator = false;
						break;
					case R.id.rec1:
						// fall through
					case R.id.rec2:
						// fall through
					case R.id.rec3:
						// fall through
					case R.id.rec4:					
						int idx = vId - R.id.rec1;
						if (isRecorded[idx]) {
							// An empty slot is ignored and the display keeps its value.
							replaceCurrentValue(mRecords[idx]);
						}
						break;
					case R.id.back:
						handleUnaryOperator(BACK);
						break;
					case R.id.result:
						enterSaveState();
					default:
						// do, nothing...
						break;
				}
			}	
			
			// The view is rebuilt from the layout with every click intent bound, filled with the
			// display, operator and slot labels, and replaces the widget's whole view.
			RemoteViews view = WidgetProvider.getWidgetView(this, widgetId);
			view.setTextViewText(R.id.result, getDisplayNumber(getCurrentValue()));
			view.setTextViewText(R.id.operator, getOperatorString());			
			showRecords(view);
			
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(widgetId, view);
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * In save mode every slot invites a save; otherwise filled slots show their values and empty
	 * ones show the words of a hint, in slot order.
	 */
	private void showRecords(RemoteViews view) {
		if (isSaveState) {
			for (int i = 0; i < isRecorded.length; i++) {
				view.setTextViewText(R.id.rec1 + i, "save here");
			}	
			return;
		} 
		
	    int numOfEmptySlot = 0;
	    for (int i = 0; i < isRecorded.length; i++) {
	    	numOfEmptySlot += (isRecorded[i])? 0: 1;
	    }
	    
	    // Row n of DEFAULT_MESSAGE holds exactly n words, so next() runs once per empty slot and
	    // never runs out; with slots 1 and 3 filled, slot 2 shows "two" and slot 4 shows "left".
	    Iterator<String> itrText = Arrays.asList(DEFAULT_MESSAGE[numOfEmptySlot]).iterator();
	    for (int i = 0; i < isRecorded.length; i++) {
	    	if (isRecorded[i]) {
	    		view.setTextViewText(R.id.rec1 + i, getDisplayNumber(mRecords[i]));
	    	} else {
	    		view.setTextViewText(R.id.rec1 + i, itrText.next());
	    	}
	    }	  
	}
	
	/**
	 * A whole value uses pattern "#". Otherwise the pattern allows 13 minus the integer digit
	 * count places after the point, one fewer when negative, and DecimalFormat drops trailing
	 * zeros. For 3.25 there is 1 integer digit, so 12 places give "3.25"; for -12.5 there are 2
	 * digits, so 10 places give "-12.5".
	 */
	private String getDisplayNumber (double val) {
		int integerPart = (int)val;
		int dispDigit = 1;
		boolean isNeg = false;
		String pattern = "#";
		
		if (integerPart != 0) {
			dispDigit = (int)(Math.log10(Math.abs(integerPart))) + 1;
		}
		
		if (val < 0) {
			isNeg = true;
		}
		
		if (!(Math.abs(val - integerPart) < MINIMUM)) {
			StringBuffer bf = new StringBuffer();
			bf.append("#.");
			
			for ( int i = (isNeg)? 2: 1; i <= 13 - dispDigit; i++) {
				bf.append('#');
			}
			 pattern = bf.toString();			
		}
				
		DecimalFormat dec = new DecimalFormat(pattern);
		return dec.format(val);
	}
	
	/**
	 * Leaves decimal input. In the operand-one states this returns to WAIT_OPERAND_ONE, and in the
	 * operand-two states it sets canReplaceOp2, so the next digit starts a new number.
	 */
	private void replaceCurrentValue(double val) {
		resetDotFactor();
		switch (mState) {
	    	case WAIT_OPERAND_ONE:
	    		// fall through
	    	case HAS_OPERAND_ONE:
	    		mOperand1 = val;
	    		// Leaving WAIT_OPERAND_ONE here means the recalled value is shown and used by an
	    		// operator, but a following digit replaces it instead of being appended.
	    		mState = WAIT_OPERAND_ONE;
	    		break;
	    	case WAIT_OPERAND_TWO:    		
	    		mOperand2 = val;
	    		mState = HAS_OPERAND_TWO;
	    		canReplaceOp2 = true;
	    		break;
	    	case HAS_OPERAND_TWO:
	    		mOperand2 = val;
	    		canReplaceOp2 = true;
	    		break;
    	}
	}
	
	/**
	 * Returns the value the display shows, which stays operand one in WAIT_OPERAND_TWO until a
	 * digit of operand two is entered.
	 */
	private double getCurrentValue() {
		double val = 0;
		
		switch (mState) {
	    	case WAIT_OPERAND_ONE:
	    		// fall through
	    	case HAS_OPERAND_ONE:
	    		val = mOperand1;
	    		break;
	    	case WAIT_OPERAND_TWO:    		
	    		val = mOperand1;
	    		break;
	    	case HAS_OPERAND_TWO:
	    		val = mOperand2;
	    		break;
    	}
		
		return val;
	}
	
	/**
	 * Returns the label of the pending operator as +, -, the multiplication sign or the division
	 * sign; it is empty while hidden or when no operator is set.
	 */
	private String getOperatorString () {
		String op = "";
		
		if (toShowOperator) {
			switch(mLastAction) {
				case MULTIPLY:
					op = "\u00d7";
					break;
				case DIVIDE:
					op = "\u00f7";
					break;
				case ADDITION:
					op = "+";
					break;
				case SUBTRACTION:
					op = "-";
					break;
			}
		}
		return op;
	}
	
	/**
	 * Clears the calculation, the held-back step, save mode and decimal input, but keeps the
	 * record slots; hardReset also empties those.
	 */
	private void reset () {
		mOperandTemp = 0.0;
		mActionTemp = -1;
		mOperand1 = 0.0;
		mOperand2 = 0.0;
		mLastAction = -1;
		mState = WAIT_OPERAND_ONE;
		isSaveState = false;
		resetDotFactor();
	}
	
	private void hardReset () {
		reset();
		for (int i = 0; i < isRecorded.length; i++) {
			isRecorded[i] = false;
		}
	}
	
	private void enterSaveState() {
		isSaveState = true;
	}
	
	private void leaveSaveState() {
		isSaveState = false;
	}
	
	/**
	 * Appends a digit to the operand chosen by mState. Whole digits shift left, so 4 then 2 gives
	 * 4 × 10 + 2 = 42. After a dot, base is 1 and mDotFactor shrinks tenfold per digit, so 1 . 2 5
	 * gives 1 + 2 × 0.1 = 1.2, then 1.2 + 5 × 0.01 = 1.25. A WAIT state starts the operand from
	 * the digit alone.
	 */
	private void handleNumber (int number) {
		int base = (isDot)? 1: 10;
		mDotFactor = (isDot)? mDotFactor / 10: 1;
		
		switch (mState) {
	    	case WAIT_OPERAND_ONE:
	    		mOperand1 = new Double(number);
	    		mState = HAS_OPERAND_ONE;
	    		break;
	    	case WAIT_OPERAND_TWO:    		
	    		mOperand2 = new Double(number);
	    		mState = HAS_OPERAND_TWO;
	    		canReplaceOp2 = false;
	    		break;
	    	case HAS_OPERAND_ONE:
	    		mOperand1 = mOperand1 * base + number * mDotFactor;
	    		break;
	    	case HAS_OPERAND_TWO:
	    		if (canReplaceOp2) {
	    			mOperand2 = new Double(number);
	    			canReplaceOp2 = false;
	    		} else {
	    			mOperand2 = mOperand2 * base + number * mDotFactor;
	    		}	    		
	    		break;
    	} 
	}
	
	private void resetDotFactor () {
		isDot = false;
		mDotFactor = 1;
	}
	
	private void handleUnaryOperator (int operator) {
		switch(operator) {
			case NEGATE:
			// reverse negative and positive
				if ( mState == HAS_OPERAND_ONE || mState == WAIT_OPERAND_ONE) {
					mOperand1 = -mOperand1;	
				} else if (mState == HAS_OPERAND_TWO || mState == WAIT_OPERAND_TWO) {
					mOperand2 = -mOperand2;						
				}				
				
				break;
			case DOT:			
				isDot = true;
				// A dot before any digit, or right after a recalled operand two, starts the operand
				// at 0, so dot then 5 gives 0.5.
				if (mState == WAIT_OPERAND_ONE) {
					mOperand1 = 0.0;
					mState = HAS_OPERAND_ONE;
				} else if (mState == WAIT_OPERAND_TWO || (mState == HAS_OPERAND_TWO && canReplaceOp2)) {
					mOperand2 = 0.0;
					mState = HAS_OPERAND_TWO;
					canReplaceOp2 = false;
				}
				
				break;
			case BACK:
				boolean isDecimal = false;
				int dotFactorExp = 0;		
				Double operand = null;
				if ( mState == HAS_OPERAND_ONE || mState == WAIT_OPERAND_ONE) {
					operand = mOperand1;
				} else if (mState == HAS_OPERAND_TWO || mState == WAIT_OPERAND_TWO) {
					operand = mOperand2;				
				}
				
				// if the display value was just evaluated, clear it instead of
				// removing the last digit.
				if (wasEvaluated) {
					operand = 0.0;
					resetDotFactor();
				} else {
					// getLastDigit returns the last shown digit with its place value and sign. For
					// 1.25 it gives 0.05 and getExpOfValue gives 2, so the operand becomes 1.2.
					// For 123 it gives 3 and the operand becomes (123 - 3) / 10 = 12; for -123 it
					// gives -3 and the result is -12.
					double lastDigit = getLastDigit(operand);
				
					dotFactorExp = getExpOfValue(lastDigit);	
					if (Math.abs(lastDigit) < 1) {						
						// the last digit is a decimal one, drop it and keep the scale
						operand = operand - lastDigit;
						isDecimal = true;			
					} else {
						operand = (operand - lastDigit) / 10;
					}
				}				
				
				if (mState == HAS_OPERAND_ONE || mState == WAIT_OPERAND_ONE) {
					mOperand1 = operand;
				} else if (mState == HAS_OPERAND_TWO || mState == WAIT_OPERAND_TWO) {
					mOperand2 = operand;				
				}
				
				// Applies only while typing decimals: removing 0.05 from 1.25 gives exponent 2 and
				// factor 0.1, so a following 7 makes 1.27; removing 0.2 from 1.2 gives factor 1,
				// which ends decimal input and leaves 1.
				if (isDot && isDecimal) {
					// one place above the removed digit, as handleNumber divides it by 10 before
					// use, so the next digit takes the removed digit's place.
					mDotFactor = Math.pow(10, 1 - dotFactorExp);
					
				// if the mDotFactor value is not less than one, the operand has
				// no decimal part left, so leave decimal input mode.
					if (mDotFactor >= 1.0) {
						resetDotFactor();
					}
				}				
				break;
		}
	}
	
	/**
	 * Keeps at most one addition or subtraction held back in mOperandTemp and mActionTemp. For 2 +
	 * 3 ×, the 2 and + are set aside and 3 becomes operand one; then 4 = computes 3 × 4 = 12 and
	 * folds in 2 + 12 = 14.
	 */
	private void handleBinaryOperator (int operator) {
		toShowOperator = true;
		switch (mState) {
	    	case WAIT_OPERAND_ONE:
	    		// fall through
	    	case HAS_OPERAND_ONE:
	    		mOperand2 = mOperand1;
	    		mLastAction = operator;	    		
	    		mState = WAIT_OPERAND_TWO;
	    		break;
	    	case WAIT_OPERAND_TWO:
	    		// A second operator tap before any digit of operand two only swaps the operator.
	    		mLastAction = operator;
	    		break;
	    	case HAS_OPERAND_TWO:
	    		if (isLowPriority(mLastAction)) {
	    			if (isLowPriority(operator)) {
	    				// Two additive steps in a row run left to right, so 2 + 3 - shows 5 and
	    				// waits.
	    				evaluate(false);
	    				mLastAction = operator;
	    				mOperand2 = mOperand1;
	    				mState = WAIT_OPERAND_TWO;
	    			} else {	    				
	    				mOperandTemp = mOperand1;
	    				mActionTemp = mLastAction;
	    				mOperand1 = mOperand2;
	    				mLastAction = operator;	    				
	    				mState = WAIT_OPERAND_TWO;
	    			}
	    		} else {
	    			// A following + or - also folds in the held-back step (2 + 3 × 4 + shows 14),
	    			// while × or ÷ keeps it waiting (2 + 3 × 4 × shows 12).
	    			evaluate(isLowPriority(operator));
	    			mLastAction = operator;
	    			mOperand2 = mOperand1;
		    		mState = WAIT_OPERAND_TWO;	    			
	    		}
	    		
		    	break;
    	}
		// no decimal
		resetDotFactor();
	}

	private boolean isLowPriority (int action) {
		return (action == ADDITION || action == SUBTRACTION);
	}
	
	/**
	 * Writes mLastAction applied to both operands into mOperand1; with evalTemp set, the held-back
	 * step takes that result as its right side. Before any operator is chosen nothing changes.
	 */
	private void evaluate (boolean evalTemp) {
		if (mLastAction != -1) {
			mOperand1 = operate(mLastAction, mOperand1, mOperand2);
			if (mActionTemp != -1 && evalTemp) {
				mOperand1 = operate(mActionTemp, mOperandTemp, mOperand1);	
				mActionTemp = -1;
				mOperandTemp = 0;	
			}			
			mState = WAIT_OPERAND_ONE;
			// no decimal
			resetDotFactor();
			
			isEvaluated = true;
		} 
	}
	
	private void evaluatePercent (boolean evalTemp) {
		if (mLastAction != -1) {
			// Operand two counts as a percentage: 200 + 10 % gives 200 + 200 × 0.1 = 220, 200 × 10
			// % gives 20, and 200 ÷ 10 % gives 2000.
			mOperand1 = operatePercent(mLastAction, mOperand1, mOperand2 * 0.01);
			if (mActionTemp != -1 && evalTemp) {
				mOperand1 = operate(mActionTemp, mOperandTemp, mOperand1);		
				mActionTemp = -1;
				mOperandTemp = 0;			
			}			
			mState = WAIT_OPERAND_ONE;
			// no decimal
			resetDotFactor();	
			
			isEvaluated = true;
		} 
	}
	
	/**
	 * Any other action code returns op1 unchanged; division by zero follows double arithmetic and
	 * yields an infinity or NaN rather than throwing.
	 */
	private double operate (int action, double op1, double op2) {
		double v = op1;
		switch (action) {
			case ADDITION:
				v = op1 + op2;
				break;
			case SUBTRACTION:
				v = op1 - op2;
				break;
			case MULTIPLY:
				v = op1 * op2;
				break;
			case DIVIDE:
				v = op1 / op2;
				break;
		}

		return v;
	}
	
	private double operatePercent (int action, double op1, double op2) {
		double v = op1;
		switch (action) {
			case ADDITION:
				v = op1 + op1 * op2;
				break;
			case SUBTRACTION:
				v = op1 - op1 * op2;
				break;
			case MULTIPLY:
				v = op1 * op2;
				break;
			case DIVIDE:
				v = op1 / op2;
				break;
		}

		return v;
	}
	
	/**
	 * Works from the display text, so the digit matches what is shown. With a point, it scales
	 * until the last digit is the first decimal, keeps that fraction and scales back: "1.25" gives
	 * factor 10, then 12.5 - 12 = 0.5, then 0.05. Without a point, the remainder by 10 keeps the
	 * sign.
	 */
	private double getLastDigit (double val) {
		String v = getDisplayNumber(val);
		
		double lastDigit;
		int dotIdx = v.indexOf('.');
		
		if (dotIdx != -1) {
			double dVal = Double.parseDouble(v);
			double factor = Math.pow(10, v.length() - 1 - dotIdx - 1);
			lastDigit = dVal * factor;
			lastDigit = (lastDigit - (long)lastDigit) / factor;	
			
			Log.e("debug", "last digit : " + lastDigit);
		}  else {
			lastDigit = val % 10;
		}
		
		return lastDigit;
	}
	
	/**
	 * Counts the digits after the point as the display shows them, so 0.03 gives 2 and 3.0 gives 0.
	 */
	private int getExpOfValue (double val) {
		String v = getDisplayNumber(val);
		int exp = 0;
		int dotIdx = v.indexOf('.');
		
		if (dotIdx != -1) {
			exp = v.length() - 1 - dotIdx;
		}
		
		return exp;
	}
}
