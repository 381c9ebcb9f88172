package com.app.sdk.log;

import android.util.Log;

/**
 * Debug log of the API calls. Writes nothing unless logging is on; the details (URL, payload)
 * are written only when verbose is on too.
 */
public class ApiLogger {

	private static ApiLogger instance;
	private boolean logging;
	private boolean verbose;

	public static synchronized ApiLogger getInstance() {
		if ( instance == null )
			instance = new ApiLogger();
		return instance;
	}

	public void setLogging(boolean logging) {
		this.logging = logging;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void log(String tag, String method, String httpVerb, String details) {
		if ( !logging )
			return;
		if ( verbose )
			Log.d(tag, method + " " + httpVerb + " " + details);
		else
			Log.d(tag, method + " " + httpVerb);
	}
}
