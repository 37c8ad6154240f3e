package nl.taldalia.ane.leadbolt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pad.android.iappad.AdController;
import com.pad.android.listener.AdListener;

/**
 * Full-screen host for one ad, started by ShowAdFunction; the ad id arrives as the "adID" intent
 * extra.
 */
public final class AdActivity extends Activity implements AdListener {

	public static AdActivity instance;

	private AdController _adController;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String adID = this.getIntent().getStringExtra("adID");
		// Stored before the ad loads so HideAdFunction can reach this activity while it is open.
		instance = this;

		Extension.log(getClass().getName(), "onCreate" + adID);

		// This activity is both the Android host and the listener, so the ad callbacks below land
		// here.
		_adController = new AdController(this, adID, this);
		_adController.loadAd();
	}

	/** ShowAdFunction's REORDER_TO_FRONT brings this open activity forward with a new "adID". */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		_adController.destroyAd();
		_adController = new AdController(this, intent.getStringExtra("adID"), this);
		_adController.loadAd();
	}

	@Override
	public void onDestroy() {
		Extension.log(getClass().getName(), "onDestroy");
		// Null after a failed load, so "adHide" is sent only when an ad controller still exists.
		if (_adController != null) {
			_adController.destroyAd();
			Extension.dispatchStatusEvent("adHide");
		}
		super.onDestroy();
	}

	public void onAdLoaded() {
		// Called when ad is loaded
		Extension.dispatchStatusEvent("adShow");
	}

	public void onAdFailed() {
		// Called when ad fails to load
		Extension.dispatchStatusEvent("adFail");
		// Cleared before finishing so onDestroy neither destroys the failed ad nor sends "adHide"
		// after "adFail".
		_adController = null;
		hide();
	}

	public void onAdClosed() {
		// Called when ad is closed
		hide();
	}

	public void onAdClicked() {
		// Called when ad is clicked
		Extension.dispatchStatusEvent("adClick");
	}

	public void onAdCompleted() {
		// Called when ad is completed
		Extension.log(getClass().getName(), "onAdCompleted");
	}

	public void onAdProgress() {
		// Called when ad reports progress
		Extension.log(getClass().getName(), "onAdProgress");
	}

	public void onAdAlreadyCompleted() {
		// Called when ad is already completed
		Extension.log(getClass().getName(), "onAdAlreadyCompleted");
	}

	public void onAdPaused() {
		// Called when ad is paused
		Extension.log(getClass().getName(), "onAdPaused");
	}

	public void onAdResumed() {
		// Called when ad is resumed
		Extension.log(getClass().getName(), "onAdResumed");
	}

	public void onAdHidden() {
		// Called when ad is hidden
		Extension.log(getClass().getName(), "onAdHidden");
	}

	public void hide() {
		finish();
	}
}
