package nl.taldalia.ane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.taldalia.ane.inappbilling.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host example: plays AIR's part under Robolectric. It loads nl.taldalia.ane.(-Dane).Extension,
 * creates its context (-Dcontext), calls the functions of -Dcalls ("fn arg arg; fn arg", the word
 * null for an ActionScript null), lets Android run after each call, and prints each status event as
 * "code level". Run with -Dtest=AirHost; the tests drive the jobs through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {
	/**
	 * Each event as "code level". An empty level leaves a trailing space, as in "serviceReady ".
	 */
	public final List<String> events = new ArrayList<String>();
	/** Every activity that the code started, the extension's own and others (the store's buy page). */
	public final List<Intent> startedActivities = new ArrayList<Intent>();
	/** Android's part: the store's billing service, bound for the store's bind intent. */
	public MarketBillingService store;
	public Application application;

	private String extensionPackage;
	private FREContext context;
	private Map<String, FREFunction> functions;
	/**
	 * Built from started intents of the extension's package, and kept until they finish.
	 */
	private final List<ActivityController<? extends Activity>> launched = new ArrayList<ActivityController<? extends Activity>>();

	@Test
	public void run() throws Exception {
		load(System.getProperty("ane"), System.getProperty("context"));
		// An empty -Dcalls gives one empty word, which is skipped.
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split("\\s+");
			if (!words[0].isEmpty())
				call(words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	public AirHost load(String ane, String contextType) throws Exception {
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		application = activity.getApplication();
		store = new MarketBillingService(application);
		// Binding this exact intent hands the extension the test's store. Tests read and drive it
		// through the store field.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()), store);

		// For example, "inappbilling" loads nl.taldalia.ane.inappbilling.Extension. The prefix
		// also picks which started activities get launched.
		extensionPackage = "nl.taldalia.ane." + ane + ".";
		FREExtension extension = (FREExtension) Class.forName(extensionPackage + "Extension").getDeclaredConstructor().newInstance();
		extension.initialize();
		context = extension.createContext(contextType);
		context.attach(activity, (code, level) -> {
			events.add(code + " " + level);
			System.out.println(code + " " + level);
		});
		functions = context.getFunctions();
		return this;
	}

	public void call(String function, String... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
			objects[i] = args[i].equals("null") ? null : FREObject.newObject(args[i]);
		// An unknown function name throws NullPointerException.
		functions.get(function).call(context, objects);
		// Tests read events straight after call, so Android runs until still first.
		runAndroid();
	}

	/** Runs the main looper, launches the extension's started activities and destroys the finished ones, until all is still. */
	public void runAndroid() throws Exception {
		// Repeats while something changed, since a started or finished activity can post more
		// work.
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent started = shadowOf(application).getNextStartedActivity();
			if (started != null) {
				busy = true;
				startedActivities.add(started);
				// Other activities, such as the store's BUY_PAGE, are only recorded. An intent
				// without a component is never launched.
				if (started.getComponent() != null && started.getComponent().getClassName().startsWith(extensionPackage)) {
					Class<? extends Activity> activityClass = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
					launched.add(Robolectric.buildActivity(activityClass, started).setup());
				}
			}
			for (Iterator<ActivityController<? extends Activity>> it = launched.iterator(); it.hasNext();) {
				ActivityController<? extends Activity> controller = it.next();
				if (controller.get().isFinishing()) {
					// Runs the rest of the finishing activity's lifecycle.
					controller.pause().stop().destroy();
					it.remove();
					busy = true;
				}
			}
		}
	}
}
