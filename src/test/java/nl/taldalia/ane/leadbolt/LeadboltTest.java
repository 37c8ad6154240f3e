/*
 * Checks the ad extension through AirHost by the status events and log lines left by showing and
 * hiding an ad, by callbacks called on AdActivity, and by bad arguments.
 */
package nl.taldalia.ane.leadbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import nl.taldalia.ane.AirHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LeadboltTest {
	private final AirHost host = new AirHost();

	private boolean logged(String message) {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
	}

	@Test
	public void showAdThenHideAd() throws Exception {
		host.load("leadbolt", "debug");
		host.call("showAd", "123");
		host.call("hideAd");
		assertEquals(List.of("adShow ", "adHide "), host.events);
		// Only the debug context type logs this line; with a null type it is absent, as the next
		// test checks.
		assertTrue(logged("call 123"));
	}

	@Test
	public void clickAndCloseFromTheAd() throws Exception {
		host.load("leadbolt", null);
		host.call("showAd", "123");
		// Calls the activity's callbacks directly as the ad would, and runAndroid then runs what
		// they posted.
		AdActivity.instance.onAdClicked();
		AdActivity.instance.onAdClosed();
		host.runAndroid();
		assertEquals(List.of("adShow ", "adClick ", "adHide "), host.events);
		assertFalse(logged("call 123"));
	}

	@Test
	public void failedLoadAndMissingArgument() throws Exception {
		host.load("leadbolt", null);
		host.call("showAd", "abc");
		// A non-numeric id gives adFail; a missing argument only logs Argument error. and adds no
		// event.
		assertEquals(List.of("adFail "), host.events);
		host.call("showAd");
		assertEquals(List.of("adFail "), host.events);
		assertTrue(logged("Argument error."));
	}
}
