/*
 * A date dialog that can stop the user from picking a day earlier than a given minimum. When older
 * dates are not allowed, any earlier choice snaps back to that minimum. DatePicker builds it with
 * the start date as both the opening and the minimum date.
 */
package com.norrelin.pgplugins;

import android.app.DatePickerDialog;
import android.content.Context;

class CustomDatePickerDialog extends DatePickerDialog {

	private final boolean allowOldDates;
	private final int cyear;
	private final int cmonth;
	private final int cday;

	private final DatePicker owner;
	
	public CustomDatePickerDialog(DatePicker picker, Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, boolean allowOldDates, int cyear, int cmonth, int cday) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		
		this.owner = picker;
		
		this.allowOldDates = allowOldDates;
		this.cyear = cyear;
		this.cmonth = cmonth;
		this.cday = cday;
	}

	public CustomDatePickerDialog(DatePicker picker, Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, boolean allowOldDates, int cyear, int cmonth, int cday) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		
		this.owner = picker;
		
		this.allowOldDates = allowOldDates;
		this.cyear = cyear;
		this.cmonth = cmonth;
		this.cday = cday;
	}

	@Override
	public void onDateChanged(android.widget.DatePicker view, int year, int month, int day) {

		// Compares the year, then the month, then the day. With a minimum of (Y, 4, 15), choosing
		// (Y, 4, 9) or (Y, 3, 30) is reset, while (Y, 5, 1) is kept. Months are the indices the
		// Android picker passes.
		if (!allowOldDates) {
			 if (year < cyear || 
			 (year == cyear && month < cmonth) ||
			 (year == cyear && month == cmonth && day < cday))
			 {
				 this.updateDate(cyear, cmonth, cday);
			 }
		}
	}
}
