// Stand-in for the Leadbolt ad SDK, which no registry serves: the callbacks of an ad.
package com.pad.android.listener;

public interface AdListener {
	void onAdLoaded();

	void onAdFailed();

	void onAdClosed();

	void onAdClicked();

	void onAdCompleted();

	void onAdProgress();

	void onAdAlreadyCompleted();

	void onAdPaused();

	void onAdResumed();

	void onAdHidden();
}
