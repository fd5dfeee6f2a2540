/*
 * Bridges a Cordova web page to the app's WHS activity, dispatching each JavaScript action by name
 * in execute. Most actions turn their first argument into an android.os.Message with a numeric
 * what code and post it to the handler returned by WHS.getHandler(); those paths do not answer the
 * page's callback. The "devicejsontree" and "command" actions instead run a
 * P2PRequestDeviceJSONTree task, which calls the activity off the UI thread and answers the
 * callback with the reply. The only per-plugin state is the request/response map, which is cleared
 * on logout.
 */
package com.galvirex.plugin;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.fenbevel.ceres.whs.WHS;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that forwards JavaScript actions to the WHS activity.
 */
public class Echo extends CordovaPlugin {

	/**
	 * Holds P2PResponseParam entries keyed by string; in this class it is only cleared, when the
	 * "logout" action runs.
	 */
	private HashMap<String, P2PResponseParam> mMapReqResp = new HashMap<String, P2PResponseParam>();
	private String mStrDeviceTree = "";
	
	/**
	 * Returns true for every recognised action and false otherwise; args.getString(0) and new
	 * JSONObject(...) throw JSONException when the first argument is missing or malformed, and
	 * that exception leaves execute before any message is posted.
	 */
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    	System.out.println("------------> action: " + action);
    	
    	if (action.equals("echo")) {
            // A null or empty message ends in the error branch of echo rather than in a success.
            String message = args.getString(0);
            this.echo(message, callbackContext);
            return true;
        }
        
        else if (action.equals("devicejsontree")) {
            this.devicejsontree(callbackContext);
            return true;
        }
        
        else if (action.equals("addgateway")) {
        	
            // The callback is answered with "addgateway" before the argument is parsed or posted,
            // so the page gets success even if parsing then throws.
            this.echo("addgateway", callbackContext);
    		String strMsg = args.getString(0);
    		JSONObject jsonDef = new JSONObject(strMsg);
    		System.out.println("------------> params did: " + jsonDef.getString("did"));
    		// Logs "****" for a non-empty password and an empty string otherwise; getString throws
    		// if "did" or "password" is absent.
    		System.out.println("------------> params password: " + (jsonDef.getString("password").length() > 0 ? "****" : ""));

    		// The parsed JSON object itself, holding did and password, travels as the message
    		// payload; what the WHS handler does with code 4 is decided there.
    		Message msgAddGateway = new Message();
    		msgAddGateway.what = 4;
    		msgAddGateway.obj = jsonDef; // did and password
            WHS.getHandler().sendMessage(msgAddGateway);
            
            return true;
        }
        
        else if (action.equals("command")) {
        	String strParam = args.getString(0);
        	this.request_command(callbackContext, action, strParam);
            return true;
        }
        
        else if (action.equals("exit")) {
        	String m = args.getString(0);
    		JSONObject jsonDef = new JSONObject(m);
    		Message msgExit = new Message();
    		msgExit.what = 1000; // exit message
    		msgExit.obj = jsonDef;
            WHS.getHandler().sendMessage(msgExit);
            
            return true;
        }
        
        else if (action.equals("logout")) {
        	String m = args.getString(0);
    		JSONObject jsonDef = new JSONObject(m);
    		Message msgLogout = new Message();
    		msgLogout.what = 102; // logout message
    		msgLogout.obj = jsonDef;
    		// The map is emptied before the logout message is posted, so entries from the previous
    		// session are gone whichever way the handler reacts.
    		mMapReqResp.clear();
            WHS.getHandler().sendMessage(msgLogout);

            return true;
        }
        
        else if (action.equals("connect_gateway")) {
        	
    		String strMsg = args.getString(0);
    		JSONObject jsonDef = new JSONObject(strMsg);
    		System.out.println("------------> params did: " + jsonDef.getString("did"));
    		System.out.println("------------> params password: " + (jsonDef.getString("password").length() > 0 ? "****" : ""));

    		Message msgSwitchGateway = new Message();
    		msgSwitchGateway.what = 1;
    		msgSwitchGateway.obj = jsonDef;
    		// Same JSON payload shape as "addgateway" but with code 1 and arg1 set to 1; the
    		// handler may use arg1 to tell callers apart.
    		msgSwitchGateway.arg1 = 1;
            WHS.getHandler().sendMessage(msgSwitchGateway);

            return true;
        }
        
