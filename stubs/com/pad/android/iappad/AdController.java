// Stand-in for the Leadbolt ad SDK, which no registry serves, and for its ad network, which is not
// rebuilt: a numeric section id loads an ad, any other fails. Clicks and closing come from the user,
// through the listener.
package com.pad.android.iappad;

import android.app.Activity;

import com.pad.android.listener.AdListener;

public class AdController {
	private final String sectionId;
	private final AdListener listener;

	public AdController(Activity activity, String sectionId, AdListener listener) {
		this.sectionId = sectionId;
		this.listener = listener;
	}

	public void loadAd() {
		if (sectionId != null && sectionId.matches("[0-9]+")) {
			listener.onAdLoaded();
		} else {
			listener.onAdFailed();
		}
	}

	public void destroyAd() {
		// The stand-in shows nothing, so there is nothing to free.
	}
}
