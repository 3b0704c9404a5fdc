/*
 * Shows an Android date dialog on the UI thread. It starts at the year, month and day given as the
 * first three arguments, and the fourth argument decides whether older dates are allowed. A choice
 * is reported to page script by loading a javascript: URL that calls
 * window.plugins.datePicker._dateSelected, and a cancel calls _cancelClicked. execute returns OK
 * as soon as the dialog is queued, before anything is chosen.
 */
package com.norrelin.pgplugins;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;

public class DatePicker extends Plugin {
	
	public DatePicker() {
		
	}

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult					result = null;
		
		try {
			// The month goes to the dialog unchanged, so it must be in the zero-based form the
			// Android picker uses; the same zero-based month comes back in _dateSelected.
			final int 					cyear = args.getInt(0);
			final int 					cmonth = args.getInt(1);
			final int 					cday = args.getInt(2);
			final boolean 				allowOldDates = args.getBoolean(3);
			
			final DatePicker			picker = this;
			
			DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					String code = "javascript:window.plugins.datePicker._dateSelected([ " +
								year + ", " +
								monthOfYear + ", " +
								dayOfMonth + " ]);";
					System.out.println(code);
					picker.webView.loadUrl(code);
				}
			};
			
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					String code = "javascript:window.plugins.datePicker._cancelClicked();";
					System.out.println(code);
					picker.webView.loadUrl(code);
				}
			};
			
			Runnable dateSelector = new Runnable() {
				public void run() {
					CustomDatePickerDialog 	datePickerDialog = new CustomDatePickerDialog(DatePicker.this, ctx, onDateSetListener, cyear, cmonth, cday, allowOldDates, cyear, cmonth, cday);
					datePickerDialog.setOnCancelListener(onCancelListener);
					datePickerDialog.show();
				}
			};
			
			// The dialog must be created and shown on the UI thread, while execute may run on
			// another thread.
			ctx.runOnUiThread(dateSelector);
			
			result = new PluginResult(PluginResult.Status.OK);
		}
		catch (JSONException e) {
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		
		return result;
	}
}
