/*
 * Holds the one shared ExtensionContext and a debug flag, both set when AIR creates the context.
 * The ad activity and function classes reach AIR only through these statics: they log when debug
 * is on and send status events whose level is the event name.
 */
package nl.taldalia.ane.leadbolt;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import org.json.JSONObject;

public final class Extension implements FREExtension {

	// statics -----------------------------------------------------------

	public static ExtensionContext context;

	private static Boolean _debug = false;

	// public statics ----------------------------------------------------

	public static void log(final String tag, final String msg) {
		if (_debug) {
			Log.d(tag, msg);
		}
	}

	public static void dispatchStatusEvent(final String eventType) {
		context.dispatchStatusEventAsync(eventType, "");
	}

	public static void dispatchStatusEvent(final String eventType,
			final JSONObject data) {
		context.dispatchStatusEventAsync(eventType, data.toString());
	}

	// public -----------------------------------------------------------

	@Override
	public FREContext createContext(final String contextType) {
		// Only the exact context type "debug" turns logging on; null or any other type turns it
		// off.
		_debug = contextType != null && contextType.equals("debug");
		context = new ExtensionContext();
		return context;
	}

	@Override
	public void initialize() {
	}

	@Override
	public void dispose() {
		context = null;
	}

}
