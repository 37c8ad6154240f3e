/*
 * Exposes three ActionScript-callable functions that drive in-app billing. initBillingService must
 * run first: it stores the public key for Security, builds the static BillingService, attaches an
 * EventHandler and checks support. purchaseItem and restoreManagedTransactions then call that same
 * service, so they rely on it already being set. Results reach ActionScript as status events
 * rather than return values, so each function returns null.
 */
package nl.taldalia.ane.inappbilling;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

import nl.taldalia.ane.inappbilling.services.BillingService;
import nl.taldalia.ane.inappbilling.services.Security;

public class ExtensionContext 
extends FREContext
{
	/**
	 * Static, so one service is shared by all contexts and replaced each time initBillingService
	 * runs.
	 */
	private static BillingService _billingService;
	
    @Override
    public void dispose()
    {
    	
    }

	@Override
	public Map<String, FREFunction> getFunctions() 
	{
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		// These keys are the names ActionScript uses to call each function.
		functionMap.put( "initBillingService", new InitBillingServiceFunction() );
		functionMap.put( "purchaseItem", new PurchaseItemFunction() );
		functionMap.put( "restoreManagedTransactions", new RestoreManagedTransactionsFunction() );
				
		return functionMap;
	}
	
	class InitBillingServiceFunction
    implements FREFunction
    {
    	@Override
    	public FREObject call(FREContext context, FREObject[] args) 
    	{
    		FREObject result = null;
    		
    		String publicKey;

    		try
    		{
    			publicKey	= args[0].getAsString();
    		}
    		
    		catch (Exception e)
    		{
    			Log.e(getClass().getName(), "Argument error.", e);
    			return null;
    		}
    		
    		Extension.log(getClass().getName(), "call");
    		
    		Security.base64EncodedPublicKey = publicKey;
    		
    		_billingService = new BillingService();
    		_billingService.setEventHandler(new EventHandler());
    		_billingService.setContext(Extension.context.getActivity().getApplicationContext());
    		_billingService.checkBillingSupported("inapp");
    		
    		return result;
    	}
    }
	
    class PurchaseItemFunction
    implements FREFunction
    {
    	@Override
    	public FREObject call(FREContext context, FREObject[] args) 
    	{
    		FREObject result = null;
    		
    		String itemID;
    		String payload;
    		
    		try{
    			itemID	= args[0].getAsString();
    			// A null second argument gives a null payload. A missing second argument (args of
    			// length 1) throws and is caught, so the call logs, does nothing and returns null.
    			payload	= (args[1] == null) ? null : args[1].getAsString();
    		}catch (Exception e){
    			Log.e(getClass().getName(), "Argument error.", e);
    			return null;
    		}
    		
    		Extension.log(getClass().getName(), "call Item itemID: "+itemID+" ~ payload: "+payload);
    		
    		// The product type is fixed to "inapp" for every purchase.
    		_billingService.requestPurchase(itemID, "inapp", payload);
    	
    		return result;
    	}
    }
    
    class RestoreManagedTransactionsFunction
    implements FREFunction
    {
    	@Override
    	public FREObject call(FREContext context, FREObject[] args) 
    	{
    		FREObject result = null;
    		
    		Extension.log(getClass().getName(), "call");
    		
    		_billingService.restoreTransactions();
    		
    		return result;
    	}
    }
}
