/*
 * Connects a Unity game to an in-app billing service through static entry points that Unity calls.
 * A nested observer sends billing results back to the Unity object "UnityGameObjectReceiver"
 * through UnitySendMessage. All state is static and shared. StartInAppBilling must run first;
 * until it does, purchase and restore calls do nothing because the service is null.
 * StopInAppBilling unregisters the observer, unbinds the service and quits the calling thread's
 * looper.
 */
package com.talrator.inappbilling;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class UnityAndroidInterface {
	private static final String TAG = "UnityAndroidInterface";

	/**
	 * This instance is created in the static block; startInAppBilling runs on it, which provides
	 * the enclosing instance the inner observer class needs.
	 */
	private static UnityAndroidInterface _instance;
	private static BillingService mBillingService;
	private static GenericPurchaseObserver mGenericPurchaseObserver;
	private static Handler mHandler;		
	private static Activity activity;
	
	public static UnityAndroidInterface getInstance(){
	    return _instance;
	}

	/**
	 * An activity set here before StartInAppBilling supplies the billing context and the
	 * observer's activity; if none is set, Unity's current activity is used.
	 */
	public static void setActivity(Activity act){		
		activity=act;
	}
	
	public static void PurchaseItem(String productId){	
		if (mBillingService != null) {		
			// The developer payload is always passed as an empty string.
			mBillingService.requestPurchase(productId, "");
       
		}	
	}
	
	public static void RestoreTransactions(){
		if (mBillingService != null) {             
            mBillingService.restoreTransactions();         
	    }
	}

	static {
		_instance = new UnityAndroidInterface();
	    mBillingService = null;
	    activity = null;
	}
	
	private UnityAndroidInterface() {    
	}
	
	public static void StartInAppBilling(String base64EncodedPublicKey){			
		_instance.startInAppBilling(base64EncodedPublicKey);
	}

	private void startInAppBilling(String base64EncodedPublicKey){	
		// Starting again while a service exists does nothing, so the first public key stays in
		// effect until StopInAppBilling.
		if(mBillingService==null)
		{
			try {
			    // Handler needs a looper on the current thread; prepare throws if one already
			    // exists, and the empty catch lets that existing looper be used.
			    Looper.prepare();
			} catch (Throwable e) {
			    // Odds are, this means a looper was already prepared for this Thread
			}
			mHandler = new Handler();
			if(activity==null){
				Log.i(TAG,"activity is null setting to unity's activity");
				activity = UnityPlayer.currentActivity;
			}
			mGenericPurchaseObserver = new GenericPurchaseObserver(mHandler);			 
			mBillingService = new BillingService();			
			mBillingService.setPublicKey(base64EncodedPublicKey);			
			mBillingService.setContext(activity.getApplicationContext());			
	        // The observer is registered before checkBillingSupported so it is already in place
	        // when the support result is dispatched.
	        ResponseHandler.register(mGenericPurchaseObserver);
	        
	        mBillingService.checkBillingSupported();	        
	    }
	}
	
	/**
	 * Unbinds the billing service and clears the handler and observer.
	 */
	public static void StopInAppBilling(){		
		if(mBillingService!=null){
			ResponseHandler.unregister(mGenericPurchaseObserver);			
			mBillingService.unbind();
			mBillingService=null;
			mHandler=null;
			mGenericPurchaseObserver=null;
			// myLooper returns the looper of the thread calling stop, which need not be the thread
			// that started billing.
			if(Looper.myLooper()!=null)
				Looper.myLooper().quit();			
		}
	}

	private class GenericPurchaseObserver extends PurchaseObserver {	
		public GenericPurchaseObserver(Handler handler) {			
			super(activity, handler);			
		}
   
        @Override
        public void onBillingSupported(boolean supported) {
        	// Each callback catches Throwable, so a failed Unity call is logged and does not reach
        	// the billing code.
        	try{
        		if(supported)
        			UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnBillingSupported", "true");
        		else
        			UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnBillingSupported", "false");
        	}catch(Throwable e){
        		Log.i(TAG,"onBillingSupported: "+supported+" Error: "+e.getLocalizedMessage());
        	}
        }
    
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId,
                int quantity, long purchaseTime, String developerPayload) {		     
		     Gson gson = new Gson();		         
		     PurchaseInfo pInfo = new PurchaseInfo();		         
		     // Only the state and the payload go into the JSON; productId, quantity and
		     // purchaseTime are dropped, and a null payload leaves that field at its default.
		     pInfo.purchaseState = purchaseState.toString();		      
		     if(developerPayload !=null)
		     	pInfo.purchasePayload = developerPayload;		         
		     String jsondata = gson.toJson(pInfo, PurchaseInfo.class);
		     try{
		    	 UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnPurchaseStateChange", jsondata);
		     }catch(Throwable error)
		     {	    	 
		    	Log.i(TAG,"Error: "+error.getLocalizedMessage());
		     }
        }
    
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
        	try{
        		// The response code is sent as its enum name string.
        		UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnRequestPurchaseResponse", responseCode.toString());
        	}catch(Throwable error)
    		{
	     	   Log.i(TAG,"Error: "+error.getLocalizedMessage());
    		}
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
        	try{
        		UnityPlayer.UnitySendMessage("UnityGameObjectReceiver", "OnRestoreTransactionsResponse", responseCode.toString());
        	}catch(Throwable error)
        	{
        		Log.i(TAG,"Error: "+error.getLocalizedMessage());
        	}

        }
    }   
  }
