/*
 * Exposes Java methods to JavaScript in a WebView through @JavascriptInterface, so page script can
 * query and drive the WHS host. Most methods forward straight to WHS and return its result, turned
 * to text with toString where WHS gives back an object. The rest build themed, non-cancelable
 * alert dialogs whose buttons call back into the page through WHS.callPageFunction. The countdown
 * dialog keeps its state in the fields mHandler, mRunnable, stopTimer and countDownCurrentIndex.
 * That state is shared by the ticking runnable, the button listeners and alertCountDownCallBack,
 * and a new countdown overwrites it.
 */
package com.fenbevel.ceres.whs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.velvalia.app02shc.R;

import org.json.JSONException;

public class WebAppInterface {
    /**
     * Host that supplies string resources, device state, every forwarded action and the
     * callPageFunction route back to the page.
     */
    WHS mContext;

    /**
     * Handler that schedules countdown ticks; it is created for each countdown and set to null
     * once that countdown is torn down.
     */
    private Handler mHandler;
    /**
     * Self-reposting countdown tick; it is set to null together with mHandler so the null checks
     * elsewhere can tell whether a countdown is live.
     */
    private Runnable mRunnable;

    /**
     * Set by a countdown button so the next tick dismisses the dialog and stops rescheduling
     * instead of decrementing.
     */
    private boolean stopTimer;

    /**
     * Seconds left in the current countdown; ticks decrement it, and the button listeners compare
     * it with the offset threshold.
     */
    private int countDownCurrentIndex = 0;

    /**
     * Package-private, so only code in this package builds the bridge around a WHS instance.
     */
    WebAppInterface(WHS paramContext) {
        this.mContext = paramContext;
    }


    @JavascriptInterface
    public String getLanguage() {
        // Resolved through the resource system, so the value follows whichever localized
        // app_language string is selected for the device.
        return mContext.getString(R.string.app_language);
    }


    @JavascriptInterface
    public boolean getDeviceTypeIsTablet() {
        return mContext.isTablet();
    }

    @JavascriptInterface
    public String getSimpleMode() {
        return mContext.getSimpleMode();
    }

    @JavascriptInterface
    public String setSimpleMode(String flag, String level) {
        return mContext.setSimpleMode(flag, level);
    }

    @JavascriptInterface
    public boolean showResetButton() {
        return mContext.showResetButton();
    }

    @JavascriptInterface
    public boolean resetAllGateway() {
        return mContext.resetAllGateway();
    }

    @JavascriptInterface
    public String getGatewayList() {
        return mContext.launchAppGetGatewayList().toString();
    }

    @JavascriptInterface
    public String showSearchFilter() {
        return mContext.showSearchFilter().toString();
    }

    @JavascriptInterface
    public String searchCameraLan() {
        // Static flag cleared before the LAN search, so WHS can tell this search apart from the
        // wizard search below.
        WHS.b_Run_Wizard = false;
        return mContext.searchCameraLan().toString();
    }

    @JavascriptInterface
    public String searchCameraWizard() {
        // Static flag set before the wizard search; searchCameraLan clears it again.
        WHS.b_Run_Wizard = true;
        return mContext.searchCameraWizard().toString();
    }

    @JavascriptInterface
    public String i_WiFi_Wizard_run0() {
        return mContext.i_WiFi_Wizard_run0().toString();
    }

    @JavascriptInterface
    public String i_WiFi_Wizard_run_close() {
        return mContext.i_WiFi_Wizard_run_close().toString();
    }

