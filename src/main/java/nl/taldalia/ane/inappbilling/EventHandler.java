package nl.taldalia.ane.inappbilling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import java.lang.reflect.Method;

import nl.taldalia.ane.inappbilling.services.BillingService;

import org.json.JSONException;
import org.json.JSONObject;


public class EventHandler {
	private static String TAG = EventHandler.class.getName();
	
    /**
     * Parameter types of Activity.startIntentSender, used to look the method up by reflection.
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
       IntentSender.class, Intent.class, int.class, int.class, int.class
    };
    
    private Method _startIntentSender;
    
	public EventHandler(){
    	// If the lookup fails, the field stays null and buyPageIntentResponse fails later inside
    	// its catch block.
    	try {_startIntentSender = Extension.context.getActivity().getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);} catch (NoSuchMethodException e)  {e.printStackTrace();}
	}
	
    public void checkBillingSupportedResponse(boolean supported, String type){
    	// The unsupported event name is spelled "servicNotSupported"; listeners must match that
    	// exact string.
    	if(supported)
			Extension.dispatchStatusEvent("serviceReady");
    	else
			Extension.dispatchStatusEvent("servicNotSupported");
	}
    
    public void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
    {
       try {
           // The three zeros are the fill-in intent flags mask, flags values and extra flags, so
           // the intent is passed unchanged.
           Object[] mStartIntentSenderArgs = new Object[5];
           mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
           mStartIntentSenderArgs[1] = intent;
           mStartIntentSenderArgs[2] = 0;
           mStartIntentSenderArgs[3] = 0;
           mStartIntentSenderArgs[4] = 0;
           // Any failure, including a null method or activity, is only logged, and no event
           // reaches the ActionScript side.
           _startIntentSender.invoke(Extension.context.getActivity(), mStartIntentSenderArgs);
       } catch (Exception e) {
           Log.e(TAG, "error starting activity", e);
       }
    }

	/**
     * Called when a response code is received for a RequestPurchase request.
     * Used for reporting errors and for acknowledging that an order was sent
     * to the server; purchase state changes are reported through purchaseResponse.
     * 
     * @param request the original request
     * @param responseCode the response code received for the request
     */
    public void responseCodeReceived(Context context, BillingService.RequestPurchase request, Consts.ResponseCode responseCode){
    	
    	JSONObject data = new JSONObject();                           
    	try                                                                 
    	{                                                                   
    		// If the put fails, the event is still sent with an empty data object.
    		data.put("productID", request.mProductId);      
    	} catch (JSONException e) {                                         
    		e.printStackTrace(); 
		}
    	
    	// A success code only means the order reached the server; the final result arrives through
    	// purchaseResponse, so no event is sent here.
    	if(responseCode == Consts.ResponseCode.RESULT_OK){
    		Log.d(TAG, "purchase was successfully sent to server id: "+request.mProductId+" responseCode: "+responseCode);
    		
    	}else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED){
    		Log.d(TAG, "user canceled purchase: prod id: "+request.mProductId+" responseCode: "+responseCode);
    		
    		Extension.dispatchStatusEvent("purchaseUserCancel", data);
    	}else{
    		Log.d(TAG, "purchase failed id: "+request.mProductId+" responseCode: "+responseCode);
    		
    		//something went wrong during the purchase
    		
    		Extension.dispatchStatusEvent("purchaseFail", data);
    	}
    }
    
    /**
     * Called when a response code is received for a RestoreTransactions request.
     * 
     * @param request the original request
     * @param responseCode the response code received for the request
     */
    public void responseCodeReceived(Context context, BillingService.RestoreTransactions request, Consts.ResponseCode responseCode){
    	if (responseCode == Consts.ResponseCode.RESULT_OK) 
    	{
    		Log.d(TAG, "completed responseCodeReceived request");
    		
    		// a refresh request has now completed
    		
    		Extension.dispatchStatusEvent("transactionsRestoreSuccess");
    			
    	} else {
    		// a refresh request failed
    		
    		Log.d(TAG, "responseCodeReceived error: "+responseCode);
    		
    		Extension.dispatchStatusEvent("transactionsRestoreFail");
    	}
    }
    
	public void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String payload){	
		
		JSONObject data = new JSONObject(); 
		
		try {
			// The enum is stored as an object and appears in the JSON string through its name.
			data.put("purchaseState", purchaseState);   
			data.put("productID", productId);
			data.put("orderID", orderId);
			data.put("purchaseTime", purchaseTime); 
			data.put("payload", payload);         
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		// Any state other than these three is dropped without an event.
		switch (purchaseState)
		{
		
		case PURCHASED:
			Extension.dispatchStatusEvent("purchaseSuccess", data);
			break;
			
		case CANCELED:
			Extension.dispatchStatusEvent("purchaseCancel", data);
			break;
		
		case REFUNDED:
			Extension.dispatchStatusEvent("purchaseRefund", data);
			break;
			
		default:
			// Unmanaged PurchaseState. Do nothing.
			break;
					
		}
	}
}