        else if (action.equals("reconnect_gateway")) {
        	
      		// No argument is read; only the code and arg1 are sent.
      		Message msgReconnect = new Message();
      		msgReconnect.what = 7;
      		msgReconnect.arg1 = 1;
            WHS.getHandler().sendMessage(msgReconnect);
            return true;
        }
        
        else if (action.equals("conncamera")) {
        	
        	// The raw string argument is posted without parsing, unlike the gateway actions.
        	String m = args.getString(0);
    		Message msgConncamera = new Message();
    		msgConncamera.what = 18;
    		msgConncamera.obj = m;
            WHS.getHandler().sendMessage(msgConncamera);

            return true;
        }
        
        else if (action.equals("opencamera")) {
        	
        	String m = args.getString(0);
    		Message msgOpencamera = new Message();
    		msgOpencamera.what = 11;
    		msgOpencamera.obj = m;
            WHS.getHandler().sendMessage(msgOpencamera);

            return true;
        }
        
        else if (action.equals("opencamerarecord")) {
        	
        	String m = args.getString(0);
    		Message msgOpencameraRecord = new Message();
    		msgOpencameraRecord.what = 21;
    		msgOpencameraRecord.obj = m;
            WHS.getHandler().sendMessage(msgOpencameraRecord);

            return true;
        }
        
        else if (action.equals("closecamera")) {
        	
    		Message msgClosecamera = new Message();
    		msgClosecamera.what = 12;
            WHS.getHandler().sendMessage(msgClosecamera);

            return true;
        }
        
        else if (action.equals("enter_advanced_setting")) {
      	  System.out.println("enter_advanced_setting");
      	  
      	  String m = args.getString(0);
	  	  JSONObject jsonDef = new JSONObject(m);

	      Message msgEnterAdvSetting = new Message();
	      msgEnterAdvSetting.what = 13;
	      // Only the "did" value is forwarded, as whatever type the JSON holds, since get returns
	      // Object; a missing key throws JSONException.
	      msgEnterAdvSetting.obj = jsonDef.get("did");
          WHS.getHandler().sendMessage(msgEnterAdvSetting);
	          
	
    	  return true;
        }
      
      else if (action.equals("gestrure_unlock")) {
      	  String strMsg = args.getString(0);

    	  Message msgUnlock = new Message();
    	  msgUnlock.what = 14;
    	  msgUnlock.obj = strMsg; 
          WHS.getHandler().sendMessage(msgUnlock);
	          
	
    	  return true;
        }
      
      else if (action.equals("cameraEventList")) {
      	  String strParam = args.getString(0);

    	  Message msgCameraEventList = new Message();
    	  msgCameraEventList.what = 15;
    	  msgCameraEventList.obj = strParam;
          WHS.getHandler().sendMessage(msgCameraEventList);
	          
    	  return true;
      }
      
      else if (action.equals("deletecameraevent")) {
    	  String strParam = args.getString(0);

    	  Message msgDeleteCameraEventList = new Message();
    	  msgDeleteCameraEventList.what = 22;
    	  msgDeleteCameraEventList.obj = strParam;
          WHS.getHandler().sendMessage(msgDeleteCameraEventList);
          return true;
      }
      
      else if (action.equals("checkGatewayUpgrade")) {
          Message msgCameraEventList = new Message();
          msgCameraEventList.what = 16;
          WHS.getHandler().sendMessage(msgCameraEventList);
          return true;
      }
      
      else if (action.equals("PinlockSetup")) {
          Message msg = new Message();
          msg.what = 17;
          WHS.getHandler().sendMessage(msg);
          return true;
      }
      
      else if (action.equals("PinlockChangeState")) {
    	  String strParam = args.getString(0);
          Message msg = new Message();
          msg.what = 19;
          msg.obj = strParam;
          WHS.getHandler().sendMessage(msg);
          return true;
      }
      
