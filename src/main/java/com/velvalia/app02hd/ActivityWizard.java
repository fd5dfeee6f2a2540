/*
 * Runs a setup wizard that adds a camera by finding and joining its Wi-Fi hotspot. A scan picks
 * the first network whose SSID starts with "HD-". The phone joins it with a fixed passphrase and
 * polls until connected, then searches the LAN for a device ID and opens live view through WHS.
 * Progress lives in static fields shared by the instance and static methods: i_btn selects what
 * the main button does, str_wifi holds the found SSID, and the timers drive scanning and polling.
 * Calls run in this order: onCreate registers the scan receiver, btnSecondStep or WiFi_Wizard
 * requests scans, WifiReceiver and the timers call NextSet, and btnThirdStep finishes the add.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p2p.extend.Ex_SWifiAp;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02shc.R;
import com.fenbevel.ceres.whs.WHS;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements WifiHotManager.WifiBroadCastOperations only with methods that return a constant or do
 * nothing; the wizard's Wi-Fi work is done with WifiManager directly.
 */
public class ActivityWizard extends Activity implements WifiHotManager.WifiBroadCastOperations{
	
	/**
	 * Views sit in static fields so the static WiFi_Wizard and exitActivityWizard can reach them;
	 * they point at the layout of the latest created instance.
	 */
	private static Button image_btn;
	private static Button image_btn2;	
	private static LinearLayout layout_temp;
	private static TextView text_view1;
	private static TextView text_view2;
	private static TextView text_view22;
	private static ImageView image_view;	
	private TextView text_view3;
	public static final int RESULT_REQ_CODE_ADD = 0x00;
	///////Wifi setting//////////////////////
	private static WifiManager mWifiManager = null;
	public static List<ScanResult> mWifiScanResultList = new ArrayList<ScanResult>();
	private static WifiInfo mWifiInfo = null;	
	/**
	 * SSID of the camera hotspot chosen by WifiReceiver; null means none found yet, and
	 * getWiFiInfo and the scan timers keep requesting scans only while it is null.
	 */
	public static String str_wifi = null;
	public static String str_did = null;
	/**
	 * Read by onClick for image_btn: -2 and 0 start a scan through btnSecondStep, 1 runs
	 * btnThirdStep, and -1 matches no case, so the button does nothing.
	 */
	public static int i_btn = -2;	// -2 connect -1 add OK 0.Retry  1.connect .... 
	private static ArrayList<Ex_SWifiAp> m_wifiList = new ArrayList<Ex_SWifiAp>();
	/**
	 * Guards btnThirdStep from being entered again while its LAN search is still running.
	 */
	public static boolean b_addStepRunning = false;
	/**
	 * The last created wizard; static methods cast it to ActivityWizard or Activity, so they may
	 * run only after onCreate has set it.
	 */
	public static Context context = null;	
	public static boolean b_call_Live_View = false;
	/**
	 * Decides what finish does: true really closes the activity, false only resets the screen to
	 * the first step.
	 */
	public static boolean b_finish     = false;
	/**
	 * Set once a hotspot is chosen, so the scan timers stop requesting scans.
	 */
	public static boolean b_hotspotFound     = false;
	private static CountDownTimer counter = null;
	private CheckBox check_email;
	private CheckBox check_event_notify;
	private boolean isModify = false;			// modify dev.
	private EditText edtCamName;
	private static EditText edtDev_id1;
	private P2PDev refCam = null;	
	private boolean bNeedReconnect = false;
	private int curIndex = -1;
	public  static String str_current_ssid = null;	
	public  boolean    b_add_Camera = false;
	public  String hotspotPrefix = null;
	public  String ssidPrefix = null;
	private WifiReceiver wifiReceiver;
	public String mSSID = null;
	public String mBSSID = null;
	public boolean b_again = false;
	public boolean b_camFoundOnLan = false;	
	public boolean b_hotspotConnected = false;
	private CountDownTimer counter2 = null;	
	private CountDownTimer counter3 = null;
	private CountDownTimer counter4 = null;
	private CountDownTimer counter5 = null;	
	public WifiHotManager wifiHotM = null;
	/**
	 * Set just before each requested startScan, so WifiReceiver handles one results broadcast per
	 * request and ignores the others.
	 */
	public boolean b_ScanResult = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);
		context = this;		
		
		text_view1   = (TextView)findViewById(R.id.text_view1);
		text_view2   = (TextView)findViewById(R.id.text_view2);
		text_view2.setVisibility(View.VISIBLE);
		
		text_view22   = (TextView)findViewById(R.id.text_view22);
		text_view22.setVisibility(View.VISIBLE);		
		
		text_view3   = (TextView)findViewById(R.id.text_view3);
		text_view3.setVisibility(View.INVISIBLE);		
		image_btn = (Button)findViewById(R.id.image_btn);
		image_btn.setBackgroundResource(R.drawable.next_button_n);
		
		image_btn.setTextColor(Color.WHITE);
		image_btn.setText(R.string.Wizard_image_btn_content1);
		
		image_btn2 = (Button)findViewById(R.id.image_btn2);
		image_btn2.setTextColor(0xff043491);
		image_btn2.setText(R.string.Wizard_image_btn2_content1);		
		
		layout_temp = (LinearLayout)findViewById(R.id.layout_temp);
		b_finish = true;
		image_view = (ImageView)findViewById(R.id.image_view);
		Log.v("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww", Integer.toString(WHS.i_WiFi_Wizard_run));		
		if (WHS.i_WiFi_Wizard_run == 0 ){
			exitActivityWizard();			
		}else if (WHS.i_WiFi_Wizard_run == 1 ){
			i_btn = -2;
		}else if (WHS.i_WiFi_Wizard_run == 2 ){
			i_btn = 0;
			WHS.b_Wizard_connect = false;
			WiFi_Wizard();
		}
		// Registered after the mode branch; results of a scan requested by WiFi_Wizard arrive
		// later as a broadcast on the main thread, so they still reach this receiver. It is
		// unregistered in onDestroy.
		mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiReceiver = new WifiReceiver();
		this.registerReceiver(this.wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // b_ScanResult is still false here, so WifiReceiver ignores the broadcast this scan
        // produces.
        mWifiManager.startScan();		
	}
	///////////////state 1 ///////////////////////////////////////////////////////////
	private void btnFirstStep(){
		WHS.i_WiFi_Wizard_run = 2;
		WHS.b_Run_Wizard = true;
		WHS.wait_dialog = ProgressDialog.show(ActivityWizard.this, "Wait", "waiting...", true);
	}
	/////////////// state 2 /////////////////////////////////////////////////////////
	private void btnSecondStep(){
		str_wifi = null;	
		b_finish = false;	
		b_addStepRunning = false;
		text_view1.setText(R.string.Wizard_first_content2);
		image_btn.setVisibility(View.INVISIBLE);
		image_btn2.setVisibility(View.INVISIBLE);
		layout_temp.setVisibility(View.INVISIBLE);
		text_view2.setVisibility(View.INVISIBLE);
		text_view22.setVisibility(View.INVISIBLE);
		image_view.setVisibility(View.VISIBLE);
		image_view.setBackgroundDrawable(WHS.animation);
		WHS.animation.start();	
		str_wifi = null;
		mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);		
		getWiFiInfo();
		b_hotspotFound = false;
		Log.v("zzzzzzzzzzzzzzzzzzz","zzzzzzzzzzzzzzzzzzz");
		// 30000 ms with 1000 ms ticks gives about 30 ticks; each calls getWiFiInfo, which only
		// scans while str_wifi is null. If no hotspot was found by the end, onFinish calls NextSet
		// with str_wifi null, which shows the retry screen.
		counter = new CountDownTimer(30000,1000) {
			int eighteenCount = 0;			
			@Override
			public void onTick(long arg0) {
				if (!b_hotspotFound) {
					if (str_wifi == null) {
						text_view2.setVisibility(View.INVISIBLE);
						text_view22.setVisibility(View.INVISIBLE);
						getWiFiInfo();
					} else {
						b_hotspotFound = true;
						if (counter != null) {
							counter.cancel();
						}
						if (eighteenCount == 18) {
							text_view2.setVisibility(View.INVISIBLE);
							text_view22.setVisibility(View.INVISIBLE);                                        					
							WHS.animation.stop();
							image_view.setBackgroundResource(R.drawable.scanning_08);
							NextSet();
						}
						eighteenCount++;
					}
				}
			}
			@Override
			public void onFinish() {
				if (!b_hotspotFound) {
					text_view2.setVisibility(View.INVISIBLE);
					text_view22.setVisibility(View.INVISIBLE);					
					WHS.animation.stop();
					image_view.setBackgroundResource(R.drawable.scanning_08);
					NextSet();
				}
			}
		}.start();

		// Set after the timer starts, so the next press goes to btnThirdStep; while b_add_Camera
		// is still false, that press closes the wizard.
		i_btn = 1;
	}
	/////////////// state 3 /////////////////////////////////////////////////////////
	private void btnThirdStep(){
		b_addStepRunning = true;
		// -1 matches no case in onClick, so further presses are ignored until a retry path sets
		// i_btn to 0.
		i_btn = -1;
		if (b_add_Camera) {
			image_btn.setBackgroundResource(R.drawable.next_button_s);
			image_btn.setText(R.string.Wizard_image_btn_content2);
			try {
				// Blocks the calling UI thread for 100 ms after the button update; an interruption
				// is only printed.
				Thread.sleep(100);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			b_camFoundOnLan = false;
			// A one-shot 500 ms timer: onFinish runs on the main thread and hands the search to a
			// new thread, so searchLAN does not run on the UI thread.
			CountDownTimer counter_addDevice = new CountDownTimer(500,500) {
			
				@Override
				public void onTick(long arg0) {
		
				}
			
				@Override
				public void onFinish() {	
					new Thread(new Runnable() {
						public void run() {
							ArrayList<SearchLAN_Result> list = new ArrayList<SearchLAN_Result>();		
							try {						
									String camID = "";
									int[] count = {0};
									int repeat = 2;
									SearchLAN_Result results[] = null;
									// The loop below copies as many entries as
									// SearchDID.i_lan_search_number reports, not results.length.
									results = SearchDID.searchLAN(count, repeat);											
									for (int i = 0; i < SearchDID.i_lan_search_number; i++) {
										list.add(results[i]);
									}
									int size = list.size();
									// Every result is checked and str_did keeps the last ID seen;
									// any single ID of 11 or more characters sets b_camFoundOnLan.
									// For example, IDs of 12 and then 8 characters still count as
									// found.
									for (int c = 0; c < size; c++) {		
										camID = list.get(c).getDevId();
										list.get(c).getIPAddr();
										str_did = camID;
										Log.v("nnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn", str_did);
										if (str_did != null) {			
											Log.v("n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2n2", Integer.toString(str_did.length()));
											if (str_did.length() >= 11) {
												Log.v("n3n3n3n3n3n3n3n3n3n3n3n3n3n3n3n3n3", str_did); 
												b_camFoundOnLan = true;
											}		
										}	
									}
								} catch (Exception e1) {
										e1.printStackTrace();
								} finally {								
									// The finally block also runs after an exception, so a failed
									// search lands in the not-found branch unless an earlier
									// result already matched.
									if (b_camFoundOnLan) {															
										str_wifi = null;
										b_call_Live_View = true;
										WHS.Live_View();
										exitActivityWizard();
									} else {					
										str_did = null;
										str_wifi = null;
										b_add_Camera = false;														
										i_btn = 0;
										b_addStepRunning = false;
										// Rejoins the network saved in WHS.save_getNetworkId,
										// turning Wi-Fi on first when the manager had to be
										// fetched again.
										if (mWifiManager == null) {	
											mWifiManager = (WifiManager) ActivityWizard.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
											if (mWifiManager != null) {
												if (!mWifiManager.isWifiEnabled()) {
													mWifiManager.setWifiEnabled(true);
												}
												if (mWifiManager.isWifiEnabled()) {
													mWifiManager.enableNetwork(WHS.save_getNetworkId, true);
												}
											}	
										} else {
											mWifiManager.enableNetwork(WHS.save_getNetworkId, true);
										}
										// NextSet touches views, so it is posted to the UI thread;
										// with str_wifi null and b_camFoundOnLan false it shows
										// the retry screen and sets i_btn to 0.
										runOnUiThread(new Runnable() {
											public void run() {
												NextSet();
											}
										});
									}		
								}									
						}
					}).start();
				}
			};
			counter_addDevice.start();			                      					
		} else {				//finish	
			b_finish = true;
			exitActivityWizard();
		}
	}	
	/**
	 * Handles both wizard buttons: image_btn advances according to i_btn, while image_btn2 skips
	 * the wizard by setting mode 3 and closing.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.image_btn:
			WHS.b_Run_Wizard_exit = false;
			switch(i_btn){
				case -2:             				// connect
					WHS.b_Wizard_connect = false;
					btnSecondStep();
					break;
				case 0: 							// retry
					WHS.b_Wizard_connect = false;
					btnSecondStep();					
					break;		
				case 1: 							// add camera
					// Ignores repeated presses while a LAN search started by btnThirdStep is still
					// pending.
					if (!b_addStepRunning){
						btnThirdStep();
					}
					break;					
			}
			break;
		case R.id.image_btn2:
			// Together with b_finish true below, this makes finish() close the activity instead of
			// resetting it.
			WHS.i_WiFi_Wizard_run = 3;
			i_btn = -1;
			b_finish = true;
			WHS.b_Run_Wizard_exit = true;
			exitActivityWizard();
			break;
		}
	}	
	/**
	 * Requests a scan only while no hotspot is known, turning Wi-Fi on first. If enabling is not
	 * immediate, isWifiEnabled is still false and no scan starts, so the next timer tick tries
	 * again.
	 */
	private void getWiFiInfo() {	
		if (mWifiManager != null && str_wifi == null) {
			if (!mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(true);
			}
			if (mWifiManager.isWifiEnabled()) {
				if (str_wifi == null) {
					b_ScanResult = true;
					mWifiManager.startScan();
				}
			}
		}	
	}	
	/**
	 * Acts only while WHS.b_Wizard_connect is false and a scan was requested. The first SSID
	 * starting with "HD-" becomes the camera hotspot: it is joined, the scan timer is cancelled,
	 * and NextSet starts polling for the connection.
	 */
	private final class WifiReceiver extends BroadcastReceiver {
	       @Override
	       public void onReceive(Context c, Intent intent) {
	    	   if (WHS.b_Wizard_connect == false) {
	    		   if (b_ScanResult) {
	    			   b_ScanResult = false;
			           if (mWifiScanResultList.size() != 0) {
			        	   mWifiScanResultList.clear();
			           }
			           // The field is replaced by the manager's list rather than filled, so the
			           // clear above only empties the previous list object.
			           mWifiScanResultList = mWifiManager.getScanResults();
			           mWifiInfo = mWifiManager.getConnectionInfo();		           
			           for (int i = 0; i < mWifiScanResultList.size(); i++) {
				           mBSSID = null;
				           mSSID = null;
				           mSSID = mWifiScanResultList.get(i).SSID;
				           mBSSID = mWifiScanResultList.get(i).BSSID;
				           // camera hotspots are named "HD-..."
				           hotspotPrefix = "HD-";				           
				           ssidPrefix = "0";
				           // SSIDs of 5 characters or fewer get the marker prefix "0" and are
				           // skipped; for example "HD-12" is skipped while "HD-123" yields the
				           // prefix "HD-".
				           if (mSSID.length() > 5) {
					           ssidPrefix = mSSID.substring(0, 3);
				           } else {
					           	str_wifi = null;
					           	ssidPrefix = "0";
				           }
				           if (ssidPrefix.equals("0")) {
					            str_wifi = null;
				           } else {
				        	   if (hotspotPrefix.equals(ssidPrefix))  {	
			        	           // From here on this receiver ignores broadcasts until onClick
			        	           // clears the flag before btnSecondStep, so only one hotspot is
			        	           // picked per attempt.
			        	           WHS.b_Wizard_connect = true;
			        	           Log.v("WifiReceiver::onReceive", mSSID);
			        	           str_wifi = mSSID;	
			        	           WHS.wizard_mSSID = mSSID;		
			        	           WHS.wizard_mBSSID = mBSSID;
			        	           Wizard_connectToHotpot(WHS.wizard_mSSID, WHS.wizard_mBSSID, "12345678");
			        	           b_hotspotFound = true;
			        			   if (counter != null) {
			        				   counter.cancel();
			        			   }
			        			   text_view2.setVisibility(View.INVISIBLE);
			        			   text_view22.setVisibility(View.INVISIBLE);
			        			   NextSet();
			        			   // Stops at the first match, which leaves mSSID and mBSSID
			        			   // holding that hotspot for the retries in NextSet.
			        			   break;
			          	       }
				           }
			           }	    			   
	    		   }
		       }
	       }
	 }     
	/**
	 * Moves on after a scan. With no hotspot and no camera found on the LAN, it shows the retry
	 * screen. Otherwise it polls until the phone reports a connection to that SSID, then after a 2
	 * s pause shows success and arms the Live View button through b_add_Camera.
	 */
	public void NextSet() {  		
		text_view1.setVisibility(View.VISIBLE);
		if (str_wifi == null) {	
			if (!b_camFoundOnLan) {
				b_add_Camera = false;
				text_view1.setText(R.string.Wizard_first_content4);
				image_btn.setVisibility(View.VISIBLE);
				image_btn.setBackgroundResource(R.drawable.next_button_n);
				image_btn.setText(R.string.Wizard_image_btn_content3);
				image_btn2.setVisibility(View.VISIBLE);
				layout_temp.setVisibility(View.VISIBLE);			
				i_btn = 0;
				b_addStepRunning = false;
				text_view2.setVisibility(View.INVISIBLE);
				text_view22.setVisibility(View.INVISIBLE);
				text_view3.setVisibility(View.INVISIBLE);
			}
		} else {
			Log.v("Nextset ", str_wifi);				
			str_current_ssid = "";
			b_hotspotConnected = false;
			// 120000 ms with 4000 ms ticks gives about 30 connection checks before onFinish gives
			// up.
			counter5 = new CountDownTimer(120000,4000) {
				@Override
				public void onTick(long arg0) {
					if (!b_hotspotConnected) {
					 	mWifiManager = null;
					 	mWifiManager = (WifiManager) ActivityWizard.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					 	if (mWifiManager !=null) {			 		
					 		mWifiInfo = mWifiManager.getConnectionInfo();
						 	str_current_ssid = mWifiInfo.getSSID();	
						 	// getSSID reports the SSID wrapped in double quotes, so str_wifi is
						 	// quoted before comparing; for example HD-CAM01 must equal "HD-CAM01"
						 	// with the quotes.
						 	if(("\"" + str_wifi + "\"").equals(str_current_ssid)) {			
								ConnectivityManager manager = (ConnectivityManager) ActivityWizard.context.getSystemService(Context.CONNECTIVITY_SERVICE);
								// A matching SSID is not enough, because the Wi-Fi network must
								// also report connected; until then each tick asks to join again.
								if(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {									
									b_hotspotConnected = true;
									if (counter5 != null) {
										counter5.cancel();
									}
									// Waits 2 s after the connection is confirmed before switching
									// the screen to the success state.
									CountDownTimer successDelay = new CountDownTimer(2000,2000) {											
										@Override
										public void onTick(long arg0) {		
										}
										@Override
										public void onFinish() {
											WHS.animation.stop();
											image_view.setBackgroundResource(R.drawable.scanning_08);
											b_hotspotConnected = true;
											b_add_Camera = true;		
											text_view1.setText("Camera added successfully");
											text_view3.setVisibility(View.VISIBLE);
											text_view3.setText("( Camera Name: " + str_wifi + " )");
											image_view.setVisibility(View.INVISIBLE);
											text_view2.setVisibility(View.INVISIBLE);	
											text_view22.setVisibility(View.INVISIBLE);
											image_btn.setVisibility(View.VISIBLE);
											image_btn.setBackgroundResource(R.drawable.next_button_n);
											image_btn.setText("Live View");								
						        	    }
						    		};
						    		successDelay.start();
					        	   } else {
					        		   // mSSID and mBSSID still hold the matched hotspot because
					        		   // the receiver loop broke right after setting them.
					        		   Wizard_connectToHotpot(mSSID,mBSSID,"12345678");
					        	   }
						 	} else {
						 		Wizard_connectToHotpot(mSSID,mBSSID,"12345678");
						 	}
					 	}
					}
				}
				@Override
				public void onFinish() {
					// After 120 s without a connection it shows can_not_find_cam and the retry
					// button, with i_btn 0.
					if (!b_hotspotConnected) {
						WHS.animation.stop();
						image_view.setBackgroundResource(R.drawable.scanning_08);
						b_add_Camera = false;			
						text_view1.setText(R.string.can_not_find_cam);
						image_btn.setVisibility(View.VISIBLE);
						image_btn.setBackgroundResource(R.drawable.next_button_n);
						image_btn.setText(R.string.Wizard_image_btn_content3);
						image_btn2.setVisibility(View.VISIBLE);
						layout_temp.setVisibility(View.VISIBLE);			
						i_btn = 0;
						b_addStepRunning = false;	
						text_view2.setVisibility(View.INVISIBLE);
						text_view22.setVisibility(View.INVISIBLE);
						text_view3.setVisibility(View.INVISIBLE);
					}
				}
			};
			counter5.start();			
		}	
	}
	/**
	 * The static counterpart of btnSecondStep, used for mode 2. It needs context to be the
	 * ActivityWizard set in onCreate. Its timer runs 20 s with 2 s ticks, about 10 scan requests,
	 * keeps the hint texts visible while scanning, and calls NextSet on the first tick that sees
	 * str_wifi set.
	 */
	public static void WiFi_Wizard() {
		// Mode 3 matches none of the onCreate branches, so a later onCreate neither closes at once
		// nor scans automatically.
		WHS.i_WiFi_Wizard_run = 3;
		i_btn = 0;
		b_finish = false;
		b_addStepRunning = false;
		text_view1.setText(R.string.Wizard_first_content2);
		image_btn.setVisibility(View.INVISIBLE);
		image_btn2.setVisibility(View.INVISIBLE);
		layout_temp.setVisibility(View.INVISIBLE);
		text_view2.setVisibility(View.INVISIBLE);
		text_view22.setVisibility(View.INVISIBLE);
		image_view.setVisibility(View.VISIBLE);
		image_view.setBackgroundDrawable(WHS.animation);
		WHS.animation.start();		
		str_wifi = null;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		((ActivityWizard)context).getWiFiInfo();
		b_hotspotFound = false;
		counter = new CountDownTimer(20000,2000) {
			@Override
			public void onTick(long arg0) {
				if (!b_hotspotFound) {
					if (str_wifi == null) {
						text_view2.setVisibility(View.VISIBLE);
						text_view22.setVisibility(View.VISIBLE);
						((ActivityWizard)context).getWiFiInfo();
					} else {
						b_hotspotFound = true;
						if (counter != null) {
							counter.cancel();
						}
						text_view2.setVisibility(View.INVISIBLE);
						text_view22.setVisibility(View.INVISIBLE);                                        					
						((ActivityWizard)context).NextSet();
					}
				}
			}
			@Override
			public void onFinish() {
				if (!b_hotspotFound) {
					text_view2.setVisibility(View.INVISIBLE);
					text_view22.setVisibility(View.INVISIBLE);					
					WHS.animation.stop();
					image_view.setBackgroundResource(R.drawable.scanning_08);
					((ActivityWizard)context).NextSet();
				}
			}
		}.start();

		// As in btnSecondStep, the next main-button press goes to btnThirdStep.
		i_btn = 1;
	}
	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		this.unregisterReceiver(this.wifiReceiver);
		super.onDestroy();
	}	
	@Override
	public void finish() {
		if (counter != null) {
			counter.cancel();
		}
		if (counter2 != null) {
			counter2.cancel();
		}
		if (counter3 != null) {
			counter3.cancel();
		}
		if (counter4 != null) {
			counter4.cancel();
		}
		if (counter5 != null) {
			counter5.cancel();
		}
		// When false, a scan or add was in progress, so the activity stays open, the views return
		// to the first step, and i_btn 0 makes the next press scan again.
		if (!b_finish) {
			b_finish = true;
			if (counter != null) {
				counter.cancel();
				WHS.animation.stop();
			}
			str_wifi = null;
			i_btn = 0;
			b_addStepRunning = false;
			b_add_Camera = false;		
			text_view1.setText(R.string.Wizard_first_content1);
			image_btn.setBackgroundResource(R.drawable.next_button_n);
			image_btn.setVisibility(View.VISIBLE);
			image_btn.setText(R.string.Wizard_image_btn_content1);						
			image_btn2.setVisibility(View.VISIBLE);
			layout_temp.setVisibility(View.VISIBLE);
			text_view2.setVisibility(View.VISIBLE);
			text_view22.setVisibility(View.VISIBLE);	
			text_view3.setVisibility(View.INVISIBLE);
			image_view.setBackgroundResource(R.drawable.power_cable);
			image_view.setVisibility(View.VISIBLE);	
		} else {
			WHS.b_onRegistered = true;
			super.finish();
		}
	}
	/**
	 * Sets b_finish so the overridden finish closes the activity rather than resetting it; it
	 * works through the static context.
	 */
	public static void exitActivityWizard() {
		b_finish = true;
		((Activity)context).finish();
	}
	/**
	 * Reuses a saved configuration whose quoted SSID matches; otherwise it adds a WPA-PSK
	 * configuration pinned to the given BSSID. Either way the network is enabled with the others
	 * disabled, and then a reconnect is requested.
	 */
	public void Wizard_connectToHotpot(String ssid,String bssid,String password){
		mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);		
		WifiConfiguration tempConfig = IsExsits(ssid);
		if(tempConfig==null){
			WifiConfiguration wifiConfig = new WifiConfiguration();				
			wifiConfig.BSSID = bssid;
			wifiConfig.SSID = "\"" + ssid + "\"";
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			// 64 hex characters are a raw PSK and stay unquoted; anything else is a passphrase and
			// is quoted, so an 8-character passphrase becomes "12345678" with quotes.
			if (password.matches("[0-9A-Fa-f]{64}")){  
				wifiConfig.preSharedKey = password;//64
			} else {
				wifiConfig.preSharedKey = "\"" + password + "\"";
			}
			//记得要有权限 <uses-permission android:name="android.permission.CHANGE_WIFI_STATE"/>
			int wcgId = mWifiManager.addNetwork(wifiConfig);
			// addNetwork returns -1 when it fails, in which case enableNetwork returns false and
			// "failed" is logged.
			boolean enabled =  mWifiManager.enableNetwork(wcgId, true);
			if(enabled){
				Log.v("Wizard_connectToHotpot new wifi ","success");
			}else{
				Log.v("Wizard_connectToHotpo new wifi ","failed");
			}
		}else{
			boolean enabled =  mWifiManager.enableNetwork(tempConfig.networkId, true);
			if(enabled){
				Log.v("Wizard_connectToHotpot Exist","success");
			}else{
				Log.v("Wizard_connectToHotpot Exist ","failed");			
			}
		}	 
		mWifiManager.reconnect();	
	}
	@Override
	public boolean disPlayWifiConResult(boolean isConSuc, WifiInfo conInfo) {
		return false;
	}
	@Override
	public void disPlayWifiScanResult(List<ScanResult> netList) {
		
	}
	@Override
	public void operationByType(WifiHotManager.OpretionsType operType, String SSID,
			String preShareKey) {
			
	}	
	@Override
	protected void onResume() {
		super.onResume();
	}		
	BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
	 @Override
	 public void onReceive(Context c, Intent intent) {
	 }
	};
	/**
	 * Scans the configured networks in order and returns the first whose SSID equals the given one
	 * in quotes, or null if there is none.
	 */
	public WifiConfiguration IsExsits(String SSID) {
		 List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
		 for (WifiConfiguration existingConfig : existingConfigs) { 
		   if (existingConfig.SSID.equals("\""+SSID+"\"")) { return existingConfig; }
		   }
		 return null; 
	}	
}
