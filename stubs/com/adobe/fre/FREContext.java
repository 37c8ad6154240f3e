// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves: an extension
// context. The host (AIR's part) attaches the app's activity and takes the status events.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {
	private Activity activity;
	private BiConsumer<String, String> statusEvents;

	/** Done by AIR once the extension has created the context. */
	public void attach(Activity activity, BiConsumer<String, String> statusEvents) {
		this.activity = activity;
		this.statusEvents = statusEvents;
	}

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		// Runs at once here; AIR delivers it asynchronously.
		statusEvents.accept(code, level);
	}
}