        // Cordova treats a false return as an unknown action and reports it to the page.
        return false;
    }

    /**
     * Succeeds with the message itself; for example "hi" resolves the callback with "hi", while ""
     * or null calls error.
     */
    private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
    
    private void sendMessageToWHSActivity(Message msg) {
        WHS.getHandler().sendMessage(msg);
    }
    
    /**
     * The empty param is ignored on this path: doInBackground uses only the method name to pick
     * request_devicejsontree.
     */
    private void devicejsontree(CallbackContext callbackContext) {
        P2PRequestParam reqParam = new P2PRequestParam();
        reqParam.callbackContext = callbackContext;
        reqParam.method = "devicejsontree";
        reqParam.param = "";
        new P2PRequestDeviceJSONTree().execute(reqParam);
    }
    
    /**
     * The method passed in is the action name, so it is "command" here and doInBackground takes
     * its command branch.
     */
    private void request_command(CallbackContext callbackContext, String method, String param) {
    	P2PRequestParam reqParam = new P2PRequestParam();
    	reqParam.callbackContext = callbackContext;
    	reqParam.method = method;
    	reqParam.param = param;
    	// addItem and setArmLinktable are acknowledged immediately
    	if (param.contains("addItem")) {
    		if (callbackContext != null) {
    			callbackContext.success("{\"result\":\"addItem  success\"}");
    		}
    	}
    	else if (param.contains("setArmLinktable")) {
    		if (callbackContext != null) {
    			callbackContext.success("{\"result\":\"setArmLinktable  success\"}");
    		}
    	}
    	// The background request still runs after an early acknowledgement, and its reply goes to
    	// the same callback.
    	new P2PRequestDeviceJSONTree().execute(reqParam);
    }

    private void cjlog(String s) {
        Log.v("echo-debug", "======= " + s);
    }
    
	/**
	 * Runs one request per instance: doInBackground calls the WHS activity on a worker thread, and
	 * onPostExecute or onCancelled answers the callback on the UI thread.
	 */
	public class P2PRequestDeviceJSONTree extends AsyncTask<P2PRequestParam, Integer, String> {

		/**
		 * Written on the worker thread in doInBackground and read afterwards on the UI thread by
		 * onPostExecute or onCancelled.
		 */
		private P2PRequestParam mRequestParam;

		private static final String TAG = "P2P-Request";

		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute() enter");
		}

		@Override
		protected String doInBackground(P2PRequestParam... params) {
			Log.i(TAG, "doInBackground(String... params) enter");
			try {
				mRequestParam = params[0];
				// Casting cordova.getActivity() throws ClassCastException unless the host activity
				// is WHS; the catch below turns that into a cancellation.
				WHS whsActivity = ((WHS)cordova.getActivity());
				String result = null;
				if (mRequestParam.method.equals("devicejsontree")) {
					Log.e("doInBackground", "devicejsontree -- param:" + mRequestParam.param);
					// A method other than the two handled here leaves result null, which
					// onPostExecute answers with "{error:'none'}".
					result = whsActivity.request_devicejsontree();
				}
				else if (mRequestParam.method.equals("command")) {
					Log.e("doInBackground", "command -- param:" + mRequestParam.param);
					// Commands mentioning "getEventListMix" go through request_command_loop, and
					// all other commands go through request_command.
					if (mRequestParam.param.contains("getEventListMix")) {
						result = whsActivity.request_command_loop(mRequestParam.param);
					}
					else {
						result = whsActivity.request_command(mRequestParam.param);
					}
				}
				
				Log.i(TAG, "reply = " + result);
				return result;
			} catch (Exception e) {
				Log.e(TAG, "request failed", e);
				// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
				// null returned below is never delivered as a result.
				cancel(false);	// onCancelled answers the page with an error
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
			Log.i(TAG, "onProgressUpdate(Integer... progresses) enter");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, "onPostExecute(). result = " + result);
			try {
				if (result != null) {
					// The reply must be JSON object text; text that is not an object throws and
					// falls to the catch, which answers with the same fallback string as a null
					// result.
					mRequestParam.callbackContext.success(new JSONObject(result));
				}
				else {
					// A missing reply is still reported through success, not error, with the
					// literal "{error:'none'}".
					mRequestParam.callbackContext.success("{error:'none'}");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mRequestParam.callbackContext.success("{error:'none'}");
			}
		}

		@Override
		protected void onCancelled() {
			Log.i(TAG, "onCancelled() called");
			// Only this path calls error on the callback, and it fires only after an exception in
			// doInBackground.
			mRequestParam.callbackContext.error("request devicejsontree failed.");
		}
	}
	
	/**
	 * Value type stored in mMapReqResp, pairing a method name with its raw and parsed result and
	 * the callback to answer.
	 */
	public class P2PResponseParam {
		public String method;
		public String result;
		public JSONObject jsonResult;
		public CallbackContext callbackContext;
	}
	
	/**
	 * Carries one request into the task: method picks the branch in doInBackground, param is the
	 * command text, and callbackContext receives the reply.
	 */
	public class P2PRequestParam {
		public Echo echo;
		public String method;
		public String param;
		public CallbackContext callbackContext;
	}
}