    @JavascriptInterface
    public String delete_all_event_file(String parameter) {
        // The parameter is only the message text; deletion runs in the OK listener, and Cancel
        // just lets the dialog close.
        AlertDialog.Builder dialog = getDialogBuilder();

        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setMessage(parameter);

        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mContext.delete_all_event_file();
                    }
                });
        dialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Not cancelable, so Back or an outside tap cannot close it; the user must press OK or
        // Cancel.
        dialog.setCancelable(false);
        AlertDialog alertDialog = dialog.show();
        // The message view exists only after show(), so it is looked up here to center the text.
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        alertDialog.show();


        // Returned at once, before the user answers, so "ok" means the dialog was shown, not that
        // files were deleted.
        return "ok";
    }

    @JavascriptInterface
    public String close_run_wizard() {
        return mContext.close_run_wizard().toString();
    }

    @JavascriptInterface
    public void enterStatusPage() {
        mContext.enterStatusPage();
    }

    @JavascriptInterface
    public void leaveStatusPage() {
        mContext.leaveStatusPage();
    }

    @JavascriptInterface
    public String searchGateway() {
        return mContext.searchGatewayInfo().toString();
    }

    @JavascriptInterface
    public String modifyGateway(String gatewayId, String gatewayName, String userName, String PWD) {
        return mContext.modifyGateway(gatewayId, gatewayName, userName, PWD).toString();
    }

    @JavascriptInterface
    public String addGateway(String userName, String gatewayName, String PWD) {
        return mContext.addGateway(userName, gatewayName, PWD).toString();
    }

    @JavascriptInterface
    public String getAllCamEventlist(String ts, String te) {
        System.out.println("getAllCamEventlist start = " + ts + ", end = " + te);
        Log.e("js interface", "start find event");
        // A null bound returns this text instead of calling WHS; non-numeric text still reaches
        // parseLong below and throws NumberFormatException.
        if (ts == null || te == null) {
            return "pass param error";
        }

        return mContext.beginGetAllCamEventlist(Long.parseLong(ts), Long.parseLong(te)).toString();
    }

    @JavascriptInterface
    public String removeGateway(String gatewayID) {
        try {
            // A JSONException from WHS is caught and reported to the page as the string "error".
            return mContext.removeGateway(gatewayID).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "error";
    }

    @JavascriptInterface
    public String getPINLockEnabled() {
        return mContext.getPINLockEnabled();
    }

    @JavascriptInterface
    public String setPINLockEnabled(String par) {
        return mContext.setPINLockEnabled(par);
    }

    @JavascriptInterface
    public String getAdvanceMode() {
        return mContext.getAdvanceMode();
    }

    @JavascriptInterface
    public String setAdvanceMode(String _flag) {
        return mContext.setAdvanceMode(_flag);
    }

    @JavascriptInterface
    public String getApkVersion() {
        return mContext.getApkVersion();
    }

    @JavascriptInterface
    public String getConnectGatewayVersion() {
        return mContext.getConnectGatewayVersion();
    }

    @JavascriptInterface
    public String getConnectGatewayDID() {
        return mContext.getConnectGatewayDID();
    }

    /**
     * The button labeled btn_cancel runs the negative function only when its name is non-null. The
     * button labeled btn_ok always runs functionName with its parameter.
     */
    @JavascriptInterface
    public void showAlertView(String alertMessage, String functionName, String functionParameter, String negative_functionName, String negative_functionParameter) {
        Log.e("showAlertView", "alertMessage:" + alertMessage);
        Log.e("showAlertView", "functionName:" + functionName);
        Log.e("showAlertView", "functionParameter:" + functionParameter);

        AlertDialog.Builder dialog = getDialogBuilder();

        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setMessage(alertMessage);

        dialog.setPositiveButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface _dialog, int which) {
                _dialog.dismiss();

                if (negative_functionName != null) {
                    mContext.callPageFunction(negative_functionName, negative_functionParameter);
                }
            }
        });

        dialog.setNegativeButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface _dialog, int which) {
                _dialog.dismiss();
                mContext.callPageFunction(functionName, functionParameter);
            }
        });

        dialog.setCancelable(false);
        AlertDialog alertDialog = dialog.show();
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        alertDialog.show();

    }


    @JavascriptInterface
    public void showAlertViewOK(String alertMessage, String functionName, String functionParameter) {
        Log.e("showAlertView", "alertMessage:" + alertMessage);
        Log.e("showAlertView", "functionName:" + functionName);
        Log.e("showAlertView", "functionParameter:" + functionParameter);

        AlertDialog.Builder dialog = getDialogBuilder();

        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setMessage(alertMessage);


        dialog.setNegativeButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface _dialog, int which) {
                _dialog.dismiss();
                mContext.callPageFunction(functionName, functionParameter);
            }
        });

        dialog.setCancelable(false);
        AlertDialog alertDialog = dialog.show();
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        alertDialog.show();

    }

    @JavascriptInterface
    public void showAlertViewCountDownType(String alert_seconds, String alertMessage, final String negative_functionName, final String negative_functionParameter, String negative_buttonName, final String functionName, final String functionParameter, String positive_buttonName, String offset_seconds_String) {
        // A fresh Handler and a cleared stopTimer for each call; any earlier countdown's
        // references in these fields are replaced.
        mHandler = new Handler();
        stopTimer = false;

        // alert_seconds and offset_seconds_String must be integer text, or parseInt throws
        // NumberFormatException before any dialog appears.
        int alertSeconds = Integer.parseInt(alert_seconds);
        // Example: alert_seconds "10" and offset "3" give a start index of 10 and
        // alertCountOriginInt of 7.
        countDownCurrentIndex = Integer.parseInt(alert_seconds);

        // Until the countdown drops to this value, a button press first shows a waiting dialog
        final int alertCountOriginInt = alertSeconds - Integer.parseInt(offset_seconds_String);

        AlertDialog.Builder dialog = getDialogBuilder();

        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(alertMessage);
        dialog.setMessage(alert_seconds + mContext.getString(R.string.Web_Count_Down_Alert_Sec));

        // An empty name leaves that button out, and a null name throws on equalsIgnoreCase. With
        // both names empty the dialog has no buttons and closes only when the count reaches zero.
        if (!negative_buttonName.equalsIgnoreCase("")) {

            dialog.setNegativeButton(negative_buttonName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface _dialog, int which) {
                    // Stops the ticking. In the waiting path the pending tick sees this flag,
                    // dismisses the dialog and clears the fields, so countDownCurrentIndex freezes
                    // at its press-time value.
                    stopTimer = true;
                    _dialog.dismiss();

                    Log.e("", "showAlertViewCountDownType - countDownCurrentIndex:" + String.valueOf(countDownCurrentIndex));
                    Log.e("", "showAlertViewCountDownType - alertCountOriginInt:" + String.valueOf(alertCountOriginInt));

                    // Example with threshold 7: a press at index 9 waits 9 - 7 = 2 seconds, while
                    // a press at 7 or below calls back at once. Either way the callback runs only
                    // after about offset seconds from the start.
                    if (countDownCurrentIndex > alertCountOriginInt) {
                        int tmp_wait_seconds = countDownCurrentIndex - alertCountOriginInt;
                        alertCountDownWaitView(tmp_wait_seconds, negative_functionName, negative_functionParameter);
                    } else {
                        alertCountDownCallBack(negative_functionName, negative_functionParameter);
                    }
                }
            });
        }

        if (!positive_buttonName.equalsIgnoreCase("")) {
            dialog.setPositiveButton(positive_buttonName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface _dialog, int which) {
                    // Same timing rule as the negative button, but it routes to functionName and
                    // functionParameter.
                    stopTimer = true;
                    _dialog.dismiss();

                    Log.e("", "showAlertViewCountDownType - countDownCurrentIndex:" + String.valueOf(countDownCurrentIndex));
                    Log.e("", "showAlertViewCountDownType - alertCountOriginInt:" + String.valueOf(alertCountOriginInt));

                    if (countDownCurrentIndex > alertCountOriginInt) {
                        int tmp_wait_seconds = countDownCurrentIndex - alertCountOriginInt;
                        alertCountDownWaitView(tmp_wait_seconds, functionName, functionParameter);
                    } else {
                        alertCountDownCallBack(functionName, functionParameter);
                    }

                }
            });
        }

        dialog.setCancelable(false);
        AlertDialog alertDialog = dialog.show();
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        alertDialog.show();


        // Each tick first checks stopTimer, then whether the count is at zero, and otherwise
        // decrements and updates the message. Reaching zero dismisses the dialog without calling
        // any page function.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e("Handlers", "Calls");

                if (stopTimer) {
                    alertDialog.dismiss();

                    // Guards against fields that alertCountDownCallBack may already have cleared.
                    if (mHandler != null && mRunnable != null) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler = null;
                        mRunnable = null;
                    }

                    return;
                }


                // Zero means either a natural timeout or a reset by alertCountDownCallBack; both
                // end the countdown silently.
                if (countDownCurrentIndex <= 0) {
                    alertDialog.dismiss();

                    if (mHandler != null && mRunnable != null) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler = null;
                        mRunnable = null;
                    }

                    return;
                }

                countDownCurrentIndex--;

                alertDialog.setMessage(String.valueOf(countDownCurrentIndex) + mContext.getString(R.string.Web_Count_Down_Alert_Sec));

                // Repeat this runnable code block again every 1 seconds
                mHandler.postDelayed(mRunnable, 1000);
            }
        };


        // Start our repeating task
        mHandler.postDelayed(mRunnable, 1000);

    }


    @JavascriptInterface
    public void releaseSourceAfterLeaveEventPage() {
        Log.e("", "releaseSourceAfterLeaveEventPage - leave event page");
        // Lets WHS free whatever it holds for the event page once the page reports it has left.
        mContext.releaseSourceAfterLeaveEventPage();
    }

    @JavascriptInterface
    public boolean checkIfSensorExisting(String sensorID) {
        // Returns whatever WHS reports for this sensor ID; the bridge does no checking of its own.
        return mContext.checkIfSensorExisting(sensorID);
    }

    @JavascriptInterface
    public void backToPreviousPage(String _action) {
        // The action string is passed through unchanged; WHS decides what it means.
        mContext.backToPreviousPage(_action);
    }

    @JavascriptInterface
    public void exitAPP() {
        mContext.exitAPP();
    }

    @JavascriptInterface
    public void stop_firmware_upgrade() {
        mContext.stopFirmwareUpgrade();
    }

    @JavascriptInterface
    public void updateSensorStatusByTrigger(String sensorID, String updatedStatus) {
        // Both sensor ID and status are passed as given; no parsing happens here.
        mContext.updateSensorStatusByTrigger(sensorID, updatedStatus);
    }

    @JavascriptInterface
    public void userTerminateSearchAction() {
        mContext.userTerminateSearchAction();
    }

    @JavascriptInterface
    public void saveSensorEvent(String sensorID, String eventID, String eventDate) {
        // Event date arrives as page text and is forwarded as a string, not parsed.
        mContext.saveSensorEvent(sensorID, eventID, eventDate);
    }

    @JavascriptInterface
    public void saveCameraEvent(String eventLocalPath, String eventID, String eventDate) {
        mContext.saveCameraEvent(eventLocalPath, eventID, eventDate);
    }

    @JavascriptInterface
    public void updateEventNotify(boolean enabled) {
        // A JavaScript boolean maps directly to this Java boolean parameter.
        mContext.updateEventNotify(enabled);
    }

    @JavascriptInterface
    public void launchManualPdf() {
        mContext.launchManualPdf();
    }

    @JavascriptInterface
    public void launchQsgPdf() {
        mContext.launchQsgPdf();
    }

    @JavascriptInterface
    public void launchGNU() {
        mContext.launchGNU();
    }

    private void log(String message) {
        // Writes at verbose level under the tag "jsbridge".
        Log.v("jsbridge", message);
    }


    /**
     * Holds the user on a non-cancelable waiting dialog for waitSeconds, then runs the chosen
     * callback. It uses its own local Handler, so the countdown cleanup in alertCountDownCallBack
     * cannot cancel this delayed call.
     */
    private void alertCountDownWaitView(final int waitSeconds, final String callbackFunctionName, final String callbackFunctionParameter) {

        Log.e("alertCountDownWaitView", "waitSeconds:" + String.valueOf(waitSeconds));

        AlertDialog.Builder dialog = getDialogBuilder();
        dialog.setIcon(android.R.drawable.ic_dialog_info);

        dialog.setMessage(R.string.tips_waiting);


        dialog.setCancelable(false);
        AlertDialog alertDialog = dialog.show();

        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);


        alertDialog.show();

        // Example: waitSeconds 2 posts the runnable with a delay of 2 * 1000 = 2000 ms.
        Handler handler = new Handler();
        // After waitSeconds the chosen function runs, then the waiting dialog closes. The dialog is
        // not cancelable, so it stays until then.
        handler.postDelayed(new Runnable() {
            public void run() {
                alertCountDownCallBack(callbackFunctionName, callbackFunctionParameter);
                alertDialog.dismiss();
            }
        }, waitSeconds * 1000);

    }


    /**
     * Shared end point for both buttons, called either directly or after the waiting delay.
     */
    private void alertCountDownCallBack(String callbackFunctionName, String callbackFunctionParameter) {

        // Zeroing the count makes any tick that still runs treat the countdown as finished.
        countDownCurrentIndex = 0;

        // Removes a pending tick and clears the fields only if they are still set; in the waiting
        // path the tick may already have cleaned them up.
        if (mHandler != null) {
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
                mRunnable = null;
            }
        }

        // Runs last, after the countdown state is torn down.
        mContext.callPageFunction(callbackFunctionName, callbackFunctionParameter);
    }


    private AlertDialog.Builder getDialogBuilder() {
        // Wraps WHS in the AlertDialogCustom style, so every dialog built here shares that theme.
        return new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogCustom));
    }

    @JavascriptInterface
    public String getCustomerID() {
        // Returns a fixed string, independent of any host state.
        return "JSW";
    }

}
