/*
 * Native extension entry point: createContext keeps one ExtensionContext in a static field that
 * the static helpers use to send status events to ActionScript, so they work only between
 * createContext and dispose.
 */
package nl.taldalia.ane.inappbilling;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import org.json.JSONObject;

public final class Extension 
implements FREExtension
{
	public static ExtensionContext context;

	private static Boolean _debug = false;
	
	public static void log(String tag, String msg){
		if(_debug)
			Log.d(tag, msg);
	}
	
	public static void dispatchStatusEvent(String eventType)
    {
		context.dispatchStatusEventAsync(eventType, "");
    }
	
	public static void dispatchStatusEvent(String eventType, JSONObject data)
    {
		context.dispatchStatusEventAsync(eventType, data.toString());
    }
	
	public void initialize(){}
	
	public FREContext createContext(String type){
		
		// Only the exact type "debug" enables log output; null or any other type disables it.
		_debug = (type != null && type.equals("debug"));
		
		context = new ExtensionContext();
		
		return context;
	}
	
	public void dispose(){
	    context = null;
	}
}
