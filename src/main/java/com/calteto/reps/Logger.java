/*
 * Logs messages at error level while isDebug is true, replacing null with fixed text.
 */
package com.calteto.reps;

import android.util.Log;

public class Logger {
	public static final boolean isDebug = true;

	public static void WriteLog(String statement) {
		if(isDebug) {
			if(statement == null) {
				statement = "Undefined error";
			}
			Log.e("RepsLog: ", statement);
		}
	}
}
