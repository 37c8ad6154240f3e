/*
 * Maps the AIR function names showAd and hideAd to handlers. showAd reads an ad id and starts the
 * ad activity with it, while hideAd finishes whichever ad activity last stored itself in its
 * static instance field.
 */
package nl.taldalia.ane.leadbolt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

public final class ExtensionContext extends FREContext {

	// functions ---------------------------------------------------------

	@Override
	public Map<String, FREFunction> getFunctions() {
		final Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("showAd", new ShowAdFunction());
		functionMap.put("hideAd", new HideAdFunction());
		return functionMap;
	}

	// lifecycle ---------------------------------------------------------

	@Override
	public void dispose() {
	}

	// function classes --------------------------------------------------

	class ShowAdFunction implements FREFunction {

		private Intent _intent;

		@Override
		public FREObject call(final FREContext context, final FREObject[] args) {
			FREObject result = null;

			String adID;
			try {
				// The first argument must convert to a string; if it is missing or of another
				// type, the error is logged and no activity starts.
				adID = args[0].getAsString();
			} catch (Exception e) {
				Log.e(getClass().getName(), "Argument error.", e);
				return null;
			}

			Extension.log(getClass().getName(), "call " + adID);

			final Context ctx = Extension.context.getActivity()
					.getApplicationContext();
			// The intent is built once per handler and reused, with only its extra changing. The
			// application context has no task, so NEW_TASK is needed, and REORDER_TO_FRONT lets an
			// open ad activity receive the new id instead of starting a second copy.
			if (_intent == null) {
				_intent = new Intent(ctx, AdActivity.class);
				_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}

			_intent.putExtra("adID", adID);
			ctx.startActivity(_intent);

			return result;
		}
	}

	class HideAdFunction implements FREFunction {

		private Intent _intent;

		@Override
		public FREObject call(final FREContext context, final FREObject[] args) {
			FREObject result = null;
			Extension.log(getClass().getName(), "call");
			// Nothing happens if no ad activity has been created yet.
			if (AdActivity.instance != null) {
				AdActivity.instance.hide();
			}
			return result;
		}
	}

}
