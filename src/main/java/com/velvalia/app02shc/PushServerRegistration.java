/*
 * Gets a Firebase instance ID token and registers it, together with the stored device identifier
 * and a list of device IDs, through the shared ServerUtilities instance. regGCM stores the list,
 * encodes the identifier, sets the server URL and requests the token. The completion callback then
 * calls registClient, followed by registerMapping.
 */
package com.velvalia.app02shc;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers this device and its camera list with the push server.
 */
public class PushServerRegistration {
	private DeviceUniqueID mDeviceUniqueID;
    private Context mActivity = null;
	/**
	 * This field is read only later, inside the completion callback, so if regGCM is called again
	 * before the first call completes, both callbacks use the newer list.
	 */
	private ArrayList<String> m_systemList;
	
	public PushServerRegistration(Context context) {
		mActivity = context;
		mDeviceUniqueID = new DeviceUniqueID(context);
	}
	
	public void regGCM(final String serverUrl, ArrayList<String> systemList){

		m_systemList = systemList;
		String deviceId = mDeviceUniqueID.getPreference(DeviceUniqueID.KEY_UNIQUE_ID);
		try {
			// URL-encoding turns the colons of a MAC-style identifier into %3A: "0A:1B" becomes
			// "0A%3A1B".
			deviceId = URLEncoder.encode(deviceId, "utf-8");
		} catch (UnsupportedEncodingException e) {
			deviceId = null;
			e.printStackTrace();
		}

		final ServerUtilities fcmUtil = ServerUtilities.getInstance();
		fcmUtil.setServerURL(serverUrl);
		fcmUtil.getRegID(mActivity, deviceId, new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					Log.w("ContentValues", "getInstanceId failed", task.getException());

					// On failure, the registered flag is set to false and the DID list to null,
					// and no token or mapping is sent.
					fcmUtil.setRegisteredOnServer(mActivity, false);
					fcmUtil.setDIDListOnServer(mActivity, null);
					return;
				}
				ServerUtilities.regId = task.getResult().getToken();
				Log.d("ContentValues", "InstanceID Token:" + ServerUtilities.regId);

				fcmUtil.registClient();
				registerMapping();
			}//onComplete

			private void registerMapping(){
				String allDid = "";
				String allName = "";
				int didCount = 0;
				// Joins the IDs with commas: ["A","B"] gives "A,B", and an empty list gives "".
				for (Iterator<String> it = m_systemList.iterator(); it.hasNext();){
					String did = it.next();
					if (didCount > 0) {
						allDid += ",";
						allName += ",";
					}
					allDid += did;
					didCount ++;
				}
				try {
					allName = URLEncoder.encode(allName, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Log.v("ContentValues", "- allDid= " + allDid);
				Log.v("ContentValues", "- encodeAllName= " + allName);
				fcmUtil.registerAllDevice(allDid, allName);
			}//registerMapping
		});
	}//regGCM
	
	public String getUniqueIdType(){
		return mDeviceUniqueID.getPreference(DeviceUniqueID.KEY_UNIQUE_ID_TYPE);
	}

}
