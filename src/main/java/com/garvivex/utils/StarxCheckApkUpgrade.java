/*
 * Checks a web server for a newer build of an app package and, after the user agrees, downloads
 * the APK into the app's cache and opens the system installer on it. startCheckUpgrade gates on
 * storage, network and Wi-Fi, then a worker thread fetches a JSON version file and compares dotted
 * version names. Every UI step and the start of the download are routed through one Handler, so
 * the prompt, the download thread and the install intent run in that order. The download path is
 * built the same way in downloadNewApkFile and downloadFinish, and both must stay in step.
 */
package com.garvivex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.velvalia.app02shc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class StarxCheckApkUpgrade {
	/**
	 * Message "what" codes read by mHandler: prompt the user, start the download, report a
	 * progress percent in arg1.
	 */
	protected static final int BEGIN_DOWNLOADFILE_PROMPTE = 0;
	protected static final int DOWNLOAD_NEW_APK_FILE = 1;
	protected static final int DOWNLOAD_FILE_PROGRESS = 2;
	/**
	 * Filled by getNewVerCode on the worker thread; only newVerName takes part in the upgrade
	 * decision.
	 */
	private int newVerCode = -1;
	private String newVerName = "";
	private Handler mHandler;
	
	public Activity mActivity;
	public Context mContext;
	public String mPackageName;
	public String mServerUrl;
	public String mApkVerFile;
	public String mApkName;
	public boolean mInstallApkSilent = false;
	
	public StarxCheckApkUpgrade(Activity activity, Context context,
			String packageName, String serverUrl,
			String apkVerFile, String apkName) {
		this.mActivity = activity;
		this.mContext = context;
		this.mPackageName = packageName;
		this.mServerUrl = serverUrl;
		this.mApkVerFile = apkVerFile;
		this.mApkName = apkName;		
		
		// A no-argument Handler binds to the calling thread's Looper, so the constructor must run
		// on a Looper thread (normally the UI thread) for the dialog and the install intent to be
		// started there.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BEGIN_DOWNLOADFILE_PROMPTE:
					showUpgradeApkPrompt(msg);
					break;
					
				case DOWNLOAD_NEW_APK_FILE:
					downloadNewApkFile();
					break;
					
				case DOWNLOAD_FILE_PROGRESS:
					log("app download progress: " + msg.arg1);
					break;
					
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/*
	 * 开始版本检查
	 */
	public void startCheckUpgrade() {
		log("startCheckUpgrade()");
		if(StarxFileHandler.getSDRootPath() == null) {
			log("SD card not mounted!");
			return;
		}
		
		StarxFileHandler.createDir(mContext.getCacheDir() + "/WHS/");	// the app's own folder: no other app can swap the package
		if(!StarxNetworkUtil.isNetworkAvailable(mContext)) {
			log("network not available!");
			return;
		}
		
		// Any early return here ends the check silently: no thread is started and no prompt
		// appears.
		if(!StarxNetworkUtil.isWifi(mContext)) {
			log("only goon upgrade when wifi connected!");
			return;
		}
		
		checkApkVersionCode();
	}
	
	private void checkApkVersionCode() {
		log("checkApkVersionCode()");
		// The version file is fetched off the calling thread; the result returns to the Handler
		// only when an upgrade is needed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(getNewVerCode()) {
					int currentVersionCode = StarxPackgeUtil.getVerCode(mContext, mPackageName);
					String currentVersionName = StarxPackgeUtil.getVerName(mContext, mPackageName);
					
					log("current Version Code = " + currentVersionCode + ", verName = " + currentVersionName);
					log("newVerCode = " + newVerCode + ", newVerName = " + newVerName);
					
					boolean needUpgrade = false;
					int cur1 = 0;
					int cur2 = 0;
					int cur3 = 0;
					int new1 = 0;
					int new2 = 0;
					int new3 = 0;
					
					// parts that fail to parse stay 0
					try {
						String[] strs = currentVersionName.split("\\.");
						cur1 = Integer.parseInt(strs[0]);
						cur2 = Integer.parseInt(strs[1]);
						cur3 = Integer.parseInt(strs[2]);
					} catch(Exception e) {
						;
					}
					
					try {
						String[] strs = newVerName.split("\\.");
						new1 = Integer.parseInt(strs[0]);
						new2 = Integer.parseInt(strs[1]);
						new3 = Integer.parseInt(strs[2]);
					} catch(Exception e) {
						;
					}
					
					log("cur1 = " + cur1 + ", cur2 = " + cur2 + ", cur3 = " + cur3);
					log("new1 = " + new1 + ", new2 = " + new2 + ", new3 = " + new3);
					
					// Compares major, then minor, then patch. Example: current "1.2.3", new
					// "1.3.0" gives 1==1 and 3>2, so an upgrade is offered; new "2.0" throws at
					// strs[2] but keeps new1=2, new2=0, and still wins on major.
					if(new1 > cur1 ||
							(new1 == cur1 && 
							 (new2 > cur2 || 
							  (new2 == cur2 && new3 > cur3)))) {
						needUpgrade = true;
					}
					
					if(needUpgrade) {
						Message message = new Message();
						message.what = BEGIN_DOWNLOADFILE_PROMPTE;
						message.obj = "Current Version:"
								+ currentVersionName + "\n"
								+ "New Version:"
								+ newVerName + "\n"
								+ "Upgrade Now?";
						mHandler.sendMessage(message);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Reads mServerUrl + mApkVerFile as JSON with string fields verCode and verName; a network,
	 * parse or number error returns false and no prompt follows.
	 */
	private boolean getNewVerCode() {
		String jsonStr;
		try {
			jsonStr = StarxNetworkUtil.getContent(mServerUrl + mApkVerFile);
			JSONObject jsonObj = new JSONObject(jsonStr);
			newVerCode = Integer.parseInt(jsonObj.getString("verCode"));
			newVerName = jsonObj.getString("verName");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private void showUpgradeApkPrompt(Message message) {
		log("showUpgradePrompt()");
		new AlertDialog.Builder(mActivity)
		.setTitle(mActivity.getString(R.string.Find_New_App_Version))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage((String)message.obj)
		.setNegativeButton(mActivity.getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();					
						// The button labelled btn_ok is the one that sends DOWNLOAD_NEW_APK_FILE;
						// the other button only closes the dialog.
						Message msg = new Message();
						msg.what = DOWNLOAD_NEW_APK_FILE;
						mHandler.sendMessage(msg);
					}


				})
		.setPositiveButton(mActivity.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	private void downloadNewApkFile() {
		log("downloadNewApkFile().");
		final String srcUrl = mServerUrl + mApkName;
		// Any earlier copy is removed first so the installer never sees a stale file under the
		// same name.
		final  String savePath = mContext.getCacheDir() + "/WHS/" + mApkName;
		StarxFileHandler.deleteFile(savePath);
		
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(srcUrl);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// May be -1 when the server sends no length, which is why the percent below
					// falls back to 0.
					long length = entity.getContentLength();
					try (InputStream is = entity.getContent();
							FileOutputStream fileOutputStream = new FileOutputStream(new File(savePath))) {
						byte[] buf = new byte[1024];
						int ch = 0;
						long totalSize = 0;
						while((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							totalSize += ch;
							Message msg = new Message();
							msg.what = DOWNLOAD_FILE_PROGRESS;
							// Example: length 2048, after the first 1024-byte read
							// totalSize*100/length = 50; the product is taken as a long before the
							// int cast.
							msg.arg1 = length > 0 ? (int) (totalSize * 100/length) : 0;
							mHandler.sendMessage(msg);
						}
						fileOutputStream.flush();
					}
					
					// Posted to the Handler's thread only after both streams are closed by
					// try-with-resources, so the installer gets a complete file.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							downloadFinish();
						}
					});
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					StarxFileHandler.deleteFile(savePath);	// no partial package is left
				}
			}
		}.start();
	}
	
	private void downloadFinish() {
		log("downloadFinish()");
		String apkFilePath = mContext.getCacheDir() + "/WHS/" + mApkName;
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The authority is the host package name plus ".fileprovider", and the read grant flag
		// lets the installer open the content URI.
		intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(apkFilePath)), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
	
	protected void log(String str) {
		Log.i("upgrade_check", "============> " + str);
	}
}
