package com.draderel.androidiablibrary;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.draderel.unityutilities.BaseUnityPlugin;
import com.draderel.unityutilities.UnityPluginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IABBridge extends BaseUnityPlugin implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
	private String TAG = "IABBridge";
	
	//settings
	public boolean debugLogsEnabled = false;
	//debug only flag
	private static final boolean DEBUG_FAIL_CONSUMES_SOMETIMES = false;

	private static final String SEPARATOR_CHAR = ";";										//separator char used between the values sent to unity (i.e. productID;orderID;purchaseToken)
	
	//hardcoded return codes in the IAP Unity plugin (it would be nice to fetch these from Unity somehow)
	//if these change, it is necessary to update code in the Android bridge
	//Caps are used to indicate that these are final static members (they should not be changed).
	private static final int UNITY_IAP_PURCHASE_RESULT_COMPLETED = 0;	// resultFlag indicates if the purchase was completed (0=success, 1=fail, 2=user cancelled, 3=already owns, 4=item unavailable, 5=already purchased (in case of non-consumables - restored)
	private static final int UNITY_IAP_PURCHASE_RESULT_FAILED = 1;
	private static final int UNITY_IAP_PURCHASE_RESULT_CANCELED = 2;
	private static final int UNITY_IAP_PURCHASE_RESULT_ALREADYOWNED = 3;
	private static final int UNITY_IAP_PURCHASE_RESULT_ITEMUNAVAILABLE = 4;
	private static final int UNITY_IAP_PURCHASE_RESULT_RESTORED = 5;
	private static final int PURCHASE_REFUNDED_CODE = 2;
	private static final int PURCHASE_FAILED_CODE = 6;
	
	//Additional return code, chosen so that it does not
	//interfere with the returned billing response codes
	private static final int PURCHASE_RESTORED_CODE = 987654321;
	
	/**
	 * Restore results are sent to Unity as decimal strings.
	 */
	private static final int UNITY_IAP_RESTORE_RESULT_FAILED = 0;
	private static final int UNITY_IAP_RESTORE_RESULT_NO_ITEMS_TO_RESTORE = 1;
	private static final int UNITY_IAP_RESTORE_RESULT_COMPLETED = 2;
	//these must correspond to the names of functions in the UNITY script
	private static final String BRIDGE_DELEGATE_GAMEOBJECT_NAME = "AndroidPurchaseBridge_callback";	//Name of game object in Unity project. This is used in the script called by the bridge

	IabHelper mHelper;
	/**
	 * This request code is passed to launchPurchaseFlow, and the helper uses it when handling
	 * activity results.
	 */
	private static final int REQUEST_CODE = 10001;
	
	//keeps track of current state in querying products
	private static final int QUERY_INVENTORY_STATE_READY = 0; 			// System that returns the process back to normality, so that it is ready to do the next call.
	/**
	 * The state moves from ready to normal or restore when a query starts, and back to ready when
	 * its callback ends.
	 */
	private static final int QUERY_INVENTORY_STATE_NORMAL = 1;			//set when a product request is made from Unity
	private static final int QUERY_INVENTORY_STATE_RESTORE_PRODUCTS = 2;	//set when non-consumable purchases are restored from Unity
	private int queryInventoryState = QUERY_INVENTORY_STATE_READY;
	
	private IABBridge instance = null;	
	private boolean didSetupFinish = false;				//this flag is raised when the setup process ends
	private boolean didSetupFinishWithSuccess = false;	//this flag indicates if the initialization was successful or not
	private String lastProductAttemptedBought = null;
	private boolean purchaseRequestIsInProgress = false;
	
	//Map that holds which items are consumable and which are not. This is loaded with the productIDs from Unity each time a product request, restore or forced product list update is made.
	private Map<String,Boolean> isIABItemConsumableMap = new HashMap<String,Boolean>();	
	
	public boolean shouldAutorestoreOnProductRequest = false;
	

	public IABBridge() {
		// The constructor registers the plugin with the current activity, and init registers it
		// again before setup.
		instance = this;
		UnityPluginActivity.getCurrent().addPlugin(instance);
	}
	
	private void init(String a_base64EncodedPublicKey){
        logDebug(TAG, "API KEY: " + a_base64EncodedPublicKey);
	        
        // The null check makes setup run at most once per helper; after onDestroy sets the helper
        // to null, a later call builds a new one.
        if (mHelper == null) {
			// Create the helper, passing it our context and the public key to verify signatures with
	        mHelper = new IabHelper(UnityPluginActivity.getCurrent(), a_base64EncodedPublicKey);
	
	        UnityPluginActivity unityActivity = UnityPluginActivity.getCurrent();
	        // Without an activity, setup never starts and didSetupFinish stays false, so
	        // isIabPossible keeps returning false.
	        if (unityActivity != null)
	        {
	        	unityActivity.addPlugin(instance);

		        mHelper.startSetup(instance);
	        } else {
	            logDebug(TAG, "FATAL ERROR: Could not initialize IAB system, because the current pluginActivity is null.");
	        }
	        
	        // enable debug logging (for a production application, you should set this to false).
	        mHelper.enableDebugLogging(debugLogsEnabled);
        }
    }
	
	public boolean isIabPossible()
	{
		if (!didSetupFinish)
		{
			logDebug(TAG, "In App Billing is not possible because setup didn't finish yet.");
		}
		else if (!didSetupFinishWithSuccess)
		{
			logDebug(TAG, "In App Billing is not possible because setup didn't complete with success.");
		}
		else if (mHelper == null)
		{
			logDebug(TAG, "In App Billing is not possible because the helper class is null");
		}
				
		// Only the first failing condition is logged, but all three must hold for billing to be
		// possible.
		return (didSetupFinish && didSetupFinishWithSuccess && mHelper != null);
	}
	
	public void forceUpdateProductList(String productIDsAsString, String productIsConsumableAsString) {
		//force the update of products parsing ...
		parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
	}
	
	public void requestProductInfo(final String productIDsAsString, final String productIsConsumableAsString) {
		logDebug(TAG, "Calling requestProductInfo");
		
		// The state is checked on the calling thread but only changed inside the runnable, so a
		// query is marked as running once it is on the UI thread.
		if(queryInventoryState == QUERY_INVENTORY_STATE_READY) {
			if(isIabPossible()) {
				
				//setup parameters for the query ...
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						ArrayList<String> normalQueryProductIDs = parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
						// The state must be set before the async query so onQueryInventoryFinished
						// knows it is answering a product request.
						queryInventoryState = QUERY_INVENTORY_STATE_NORMAL;
						mHelper.queryInventoryAsync(true, normalQueryProductIDs, instance);
					}
				};
				UnityPluginActivity.getCurrent().runOnUiThread(runnable);
			}
			else {
				logDebug(TAG, "Product request failed because IAB system has not yet been initialized");
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");
			}
		}
		else {
			logDebug(TAG, "Product request failed because queryInventoryState is in a wrong state (current state is): " + queryInventoryState);
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");
		}
	}
	
	public boolean restoreNonConsumablePurchases(final String productIDsAsString, final String productIsConsumableAsString) {		
		logDebug(TAG, "Calling restoreNonConsumablePurchases");

		if(isIabPossible()) {
			if(!purchaseRequestIsInProgress) {
				
				if(queryInventoryState == QUERY_INVENTORY_STATE_READY) {
					
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
                            ArrayList<String> restoreProductIDs = parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
                            // Marking the restore state before querying tells
                            // onQueryInventoryFinished to report RestoreFinished instead of a
                            // product list.
                            queryInventoryState = QUERY_INVENTORY_STATE_RESTORE_PRODUCTS;
                            mHelper.queryInventoryAsync(true, restoreProductIDs, instance);
                            logDebug(TAG, "mHelper queryInventoryAsync called to begin restore");

                        }
					};			
					UnityPluginActivity.getCurrent().runOnUiThread(runnable);
					
					// True only means the restore was scheduled; the outcome arrives later through
					// the RestoreFinished callback.
					return true;
				}
				else {
					logDebug(TAG, "Not possible to restore because the IAB bridge is already queryring products");
					UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_FAILED);
					return false;
				}
			}
			else
			{
				logDebug(TAG, "Not possible to restore at this moment, because a purchase flow is already running");
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_FAILED);
				return false;
			}
		} else {
			logDebug(TAG, "Cannot restore because in app billing was not set up yet");
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_FAILED);
			return false;
		}
	}
	
	public boolean startPurchase(String productID)
	{
		return startPurchase(productID, null); 
	}
	
	public boolean startPurchase(final String productID, final String cookieString)
	{
		boolean purchaseWasStarted = false;
		
		if(!purchaseRequestIsInProgress) {
			// The flag is raised before the synchronous inventory check so a second call cannot
			// start a purchase in parallel. Every path that does not launch the flow clears it
			// again; a launched flow clears it in purchaseFeedbackCallToUnity.
			purchaseRequestIsInProgress = true;
			if(isIabPossible()) {
				//before start a purchase a check must be made to ensure the product is not already purchased
				ArrayList<String> productIdToCheckList = new ArrayList<String>();
				productIdToCheckList.add(productID);
				try {
					// This query runs synchronously on the calling thread; only launching the
					// purchase flow is moved to the UI thread.
					Inventory inventory = mHelper.queryInventory(true, productIdToCheckList);				
					Purchase purchasedItemWithProductID = inventory.getPurchase(productID);
					if(purchasedItemWithProductID == null) {
						purchaseWasStarted = true;

						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								lastProductAttemptedBought = productID;

								logDebug(TAG, "Starting purchase for id: " + productID);
								if( cookieString == null)
								{
									mHelper.launchPurchaseFlow(UnityPluginActivity.getCurrent(), productID, REQUEST_CODE, instance);
								}
								else
								{
									mHelper.launchPurchaseFlow(UnityPluginActivity.getCurrent(), productID, REQUEST_CODE, instance, cookieString);
								}
							}
						};
						UnityPluginActivity.getCurrent().runOnUiThread(runnable);
					}
					else {
						//item is already bought, send message that the item cannot be bought a second time
						logDebug(TAG, "Purchase is already owned by user: " + purchasedItemWithProductID.getSku() + " - purchase not initiated");
						purchaseRequestIsInProgress = false;
						// An item the user already owns is reported to Unity as restored rather
						// than as a failure.
						purchaseFeedbackCallToUnity(PURCHASE_RESTORED_CODE, generatePurchaseMessage(purchasedItemWithProductID, productID));						
					}
				} catch (IabException e) {
					logDebug(TAG, "Checking if the purchase is already in the list of purchases failed and threw exception: " + productID);
					e.printStackTrace();
					purchaseRequestIsInProgress = false;
					purchaseFeedbackCallToUnity(PURCHASE_FAILED_CODE, generatePurchaseMessage(null, productID));
				}
			
			}
			else {
				purchaseRequestIsInProgress = false;
				purchaseFeedbackCallToUnity(PURCHASE_FAILED_CODE, generatePurchaseMessage(null, productID));
				logDebug(TAG, "ERROR: Android IAB Purchase not initialized properly");
				purchaseRequestIsInProgress = false;
			}
		}
		else {
			purchaseRequestIsInProgress = false;
			logDebug(TAG, "ERROR: Android IAB Purchase is already in progress, you cannot start another purchase");
		}
		
		
		return purchaseWasStarted;
	}
	
	public void finishPurchase(String productId, String orderId, String purchaseToken) {
		logDebug(TAG, "Purchase of item succeded in Unity productId:" + productId + " orderId: " + orderId + " purchaseToken: " + purchaseToken);
		
		Boolean isConsumable = isIABItemConsumableMap.get(productId);
		if (isConsumable == null)
		{
			logDebug(TAG, "Could not find the IAB id in the Map of IDs from Unity. Did you change or update the Map incorrectly?");
		}
		else if (isConsumable && ((orderId != null && orderId.length() > 0) || (purchaseToken != null && purchaseToken.length() > 0)))
		{
			logDebug(TAG, "Item is consumable, passing on to consume item: " + productId);
			handleConsume(productId, orderId, purchaseToken);						
		}
		else
		{
			logDebug(TAG, "Item is NOT consumable, or orderId and purchaseToken is missing, do not do anything. productId: " + productId + " orderId: " + orderId + " purchaseToken: " + purchaseToken);
		}			
	}

	private void handleConsume(final String productID, final String orderId, final String purchaseToken)
	{
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				logDebug(TAG, "Handle consume called: " + productID + " orderId: " + orderId + " purchaseToken: " + purchaseToken);
				ArrayList<String> productIdAsList = new ArrayList<String>();
				productIdAsList.add(productID);
				
				Purchase itemToConsume = null;
				
				try {
					logDebug(TAG, "Handle consume called 1.2");
					// The inventory is queried again so that the Purchase object consumeAsync
					// needs is taken from the store, not rebuilt from the strings Unity passed in.
					Inventory inventory = mHelper.queryInventory(true, productIdAsList);				
					itemToConsume = inventory.getPurchase(productID);
					logDebug(TAG, "Purchase object: " + itemToConsume);
				} catch (IabException e) {
					String purchaseMessage = generatePurchaseMessage(null, productID);
					logDebug(TAG, "Consume failed when quering the inventory and threw exception: " + purchaseMessage);
					e.printStackTrace();
				}
		
				if(itemToConsume != null)				
				{
					//item has been purchased, now check if it is consumable					
					Boolean isConsumable = isIABItemConsumableMap.get(itemToConsume.getSku());
					
					if(isConsumable == null)
					{
						//error handling
						String purchaseMessage = generatePurchaseMessage(null, productID); 
						logDebug(TAG, "Consume failed - could not find productID in list of products transferred from Unity: " + purchaseMessage + ". Did you update the item list before initiating the purchase");						
					}
					else if(isConsumable)
					{
						//is consumable, now make sure the orderId or purchaseToken matches the purchase before consuming
						
						if(!itemToConsume.getOrderId().equals(orderId) && !itemToConsume.getToken().equals(purchaseToken))
						{
							//bad match, this cannot be allowed
							logDebug(TAG, "IAB" + productID + " with orderId " + orderId + " and purchaseToken " + purchaseToken + " did not match the IDs in the current purchase. consume not started.");
						}
						else
						{						
             				//at least one of the ids matches. Consume can be called				
							mHelper.consumeAsync(itemToConsume, instance);
		    			
		                	logDebug(TAG, "IAB" + productID + " with orderId " + orderId + " and purchaseToken " + purchaseToken + " was sent to consumption");
						}                					
					}
					else
					{
						logDebug(TAG, productID + " is not consumable, and purchase should already be handled");
					}
				}
				else
				{
					String purchaseMessage = generatePurchaseMessage(null, productID); 
					logDebug(TAG, "Consume failed - item is not registered as purchased: " + purchaseMessage);
				}
			}
		};
		UnityPluginActivity.getCurrent().runOnUiThread(runnable);
	}
	
    // Called when IAB setup response is received.
    @Override
    public void onIabSetupFinished(IabResult result) {
       
        // The finish flag is set even on failure, so isIabPossible can tell "not yet" from
        // "failed".
        didSetupFinish = true;
        
		if (result.isSuccess()) {
			didSetupFinishWithSuccess = true;
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_InitSuccessful", "");
			logDebug(TAG, "Success setting up In-app Billing: " + result);
		} else {
			didSetupFinishWithSuccess = false;
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_InitFailed", "");
			logDebug(TAG, "Problem setting up In-app Billing: " + result);
		}
	}
	
	// Called when receiving a product query result callback. This callback is called regardless of whether you are doing a product query or a restore "query"
    // REMEMBER to test the different use cases and that the numbers match. 
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		logDebug(TAG, "onQueryInventoryFinished: " + result + " - state: " + queryInventoryState);

		if (result.isSuccess()) {
			// build the product information string for Unity (count followed by id, price, title and description of each product)
			StringBuffer returnProductInformationForUnityInAppBilling = new StringBuffer();
			// The count is the number of entries in mSkuMap, not just owned ones. With two
			// products the string reads "2;idA;priceA;titleA;descA;idB;priceB;titleB;descB", so no
			// field may contain the separator.
			int numberOfProducts = inventory.mSkuMap.size();
			returnProductInformationForUnityInAppBilling.append(numberOfProducts);

			int numberOfRestoredPurchases = 0;
			
			for (String key : inventory.mSkuMap.keySet()) {			
				returnProductInformationForUnityInAppBilling.append(SEPARATOR_CHAR + key);
				returnProductInformationForUnityInAppBilling.append(SEPARATOR_CHAR + inventory.getSkuDetails(key).getPrice());
				returnProductInformationForUnityInAppBilling.append(SEPARATOR_CHAR + inventory.getSkuDetails(key).getTitle());
				returnProductInformationForUnityInAppBilling.append(SEPARATOR_CHAR + inventory.getSkuDetails(key).getDescription());
				
				if (inventory.hasPurchase(key)) {
					Purchase purchase = inventory.getPurchase(key);
					int purchaseState = purchase.getPurchaseState();

					String purchaseMessage = generatePurchaseMessage(purchase, key);
					
					Boolean isConsumable = isIABItemConsumableMap.get(key);
	                	
					// A purchase state of 2 is reported as refunded before the consumable check,
					// so it is reported even for IDs missing from the map.
					if(purchaseState == 2)
					{
						//test for failed transaction / chargebacks
						purchaseFeedbackCallToUnity(PURCHASE_REFUNDED_CODE, purchaseMessage);
					}
					else if(isConsumable != null)				
					{
						if(isConsumable)
						{
							//owned consumables are reported to Unity as a successful purchase
							logDebug(TAG, "Purchase of consumable succeded: " + purchaseMessage);
							// The result is successful here, so its response code is 0 and the
							// owned consumable reaches Unity through the purchased callback, not a
							// separate one.
							purchaseFeedbackCallToUnity(result.getResponse(), purchaseMessage);
						}
						else
						{
							// An owned non-consumable is reported as restored during a restore, or
							// on a normal product request when autorestore is on. The counter only
							// affects the restore result.
							if((queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS) || (shouldAutorestoreOnProductRequest))
							{
								//item is in the list of IDs that can be restored, so it can be restored ...
								logDebug(TAG, "Possibly restore item: " + key);
								purchaseFeedbackCallToUnity(PURCHASE_RESTORED_CODE, purchaseMessage);
								numberOfRestoredPurchases++;
							}
							else
							{
								//non-consumable is owned, but restoring is not requested, so nothing is reported
							}
						}						
					}
					else
					{
						logDebug(TAG, "Item " + key + " is not in the Map of valid IAB items from Unity (did you update that Map yet?)");
					}
				}
			}

			// A restore that finds nothing to restore is reported as its own result, not as a
			// failure.
			if(queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS)
			{
				if(numberOfRestoredPurchases == 0)
				{
					logDebug(TAG, "No items to restore: " + returnProductInformationForUnityInAppBilling);
					UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_NO_ITEMS_TO_RESTORE);
				}
				else
				{
					logDebug(TAG, "Restore made. Amount of items that were restored: " + numberOfRestoredPurchases);
					UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_COMPLETED);
				}
			}
			else if(queryInventoryState == QUERY_INVENTORY_STATE_NORMAL)
			{
				logDebug(TAG, "Product request suceeded: " + returnProductInformationForUnityInAppBilling);
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestSuccessful", returnProductInformationForUnityInAppBilling.toString());
			}
			else
			{
				logDebug(TAG, "queryInventoryState not handled - state: " + queryInventoryState);
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");	
			}
		} else {
			// A failed query answers with the callback for the request that started it, restore or
			// product request.
			if(queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS)
			{
				logDebug(TAG, "Restore of products failed: " + result);
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_FAILED);
			}
			else
			{
				logDebug(TAG, "Product request failed: " + result.getMessage());
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");	
			}
		}	
		
		//returns the state of the system back to normality
		queryInventoryState = QUERY_INVENTORY_STATE_READY;
	}
	
	//onIabPurchaseFinished is ALWAYS called regardless of success or failure of the purchase ...		
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {		
		// Looked up by the last attempted product ID rather than by the purchase, because on
		// failure the purchase can be null.
		Boolean isConsumable = isIABItemConsumableMap.get(lastProductAttemptedBought);
		
        if (result.isSuccess()) {
        	
        	//check if ID is in list of consumables (otherwise handle with the product query, since item is not supposed to be consumed)
			if(isIABItemConsumableMap.get(purchase.getSku()) == null)
			{
				//error handling
				String purchaseMessage = generatePurchaseMessage(purchase, purchase.getSku());
				logWarning(TAG, "Purchase succeded, but item was not in the map of available items from Unity: " + purchaseMessage + ". Did you forget to update the list of IABs before initating the purchases?");
				purchaseFeedbackCallToUnity(result.getResponse(), purchaseMessage);
			}
			else
			{		
				String purchaseMessage = generatePurchaseMessage(purchase, purchase.getSku());
				logDebug(TAG, "Purchase succeded: " + purchaseMessage);
				purchaseFeedbackCallToUnity(result.getResponse(), purchaseMessage);
			}
        } else {
        	String purchaseMessage = generatePurchaseMessage(purchase, lastProductAttemptedBought); 
            logDebug(TAG, "Purchase failed: " + IabHelper.getResponseDesc(result.mResponse) + "response code: " + result.mResponse + " purchase: " + purchase);
            
            //This error code needs to be handled differently when the item is a non-consumable
            if(result.mResponse == 7 && isConsumable != null && !isConsumable)
            {
            	//the result code 7 is used by Android to indicate that the item has already been purchased,
            	//so the non-consumable is reported to Unity as restored
            	purchaseFeedbackCallToUnity(PURCHASE_RESTORED_CODE, purchaseMessage);
            }
            else
            {                        
            	purchaseFeedbackCallToUnity(result.getResponse(), purchaseMessage);
            }
        }
    }

    @Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
        if (result.isSuccess()) {
        	String purchaseMessage = generatePurchaseMessage(purchase, purchase.getSku()); 
			logDebug(TAG, "Consume succeded: " + purchaseMessage);
			// Unity gets "orderId;token" for a finished consume. A failed consume only logs and
			// sends nothing to Unity.
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ConsumeFinished", purchase.getOrderId() + SEPARATOR_CHAR + purchase.getToken());
        } else {
        	String purchaseMessage = generatePurchaseMessage(purchase, lastProductAttemptedBought); 
			logDebug(TAG, "Consume failed: " + result + " message: " + purchaseMessage + " purchase: " + purchase);
        }
    }
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {    
		logDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			logDebug(TAG, "onActivityResult handled by the In App Billing library - this should not happen!");
		}
	}
	
	/**
	 * The message always has five fields in the order
	 * sku;orderId;signature;developerPayload;token, with null values left empty. Without a
	 * purchase it is the product ID followed by four empty fields, e.g. "gems;;;;".
	 */
	private String generatePurchaseMessage(Purchase purchase, String productID)
	{
		StringBuffer purchaseMessage = new StringBuffer();
		if(purchase != null)
		{
			//purchase.Sku = item productID
			if(purchase.getSku() != null)
			{				 
				purchaseMessage.append(purchase.getSku());
			}
			purchaseMessage.append(SEPARATOR_CHAR);
			if(purchase.getOrderId() != null)
			{
				purchaseMessage.append(purchase.getOrderId());
			}
			purchaseMessage.append(SEPARATOR_CHAR);
			if(purchase.getSignature() != null)
			{
				purchaseMessage.append(purchase.getSignature());
			}
			purchaseMessage.append(SEPARATOR_CHAR);
			if(purchase.getDeveloperPayload() != null)
			{
				purchaseMessage.append(purchase.getDeveloperPayload());
			}
			purchaseMessage.append(SEPARATOR_CHAR);
			if(purchase.getToken() != null)
			{
				purchaseMessage.append(purchase.getToken());
			}
		}
		else
		{
			//without a purchase only the given productID is provided, followed by empty fields
			purchaseMessage.append(productID);
			purchaseMessage.append(SEPARATOR_CHAR);
			purchaseMessage.append(SEPARATOR_CHAR);
			purchaseMessage.append(SEPARATOR_CHAR);
			purchaseMessage.append(SEPARATOR_CHAR);			
		}
		
		return purchaseMessage.toString();
	}

	/**
	 * Every purchase outcome clears the in-progress flag, so a new purchase can start after any
	 * callback.
	 */
	private void purchaseFeedbackCallToUnity(int responseCode, String message) {
		purchaseRequestIsInProgress = false;
		
		if (responseCode == 0) {
			logDebug(TAG, "Purchase SUCCEEDED callback made to Unity: "
					+ message);
			UnityPluginActivity.unitySendMessage(
					BRIDGE_DELEGATE_GAMEOBJECT_NAME,
					"AndroidPurchaseProvider_PurchasePurchased", message);
		} else if (responseCode == PURCHASE_RESTORED_CODE) {
			logDebug(TAG, "Purchase RESTORED callback made to Unity: "
					+ message);
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
					"AndroidPurchaseProvider_PurchaseRestored", message);
		} else if (responseCode == PURCHASE_REFUNDED_CODE) {
			logDebug(TAG, "Purchase REFUNDED callback made to Unity: "
					+ message);
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
					"AndroidPurchaseProvider_PurchaseRefunded", message);
		} else {
			// Failures get a sixth field with the Unity result code. A response of 1 with no
			// purchase gives "id;;;;;2".
			message += SEPARATOR_CHAR
					+ translatePurchaseResultToUnity(responseCode);

			logDebug(TAG, "Purchase FAILED callback made to Unity: " + message);
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME,
					"AndroidPurchaseProvider_PurchaseFailed", message);
		}
	}
	
	//Return value is a ArrayList that can be throwed into a query string to the NATIVE Android API
	private ArrayList<String> parseProductIDsAndConsumableStatus(String productIDsAsString, String productIsConsumableAsString)
	{				
		//reset Map (necessary since the user might have updated the productlist dynamically)
		isIABItemConsumableMap.clear();
		
		//convert ID list into ArrayList
		ArrayList<String> productIds = new ArrayList<String> (Arrays.asList(productIDsAsString.split(SEPARATOR_CHAR)));
		
		//fetch isConsumable flag for each item to insert into the Map
        // The data comes in the same ORDER that the productIds are received from Unity, so we can directly convert it with knowing ALL data points are included
        ArrayList<String> productIDsIsConsumable = new ArrayList<String> (Arrays.asList(productIsConsumableAsString.split(SEPARATOR_CHAR)));
		
	    //insert each productID and their isConsumable flag into a Map so quickly access the isConsumable data
        int productIDsIndex = 0;
        for (String productID : productIds)
        {
			// Both lists are matched by position, so the consumable string needs at least as many
			// entries as there are IDs, or get() throws IndexOutOfBoundsException. Boolean.valueOf
			// gives true only for "true" in any case; anything else counts as non-consumable. For
			// example, "gems;noads" with "true;false" maps gems to true and noads to false.
			isIABItemConsumableMap.put(productID, Boolean.valueOf( productIDsIsConsumable.get(productIDsIndex) ));
	    	productIDsIndex++;
        }

        logDebug(TAG, "product values from Unity: "+productIDsAsString);
        logDebug(TAG, "product values after parsing on Android: "+productIds);
        logDebug(TAG, "product values from Unity (consumable data): "+productIsConsumableAsString);	
		
		return productIds;
	}
	
	//Internal Utility methods
	private void logDebug(String tag, String message) {
        if(debugLogsEnabled)
        {
        	Log.i(tag, message);
        }
    }
	
    /**
     * Unlike logDebug, warnings are written even when debug logs are disabled.
     */
    private void logWarning(String tag, String message) {
        Log.w(tag, message);
     }
    
    //Cleanup/destroy IAB Helper class
    @Override
    public void onDestroy() {
        logDebug(TAG, "onDestroy mHelper.dispose()");
        // The reference is cleared after dispose so that a later init creates a fresh helper.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
    
    //maps a billing response code to the purchase result code expected by Unity
    private String translatePurchaseResultToUnity(int responseCode) {
    	// Both 1 and -1005 map to cancelled. Any code not listed, including unknown ones, becomes
    	// a failure.
    	switch (responseCode) {    	
    	case 0:
    		return "" + UNITY_IAP_PURCHASE_RESULT_COMPLETED;
    	case 7:
    		return "" + UNITY_IAP_PURCHASE_RESULT_ALREADYOWNED;
    	case 1:
    		return "" + UNITY_IAP_PURCHASE_RESULT_CANCELED;    			
    	case 3:
    		return "" + UNITY_IAP_PURCHASE_RESULT_FAILED;		 
    	case -1005:
    		return "" + UNITY_IAP_PURCHASE_RESULT_CANCELED; 
    	case PURCHASE_RESTORED_CODE:
    	    return "" + UNITY_IAP_PURCHASE_RESULT_RESTORED;
    	case 4:
    		return "" + UNITY_IAP_PURCHASE_RESULT_ITEMUNAVAILABLE;
    	default:
    		return "" + UNITY_IAP_PURCHASE_RESULT_FAILED;
    	}
    	
    }
}
