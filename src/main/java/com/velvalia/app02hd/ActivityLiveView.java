package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.p2p.extend.Ex_IOCTRLDoorLockSetting;
import com.p2p.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.p2p.extend.Ex_IOCTRLGetVideoParameterResp;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.p2p.extend.Ex_IOCTRLSetWifiReq;
import com.p2p.extend.Ex_SWifiAp;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02shc.R;
import com.velvalia.liveview.TouchedView;
import com.velvalia.model.ModelHelper;
import com.fenbevel.ceres.whs.CheckPinlockActivity;
import com.fenbevel.ceres.whs.ItemModel;
import com.fenbevel.ceres.whs.WHS;
import com.util.quick_action.ActionItem;
import com.util.quick_action.QuickAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The three WifiHotManager callbacks at the end have empty bodies. TimerRefresh.IUpdate supplies
 * onTimerUpdate, and the two AV and IO-control interfaces supply the callbacks that feed the
 * handler.
 */
public class ActivityLiveView extends CheckPinlockActivity implements IAVListener, IRecvIOCtrlListener, TimerRefresh.IUpdate, WifiHotManager.WifiBroadCastOperations {
    /**
     * Full model numbers compared with ItemModel.fullmodelno by buildReceiverItems, showControl,
     * getIconResId and the adapter rows. OUTDOOR goes through the siren panel and siren commands
     * wherever SIREN does. buildReceiverItems keeps only the doorbell, slot, siren and outdoor
     * models, so the dimmer panel in showControl is reached only for an item that
     * buildReceiverItems admitted.
     */
    public static final String SENSOR_MODEL_OUTDOOR = "JSW-Siren-B002";
    public static final String SENSOR_MODEL_SLOT = "JSW-Slot-B084";
    public static final String SENSOR_MODEL_DIMMER = "JSW-DIMMER-B091";
    public static final String SENSOR_MODEL_SIREN = "JSW-Siren-B001";
    public static final String SENSOR_MODEL_DOORBELL = "JSW-DoorBell-B099";
    /**
     * Number of timer ticks between FPS updates and screen-lock checks. onTimerUpdate compares
     * m_nTimerCount1s with it, and calculateFPS divides the frame count by it.
     */
    private static final int FPS_TIME_SPAN = 2;
    /**
     * Local message codes that onTimerUpdate posts into the same handler that receives the device
     * codes. Their values must differ from every status and IO-control code the handler switches
     * on, or the handler would run the wrong case.
     */
    public static final int INFO_CODE_ANDROID_SCREEN_LOCK = 6000;
    public static final int INFO_CODE_PLAYBACK_TIME_PROGRESS = 6001;
    /**
     * Set to this at the very start of onCreate. The static quit casts it to Activity,
     * IRecvIOCtrlListener and IAVListener, and Manage_WiFi_network builds its dialog on it, so
     * both need onCreate to have run first.
     */
    public static Context Live_global_context;
    private static InputMethodManager mInputMethodManager;
    /**
     * Progress dialog shared by the wizard password step, the WiFi join step and reply codes 28
     * and 30. Each opener starts a thread that dismisses it after 10 seconds, and the replies
     * dismiss it earlier when they arrive first.
     */
    public static ProgressDialog wait_dialog1 = null;

    public static int save_getNetworkId_ipcam=0, save_getNetworkId=0,save_getNetworkId_router=0;
    public static AlertDialog loadingView = null;
    private static WifiInfo main_mWifiInfo = null;
    public static String save_ssid = null;
    public static String save_bssid = null;
    public static String save_pwd = null;
    private static String TAG = ActivityLiveView.class.getSimpleName();
    private static final int TIME_SLICE = 1; // in unit of second
    /**
     * Static video view taken from the layout in setupViewInPortraitLayout. quit detaches the
     * camera from it, and the snapshot button reads its last decoded frame.
     */
    private static TouchedView m_viewLive = null;
    /**
     * Index into WHS.ms_devs read from the intent extra index. It defaults to -1, in which case
     * onCreate leaves m_curCamera unchanged unless the wizard or playback path chose a camera.
     */
    private static int m_curIndex = -1;
    /**
     * Camera this screen drives. It is static so the static quit can reach it, and quit sets it
     * back to null, which is why nearly every listener and handler case checks it before use.
     */
    public static P2PDev m_curCamera = null;
    /**
     * Camera the wizard path works on. onCreate copies it into m_curCamera when
     * ActivityWizard.b_call_Live_View is set, and the password change, WiFi list poll and WiFi
     * join requests all go to it rather than to m_curCamera.
     */
    public static P2PDev wizard_curCamera = null;
    /**
     * Set by showPTArrow and cleared by flashPTArrow once its blink counter passes 2. While it is
     * true every timer tick calls flashPTArrow.
     */
    private static boolean bFlashPTArrow = false;
    public static String str_save_wifi_ssid=null, str_main_temp_ssid=null;
    public static WifiHotManager wifiHotM =null;
    /**
     * Preset slot, 0, 1 or 2, stored by the preset menus built in onCreate just before each record
     * or reset command goes out.
     */
    public static int i_onItem_PT = -1;
    /**
     * Ninety-second countdown with one-second ticks that waits for the wizard camera to reconnect
     * after the password change. It is cancelled when the WiFi list request is sent and when reply
     * 30 arrives.
     */
    private static CountDownTimer wifiListPollTimer = null;
    /**
     * Makes the WiFi list request go out at most once from the poll ticks; onFinish checks it too
     * before its last attempt.
     */
    public static boolean  b_wifiListRequested=false;
    protected static TimerRefresh timerRefresh;
    /**
     * Set just before each WiFi list request. Reply 28 does its work only while this is true and
     * clears it first, so a list reply nobody asked for is ignored.
     */
    public static boolean b_Manage_WiFi_network = false;
    /**
     * Access points parsed from reply 28. Manage_WiFi_network reads it by spinner position, so its
     * order must match the SSID array built from it.
     */
    public static ArrayList<Ex_SWifiAp> m_wifiList = new ArrayList<Ex_SWifiAp>();
    private static WifiManager mWifiManager = null;
    public static String str_BSSID=null;
    public static boolean b_Check_WiFi_pwd=false;
    /**
     * Ticks counted by onTimerUpdate since the last FPS update. It is reset to 0 when it reaches a
     * multiple of FPS_TIME_SPAN, so it stays between 0 and FPS_TIME_SPAN.
     */
    private int m_nTimerCount1s = 0;
    /**
     * Blink counter for the pan-tilt arrows. flashPTArrow adds 1 per tick, or 3 for command 13,
     * and stops blinking once it exceeds 2.
     */
    private int m_ShowPT_Time = 0;
    private LinearLayout m_view_linearLayout = null;
    private LinearLayout m_linear_img_offline = null;
    private LinearLayout m_linear_collection = null;
    private RelativeLayout m_view_linear_layout_parent = null;
    private RelativeLayout relativeLayout_PTZ = null;
    private Button btnIntercommBig = null;
    private Button imgSnapshot = null;
    private Button imgSound = null;
    private Button imgManuRec = null;
    private Button imgPTZ_Zero = null;
    private Button imgIntercom = null;
    private Button btnDoorLock1 = null;
    private Button btnDoorLock2 = null;
    private Button btnVideo = null;
    private Button imgBack = null;
    private ImageView pt_arrow_up = null;
    private ImageView pt_arrow_down = null;
    private ImageView pt_arrow_left = null;
    private ImageView pt_arrow_right = null;

    private LinearLayout linearRemote_recording = null;

    /**
     * True while playback should be running. The pause button toggles it, error replies and the
     * play-end case force it to false, and onTimerUpdate advances the playback clock only while it
     * is true.
     */
    private boolean m_bPlaybackResume = true;
    /**
     * False until the camera spinner's first selection, which comes from setup rather than the
     * user. The listener skips that one and sends every later change to the camera.
     */
    private boolean bComboxInit = false;
    /**
     * Mirrors the sound button. The spinner listener sends it along with a camera index change,
     * and playback and RVDP live view start with it set.
     */
    private boolean bSoundOn = false;
    private boolean bManuRecing = false;
    /**
     * Last pan-tilt command byte from reply 9. flashPTArrow chooses which arrows to blink from it,
     * and only 1 to 4, 12 and 13 have an effect.
     */
    private int m_PTCMD = 0;
    /**
     * Updated from msg.arg2 of STATUS_INFO_AV_ONLINENUM and compared with CONN_MODE_P2P and
     * CONN_MODE_RLY when status strings are built.
     */
    private int connMode = P2PDev.CONN_MODE_UNKNOWN; // 0 for P2P, 1 for Relay
    private int onlineNum = 0;
    /**
     * Last video size reported by STATUS_INFO_AV_RESOLUTION, 0 until the first report. The first
     * report decides the one-time resize, and onConfigurationChanged uses the ratio for the
     * portrait height.
     */
    private int nVWidth = 0;
    private int nVHeigh = 0;
    /**
     * Frames counted since the last FPS update. addFPSCount and calculateFPS both touch it while
     * holding this instance's lock, so a frame counted during the read is kept for the next span.
     */
    private int nFrmCount = 0;
    /**
     * Frame rate text with two decimals, written by calculateFPS through FormatFPS.
     */
    private String strFPS = "0.00";
    private int m_nQuality = 0;
    private String strTimeUTC = "";
    /**
     * Playback position in milliseconds since the epoch, read from the PlaybackTime extra. Each
     * playback progress tick adds 1000, and startAV receives the current value.
     */
    private long m_timeUTC = 0;
    private long m_curTimestampPlayback = 0;
    /**
     * Set by case OM_IOCTRL_RECORD_PLAY_END and cleared by the start reply (command 0). While it is set the playback
     * clock does not advance.
     */
    private volatile boolean m_bPlaybackEnd = false;
    private volatile boolean m_bAbnormalDisconn = false;
    /**
     * SD card state from STATUS_INFO_REMOTE_RECORDING arg2, read by the manual record button; it
     * starts at 0, which lets recording start.
     */
    private int sdcardStatus = 0;
    private Spinner spinnerCamIndex;
    private ArrayAdapter<String> adapterArray;
    private LinearLayout linearLayout_top, linear_collection;
    private RelativeLayout linearLayout_Back_top;
    /**
     * View the pan-tilt button was clicked on. The type-2 chooser menu opens its follow-up menu on
     * it.
     */
    public View ptzMenuAnchor;
    /**
     * Read from the show_sensor_conrol extra. It decides whether the sensor bar at the top is
     * visible, both at setup and after rotating back to portrait.
     */
    private boolean showSensorControl = false;
    FrameLayout mFrameLayout = null;
    ListView mListView = null;
    MyAdapter mMyAdapter = null;
    ArrayList<ItemModel> mRecvItemList = null;
    View mControlView = null;
    private QuickAction quickAction0 = null, quickAction1 = null,
            quickAction2 = null;
    /**
     * Camera channel from the CamIndex extra, default 0. It is passed to every startAV call and
     * preselects the camera spinner.
     */
    private int m_camIndex = 0;

    /**
     * One button with two roles. In playback it pauses and resumes the stream; in any other view
     * type it saves the current frame as a JPEG in a snapshot folder on external storage.
     */
    private final View.OnClickListener imgSnapshotOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (WHS.m_LiveViewType == P2PDev.AV_TYPE_PLAYBACK) {
                // toggle pause / resume of the playback
                m_bPlaybackResume = !m_bPlaybackResume;
                // The flag flips before the camera is checked, so with no camera the next tap
                // simply flips it back and nothing is sent.
                if (m_bPlaybackResume) {
                    if (m_curCamera != null) {
                        m_curCamera.setPlaybackPause(false);
                        // The resume branch sends playback control 2 and the pause branch 1. The
                        // icon then shows the action the next tap will take, and reply 8 echoes
                        // the command back with a result.
                        m_curCamera
                                .sendIOCtrl_playback(2);

                        imgSnapshot
                                .setBackgroundResource(R.drawable.btn_selor_playback_pause);
                    }
                } else {
                    if (m_curCamera != null) {
                        m_curCamera.setPlaybackPause(true);
                        m_curCamera
                                .sendIOCtrl_playback(1);

                        imgSnapshot
                                .setBackgroundResource(R.drawable.btn_selor_playback_play);
                    }
                }
            } else {
                // Storage must be mounted first, otherwise a tip appears and nothing is written.
                // The return value of mkdir is not checked; when the folder still does not exist,
                // saveImage fails to open the file and the failure tip shows.
                if (ActivityLiveView.isSDCardValid()) {
                    File path = new File(Environment
                            .getExternalStorageDirectory().getAbsolutePath()
                            + "/snapshot");
                    if (!path.exists()) {
                        try {
                            path.mkdir();
                        } catch (SecurityException e) {
                            return;
                        }
                    }

                    // The file name is the time-stamped pattern from getFileNameWithTime, placed
                    // directly in the snapshot folder.
                    String imgPath = path.getAbsoluteFile().toString() + "/"
                            + ActivityLiveView.getFileNameWithTime();

                    // Until a frame has been decoded there is no bitmap, so the save is skipped
                    // and the failure tip shows.
                    Bitmap bm = null;
                    if (m_viewLive != null) {
                        bm = m_viewLive.getLastFrame();
                    }
                    boolean saveState = false;
                    if (bm != null) {
                        saveState = saveImage(imgPath, bm);
                    }

                    if (saveState) {
                        // Scanning registers the new file with the media store so gallery apps can
                        // list it; the completion callback only prints the path and URI.
                        MediaScannerConnection.scanFile(ActivityLiveView.this,
                                new String[]{imgPath}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {

                                    public void onScanCompleted(String path,
                                                                Uri uri) {
                                        System.out
                                                .println("ExternalStorage Scanned"
                                                        + path
                                                        + "\n"
                                                        + "uri="
                                                        + uri);
                                    }
                                });
                        Alert.showToast(ActivityLiveView.this,
                                ActivityLiveView.this.getText(
                                        R.string.tips_snapshot1).toString());
                    } else {
                        Alert.showToast(ActivityLiveView.this,
                                ActivityLiveView.this.getText(
                                        R.string.tips_snapshot0).toString());
                    }
                } else {
                    // no usable external storage
                    Alert.showToast(ActivityLiveView.this, ActivityLiveView.this
                            .getText(R.string.tips_save1).toString());
                }
            }
        }
    };

    private final View.OnClickListener imgSoundOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Sound toggle. The flag flips first, the camera's sound state is set from it, then
            // the icon changes and the audio stream starts or stops to match.
            if (m_curCamera == null)
                return;

            bSoundOn = !bSoundOn;
            m_curCamera.setSound(bSoundOn);
            if (bSoundOn) {
                imgSound.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.btn_selor_sound_on));

                m_curCamera.audioStart();
            } else {
                imgSound.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.btn_selor_sound_off));
                m_curCamera.audioStop();
            }
        }
    };

    private final View.OnClickListener imgManuRecOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Manual recording. It needs a camera that allows manual recording and an SD card
            // state of 0; nothing here stops a recording already running, as only manuRecStart is
            // called.
            if (m_curCamera == null)
                return;

            // A camera that does not allow manual recording gets the same no-card tip as SD card
            // state 3.
            if (!m_curCamera.isManuRecable()) {
                Alert.showToast(ActivityLiveView.this, ActivityLiveView.this
                        .getText(R.string.tips_format_no_sdcard).toString());
                return;
            }

            // sdcardStatus is set by case STATUS_INFO_REMOTE_RECORDING. Only 0 lets recording start.
            // 1, 2 and 3 show the recording, formatting and no-card tips, and any other value returns silently.
            if (sdcardStatus == 1) {
                Alert.showToast(ActivityLiveView.this, ActivityLiveView.this
                        .getText(R.string.tips_sdcard_recording).toString());
                return;
            } else if (sdcardStatus == 2) {
                Alert.showToast(ActivityLiveView.this, ActivityLiveView.this
                        .getText(R.string.tips_sdcard_formating).toString());
                return;
            } else if (sdcardStatus == 3) {
                Alert.showToast(ActivityLiveView.this, ActivityLiveView.this
                        .getText(R.string.tips_format_no_sdcard).toString());
                return;
            } else if (sdcardStatus != 0) {
                return;
            }

            // The recording badge is not set here; it appears when the camera reports state 1
            // through STATUS_INFO_REMOTE_RECORDING.
            m_curCamera.manuRecStart();
        }
    };
    private final View.OnClickListener imgPTZ_ZeroOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The clicked view is kept so the type-2 chooser can open its record or reset list at
            // the same place.
            ptzMenuAnchor = v;
            // Types 0 and 1 both open quickAction1, which onCreate built with two or six items;
            // type 2 opens quickAction0, the record-or-reset chooser. For any other type the click
            // does nothing.
            if (WHS.i_PT_type == 0) {
                quickAction1.show(v);
                quickAction1.setAnimStyle(4);
            } else if (WHS.i_PT_type == 1) {
                quickAction1.show(v);
                quickAction1.setAnimStyle(4);
            } else if (WHS.i_PT_type == 2) {
                quickAction0.show(v);
                quickAction0.setAnimStyle(4);
            }
        }
    };
    /**
     * Push-to-talk on the small intercom button: intercom runs between ACTION_DOWN and ACTION_UP.
     * Returning false lets the view handle the touch too, so its pressed look still changes.
     */
    private final View.OnTouchListener imgIntercomOnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (m_curCamera != null) {
                    m_curCamera.intercomStart();
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (m_curCamera != null) {
                    m_curCamera.intercomStop();
                }
            }
            return false;
        }
    };
    /**
     * Push-to-talk on the large door-station button. While held it locks the screen to portrait
     * and marks the button selected; release unlocks orientation. Each camera call runs on a new
     * thread so the touch handler returns at once.
     */
    private final View.OnTouchListener btnIntercommBigOnTouchListener = new View.OnTouchListener() {
        private Activity mActivity = ActivityLiveView.this;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Locking portrait during the press keeps a rotation from rebuilding the layout
                // while the user is talking.
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                btnIntercommBig.setSelected(true);
                new Thread(new Runnable() {
                    public void run() {
                        m_curCamera.intercomStart();
                    }
                }).start();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                btnIntercommBig.setSelected(false);
                new Thread(new Runnable() {
                    public void run() {
                        m_curCamera.intercomStop();
                    }
                }).start();
            }

            return false;
        }
    };
    /**
     * Both door lock buttons share this listener. The id of the clicked view selects lock 1 or
     * lock 2, and the admin password typed in the dialog is sent with the unlock request.
     */
    private final View.OnClickListener btnDoorLockClickListener = new View.OnClickListener() {
        // Holds the most recent dialog. The OK, Cancel and timer callbacks dismiss whatever this
        // field points to when they run.
        private AlertDialog mAlertDialog;

        @Override
        public void onClick(final View v) {
            final int idSourceButton = v.getId();

            View view = getLayoutInflater().inflate(R.layout.auth_admin_passwd,
                    null);
            final EditText mEditTextPSW = (EditText) view
                    .findViewById(R.id.edtAdminPassword);

            view.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnOK).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The password is sent as the bytes of the text in the platform
                            // default encoding. An empty field sends an empty array; no length
                            // check is made here.
                            byte[] password = mEditTextPSW.getText().toString()
                                    .getBytes();
                            int result = -1;

                            int which = -1;
                            // Any other view id cancels and closes the dialog without sending.
                            switch (idSourceButton) {
                                case R.id.btnDoorLock1:
                                    which = 1;
                                    break;
                                case R.id.btnDoorLock2:
                                    which = 2;
                                    break;
                                default:
                                    Log.w(TAG,
                                            "onClick(): Undefine! Cancel!");
                                    mAlertDialog.dismiss();
                                    return;
                            }

                            // close the dialog shortly after the request is sent
                            CountDownTimer mCountDownTimer = new CountDownTimer(
                                    500, 500) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    mAlertDialog.dismiss();
                                }
                            };
                            // The timer starts before the request, so the dialog closes after 500
                            // ms whether or not a camera exists or the send succeeds. The granted
                            // or rejected toast comes later from case 143.
                            mCountDownTimer.start();

                            // The return code is only logged; a failed send shows no message.
                            if (m_curCamera != null) {
                                result = m_curCamera.sendIOCtrl_unlockDoor(
                                        which, password);
                                Log.d(TAG, "onClick(): retCode=" + result);
                            }
                        }
                    });

            view.findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnCancel).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mAlertDialog.dismiss();
                        }
                    });

            // The dialog is built after both buttons are wired, and the button callbacks read
            // mAlertDialog only when tapped, by which point it holds this dialog.
            mAlertDialog = new AlertDialog.Builder(ActivityLiveView.this)
                    .setTitle(R.string.dialog_AuthAdminPasswd)
                    .setIcon(android.R.drawable.ic_menu_more).setView(view)
                    .create();
            mAlertDialog.show();
        }
    };
    /**
     * Starts or stops the video stream. The selected state is flipped first and then decides the
     * call, so the button look and the stream stay in step; onCreate marks it selected when
     * streaming starts.
     */
    private final View.OnClickListener btnVideoOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (m_curCamera == null)
                return;

            v.setSelected(!v.isSelected());
            if (v.isSelected()) {
                m_curCamera.videoStart();
            } else {
                m_curCamera.videoStop();
            }
        }
    };
    private final View.OnClickListener imgBackOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            log("ActivityLiveView - back button clicked");
            // In live view the back button sets WHS.isEnteringStatusPage. In every view type it
            // sets WHS.b_onRegistered, then quit stops the stream and finish closes the screen.
            if (WHS.m_LiveViewType == P2PDev.AV_TYPE_REALAV) {
                WHS.isEnteringStatusPage = true;
            }

            WHS.b_onRegistered = true;
            quit();
            finish();
        }
    };
    /**
     * Single dispatch point for everything the camera and the timer report. It is created with the
     * activity, so it runs on the main thread. Numeric cases 8 to 157 are IO-control replies whose
     * payload is in the bundle under data; the named cases are connection, status and timer codes
     * carried in arg1, arg2 and obj.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // data stays null when the message carries no byte array, as with the status and timer
            // codes.
            byte[] data = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }

            switch (msg.what) {
                // playback control response
                case 8:
                    // The reply is parsed only in views other than live and download, and only
                    // when at least 12 bytes came. getCmd is the playback command being answered
                    // and getResult its outcome.
                    if (WHS.m_LiveViewType != P2PDev.AV_TYPE_REALAV && WHS.m_LiveViewType != P2PDev.AV_TYPE_DOWNLOAD
                            && data != null && data.length >= 12) {
                        Ex_IOCTRLPlayRecordResp resp = new Ex_IOCTRLPlayRecordResp(data, 0);
                        log(" IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP, cmd=" + resp.getCmd()
                                + ", result=" + resp.getResult());
                        // Replies to pause (1) and resume (2) only produce a status line with the
                        // current playback time.
                        if (resp.getCmd() == 1) {
                            String localTime = getLocalTime(m_timeUTC);
                            log("textStatus " + String.format("%s, %s",
                                    getText(R.string.playback_paused), localTime));
                        } else if (resp.getCmd() == 2) {
                            String localTime = getLocalTime(m_timeUTC);
                            log("textStatus " + String.format("%s, %s",
                                    getText(R.string.playback_playing), localTime));
                        } else if (resp.getCmd() == 0) {
                            // The reply to the start command clears the end flag, so
                            // onTimerUpdate's progress ticks run again. A negative result is only
                            // logged.
                            m_bPlaybackEnd = false;
                            log("IOCTRL_RECORD_PLAY_START, m_bPlaybackEnd=false");
                            if (resp.getResult() < 0) {
                                log("textStatus " + String.format("%s, %s",
                                        getText(R.string.playback_fail), strTimeUTC));
                            }
                        } else if (resp.getCmd() == 4) {
                            // Command 4 marks the camera's playback as ended but does not close
                            // the screen; closing happens in the OM_IOCTRL_RECORD_PLAY_END case.
                            if (m_curCamera != null) {
                                m_curCamera.setPlaybackEnd(true);
                            }
                        } else if (resp.getCmd() == 240) {
                            // Commands 240, 241 and 255, logged as a void file, a busy card and an
                            // unknown issue, stop the local playback clock and disable the
                            // controls. Only 240 and 241 also disable the camera spinner, and only
                            // 241 asks the user to leave.
                            m_bPlaybackResume = false;
                            Log.e("handle message", "play void file");
                            if (imgSnapshot != null) {
                                imgSnapshot.setEnabled(false);
                            }
                            if (imgSound != null) {
                                imgSound.setEnabled(false);
                            }
                            if (imgManuRec != null) {
                                imgManuRec.setEnabled(false);
                            }
                            if (imgPTZ_Zero != null) {
                                imgPTZ_Zero.setEnabled(false);
                            }
                            if (imgIntercom != null) {
                                imgIntercom.setEnabled(false);
                            }
                            if (spinnerCamIndex != null) {
                                spinnerCamIndex.setEnabled(false);
                            }
                            log("textStatus " + getText(R.string.playback_void_file));
                        } else if (resp.getCmd() == 241) {
                            m_bPlaybackResume = false;
                            Log.e("handle message", "sd card busy");
                            if (imgSnapshot != null) {
                                imgSnapshot.setEnabled(false);
                            }
                            if (imgSound != null) {
                                imgSound.setEnabled(false);
                            }
                            if (imgManuRec != null) {
                                imgManuRec.setEnabled(false);
                            }
                            if (imgPTZ_Zero != null) {
                                imgPTZ_Zero.setEnabled(false);
                            }
                            if (imgIntercom != null) {
                                imgIntercom.setEnabled(false);
                            }
                            if (spinnerCamIndex != null) {
                                spinnerCamIndex.setEnabled(false);
                            }
                            log("textStatus " + getText(R.string.tips_connection_full));
                            // OK calls quit, which stops the stream. With a camera set, quit
                            // leaves the activity open, so the user still leaves with back.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLiveView.this);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setMessage(R.string.tips_connection_full);
                            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    log("ActivityLiveView - connectfull - ok - exit");
                                    quit();
                                }
                            }).show();
                        } else if (resp.getCmd() == 255) {
                            m_bPlaybackResume = false;
                            Log.e("handle message", "playback unknow issue");
                            if (imgSnapshot != null) {
                                imgSnapshot.setEnabled(false);
                            }
                            if (imgSound != null) {
                                imgSound.setEnabled(false);
                            }
                            if (imgManuRec != null) {
                                imgManuRec.setEnabled(false);
                            }
                            if (imgPTZ_Zero != null) {
                                imgPTZ_Zero.setEnabled(false);
                            }
                            if (imgIntercom != null) {
                                imgIntercom.setEnabled(false);
                            }
                            log("textStatus " + getText(R.string.playback_unknow_error));
                        }
                    }
                    break;

                // PTZ command notification
                case 9:
                    // The first payload byte is the pan-tilt command. showPTArrow hides all four
                    // arrows and arms blinking, which then runs on the next timer ticks.
                    m_PTCMD = data[0];
                    showPTArrow();
                    log("ActivityLiveView IOCTRL_TYPE_PTZ_COMMAND=" + m_PTCMD);
                    break;

                // change password response
                case 22:
                    if (data != null) {
                        // Reply to the wizard password change: the first byte is the result, and 0
                        // means success.
                        int result = data[0];
                        if (result == 0) {
                            if (m_curCamera != null) {
                                // On success the new password already held by wizard_curCamera is
                                // copied into the live camera and stored encoded in the camera
                                // table row for the live camera's id. A database error is printed
                                // and otherwise ignored.
                                m_curCamera.view_pwd = wizard_curCamera.view_pwd;

                                ContentValues cvUpdate = new ContentValues();
                                cvUpdate.put(
                                        "view_pwd",
                                        DatabaseHelper
                                                .encodeString(wizard_curCamera.view_pwd));
                                try {
                                    DatabaseHelper.update(
                                            ActivityLiveView.this,
                                            DatabaseHelper.TABLE_CAMERAS,
                                            cvUpdate,
                                            (int) m_curCamera._id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Any non-zero result only shows a failure tip; the old password stays in
                        // the live camera.
                        if (result != 0) {
                            Alert.showToast(
                                    ActivityLiveView.this,
                                    ActivityLiveView.this.getText(
                                            R.string.tips_fail_set_password)
                                            .toString());
                        }
                    }
                    break;

                // video parameter response
                case 26:
                    if (data != null) {
                        // Reply to request 25, sent by onCreate for three models instead of
                        // starting AV at once. This is where the stream starts for them.
                        Ex_IOCTRLGetVideoParameterResp mIOCtrlGetVideoParameterResp = new Ex_IOCTRLGetVideoParameterResp();
                        mIOCtrlGetVideoParameterResp.setData(data, 0);

                        // The reported quality is checked against the model. A negative answer is
                        // treated as 2, and any answer other than 2 becomes 0. Example: -1 becomes
                        // 2 and starts with 2; 1 starts with 0.
                        int nCapability = m_curCamera.getModelHelper()
                                .getSupportVideoQualitySelection(
                                        (byte) mIOCtrlGetVideoParameterResp
                                                .getQuality());
                        if (nCapability < 0) {
                            nCapability = 2;
                        }
                        nCapability = (nCapability == 2) ? 2 : 0;
                        m_curCamera.startAV(WHS.m_LiveViewType, (byte) m_camIndex,
                                m_timeUTC, false, nCapability);
                    }
                    break;

                // WiFi access point list response
                case 28:
                    // Ignored unless the list was requested; the flag is cleared before parsing so
                    // a second reply is dropped.
                    if (b_Manage_WiFi_network) {
                        b_Manage_WiFi_network = false;
                        if (wait_dialog1 != null) {
                            wait_dialog1.dismiss();
                        }

                        // Payload layout: a 4-byte little-endian count, then records of
                        // Ex_SWifiAp.getTotalSize bytes. In each record the SSID is in the first
                        // 32 bytes, followed by the mode, encryption, signal and status bytes at
                        // offsets 32 to 35.
                        int count = Packet.byteArrayToInt_Little(data, 0);

                        int nSize = Ex_SWifiAp.getTotalSize();
                        m_wifiList.clear();
                        System.out
                                .println("IOCTRL_TYPE_LISTWIFIAP_RESP, count="
                                        + count + ", data.length="
                                        + data.length);
                        // At least 40 bytes are required, and the loop also stops when the next
                        // record's 36 bytes would run past the array. Example: with a 36-byte
                        // record and 100 bytes of data, records start at 4 and 40; a third would
                        // need up to byte 112, so two are read even if the count says five.
                        if (count > 0 && data.length >= 40) {
                            for (int i = 0; i < count
                                    && 4 + i * nSize + 36 <= data.length; i++) {
                                // Only 31 bytes are copied into a zeroed 32-byte buffer, so every
                                // SSID ends with at least one zero byte, which trim removes when
                                // the dialog lists it.
                                byte[] ssid = new byte[32];
                                Arrays.fill(ssid, (byte) 0);
                                System.arraycopy(data, 4 + i * nSize, ssid, 0,
                                        31);
                                byte byMode = data[4 + i * nSize + 32];
                                byte byEnctype = data[4 + i * nSize + 33];
                                byte quality = data[4 + i * nSize + 34];
                                byte status = data[4 + i * nSize + 35];

                                m_wifiList.add(new Ex_SWifiAp(ssid, byMode,
                                        byEnctype, quality, status));
                            }
                        }
                        // The join dialog opens even for an empty list; Manage_WiFi_network then
                        // disables its inputs.
                        Manage_WiFi_network();
                    }
                    break;

                // set WiFi response
                case 30:
                    // Reply to request 29. It closes the wait dialog and asks WHS to reconnect all
                    // devices whether or not a payload came.
                    if (wait_dialog1 != null) {
                        wait_dialog1.dismiss();
                    }
                    WHS.reconnAllDevices0();

                    if (data != null) {
                        // The result byte is masked to read as 0 to 255, printed, and not
                        // otherwise used: success and failure take the same path below.
                        int result = data[0] & 0xFF;
                        System.out.println(" IOCTRL_TYPE_SETWIFI_RESP, result="
                                + result);

                        // After 63 seconds the activity's result becomes RESULT_OK, replacing the
                        // 2 that quit sets.
                        ActivityLiveView.this.handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                ActivityLiveView.this.setResult(Activity.RESULT_OK);
                            }
                        }, 63000);
                        // The reconnect poll from the password step is stopped, since the device
                        // is now joining another network.
                        if (wifiListPollTimer != null)
                            wifiListPollTimer.cancel();
                        // DlgWait0 receives 90 and the reconnect text; it cannot be cancelled by
                        // the user. Twelve seconds later WHS.connect_save_SSID2 runs.
                        final DlgWait0 dlg = new DlgWait0(Live_global_context, 90, R.string.tips_Wifi_reconnect);
                        dlg.setCancelable(false);
                        dlg.show();
                        new CountDownTimer(12000, 12000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                WHS.connect_save_SSID2();
                            }
                        }.start();
                    }
                    break;

                // device info: too many active users
                case 101:
                    // At least 32 bytes are needed to parse the device info. Three or more active
                    // users raise a dialog that an outside tap cannot close; OK calls quit.
                    if (data != null && data.length >= 32) {
                        Ex_IOCTRLGetOnetDevInfoResp mIOCtrlGetOnetDevInfoResp = new Ex_IOCTRLGetOnetDevInfoResp(
                                data, 0);
                        if (mIOCtrlGetOnetDevInfoResp.getUser_active() >= 3) {
                            AlertDialog alertDialog = new AlertDialog.Builder(ActivityLiveView.this)
                                    .setMessage(R.string.tips_connection_full)
                                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int i) {
                                            log("ActivityLiveView - connectfull - exit");
                                            quit();
                                        }
                                    }).create();

                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    }
                    break;

                // door lock action granted / rejected
                case 143:
                    // Byte 2 of the payload holds the outcome: 0 shows rejected, 1 shows granted,
                    // and any other value shows nothing.
                    if (data[2] == 0) {
                        Toast.makeText(ActivityLiveView.this,
                                R.string.toast_rvdp_door_lock_action_rejected,
                                Toast.LENGTH_SHORT).show();
                    } else if (data[2] == 1) {
                        Toast.makeText(ActivityLiveView.this,
                                R.string.toast_rvdp_door_lock_action_granted,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                // door lock setting
                case 157:
                    if (data != null) {
                        // Reply to sendIOCtrl_fetchDoorLockSetting from onCreate. One-lock mode
                        // hides the second lock button, and otherwise it is shown.
                        Ex_IOCTRLDoorLockSetting mIOCtrlDoorLockSetting = new Ex_IOCTRLDoorLockSetting();
                        mIOCtrlDoorLockSetting.setData(data);

                        btnDoorLock2
                                .setVisibility((mIOCtrlDoorLockSetting
                                        .isOneLockMode()) ? View.GONE
                                        : View.VISIBLE);
                    }
                    break;

                case INFO_CODE_ANDROID_SCREEN_LOCK:
                    // Posted by onTimerUpdate while the keyguard is up, so locking the phone ends
                    // the stream within about FPS_TIME_SPAN seconds.
                    log("ActivityLiveView - INFO_CODE_ANDROID_SCREEN_LOCK");
                    quit();
                    break;

                case INFO_CODE_PLAYBACK_TIME_PROGRESS: {
                    // Posted once per tick during playback while not ended and not paused. The
                    // clock advances by exactly 1000 ms per tick rather than from stream
                    // timestamps.
                    m_timeUTC = m_timeUTC + 1000;
                    String localTime = getLocalTime(m_timeUTC);
                    log("textStatus " + String.format("%s, %s",
                            getText(R.string.playback_playing), localTime));
                    break;
                }

                // wrong device id
                case P2PDev.CONN_INFO_CONNECT_WRONG_DID:
                    // Wrong device id and wrong password disable every control, camera spinner
                    // included. The connect-fail case below disables the same set except the
                    // spinner.
                    Log.e("handle message", "wrong did");
                    if (imgSnapshot != null) {
                        imgSnapshot.setEnabled(false);
                    }
                    if (imgSound != null) {
                        imgSound.setEnabled(false);
                    }
                    if (imgManuRec != null) {
                        imgManuRec.setEnabled(false);
                    }
                    if (imgPTZ_Zero != null) {
                        imgPTZ_Zero.setEnabled(false);
                    }
                    if (imgIntercom != null) {
                        imgIntercom.setEnabled(false);
                    }
                    if (spinnerCamIndex != null) {
                        spinnerCamIndex.setEnabled(false);
                    }
                    if (btnIntercommBig != null) {
                        btnIntercommBig.setEnabled(false);
                    }
                    if (btnDoorLock1 != null) {
                        btnDoorLock1.setEnabled(false);
                    }
                    if (btnDoorLock2 != null) {
                        btnDoorLock2.setEnabled(false);
                    }
                    if (btnVideo != null) {
                        btnVideo.setEnabled(false);
                    }
                    break;

                // wrong password
                case P2PDev.CONN_INFO_CONNECT_WRONG_PWD:
                    Log.e("handle message", "wrong pwd");
                    if (imgSnapshot != null) {
                        imgSnapshot.setEnabled(false);
                    }
                    if (imgSound != null) {
                        imgSound.setEnabled(false);
                    }
                    if (imgManuRec != null) {
                        imgManuRec.setEnabled(false);
                    }
                    if (imgPTZ_Zero != null) {
                        imgPTZ_Zero.setEnabled(false);
                    }
                    if (imgIntercom != null) {
                        imgIntercom.setEnabled(false);
                    }
                    if (spinnerCamIndex != null) {
                        spinnerCamIndex.setEnabled(false);
                    }
                    if (btnIntercommBig != null) {
                        btnIntercommBig.setEnabled(false);
                    }
                    if (btnDoorLock1 != null) {
                        btnDoorLock1.setEnabled(false);
                    }
                    if (btnDoorLock2 != null) {
                        btnDoorLock2.setEnabled(false);
                    }
                    if (btnVideo != null) {
                        btnVideo.setEnabled(false);
                    }
                    break;

                // connection failed
                case P2PDev.CONN_INFO_CONNECT_FAIL:
                    // Connection failure disables the controls. When the camera's isViewPwdOK is
                    // positive, the wrong-password text goes to the log.
                    Log.e("handle message", "connect fail");
                    if (imgSnapshot != null) {
                        imgSnapshot.setEnabled(false);
                    }
                    if (imgSound != null) {
                        imgSound.setEnabled(false);
                    }
                    if (imgManuRec != null) {
                        imgManuRec.setEnabled(false);
                    }
                    if (imgPTZ_Zero != null) {
                        imgPTZ_Zero.setEnabled(false);
                    }
                    if (imgIntercom != null) {
                        imgIntercom.setEnabled(false);
                    }
                    if (btnIntercommBig != null) {
                        btnIntercommBig.setEnabled(false);
                    }
                    if (btnDoorLock1 != null) {
                        btnDoorLock1.setEnabled(false);
                    }
                    if (btnDoorLock2 != null) {
                        btnDoorLock2.setEnabled(false);
                    }
                    if (btnVideo != null) {
                        btnVideo.setEnabled(false);
                    }

                    if (m_curCamera != null && m_curCamera.isViewPwdOK() > 0) {
                        log("textStatus "
                                + getText(R.string.info_connect_wrong_pwd));
                    }

                    break;

                // abnormal disconnection
                case P2PDev.CONN_INFO_SESSION_CLOSED: {
                    // msg.obj is the ctx passed to updateAVInfo. The next frame (OM_SHOW_DEVICE_VIDEO) clears the
                    // flag again.
                    P2PDev dev = (P2PDev) msg.obj;
                    // The camera is told first, then m_bAbnormalDisconn is set. The stream is
                    // started again from the CONN_INFO_CONNECTED case.
                    if (dev != null) {
                        dev.abnormalDisconn();
                        Log.e("ActivityLiveView", "will abnormalDisconn, "
                                + dev.m_devID);
                        m_bAbnormalDisconn = true;
                    }
                    break;
                }

                // authorized again after a dropped session (CONN_INFO_SESSION_CLOSED stopped the stream): start it again
                case P2PDev.CONN_INFO_CONNECTED:
                    // Starts AV only when the camera reports it is not already started, with
                    // quality argument 0 and the current playback time.
                    if (m_curCamera != null && !m_curCamera.isStartAV()) {
                        m_curCamera.startAV(WHS.m_LiveViewType, (byte) m_camIndex, m_timeUTC, false, 0);
                    }
                    break;

                // connection mode and online user count
                case P2PDev.STATUS_INFO_AV_ONLINENUM: {
                    // arg1 carries the online user count and arg2 the connection mode; both are
                    // stored for the resolution case.
                    onlineNum = msg.arg1;
                    connMode = msg.arg2;

                    String strMode;
                    if (connMode == P2PDev.CONN_MODE_P2P) {
                        strMode = "P2P";
                    } else if (connMode == P2PDev.CONN_MODE_RLY) {
                        strMode = "Relay";
                    } else {
                        strMode = "";
                    }

                    String strResolution = "";
                    if (nVWidth != 0 && nVHeigh != 0) {
                        strResolution = String.format("%dX%d", nVWidth,
                                nVHeigh);
                    }

                    // Status text made of mode, user count and FPS, e.g. "P2P, N=2, 15.00FPS"; it
                    // is formatted here and not placed in any view.
                    String text = String.format("%s, N=%d, %sFPS", strMode,
                            onlineNum, strFPS);
                    break;
                }

                // video resolution
                case P2PDev.STATUS_INFO_AV_RESOLUTION: {
                    int width = msg.arg1;
                    int height = msg.arg2;
                    // The video area is resized once, on the first report, and only for 1280x720.
                    // Portrait: width is WHS.ms_nWidth and height follows the ratio, e.g. 1080
                    // gives 1080*720/1280 = 607. Otherwise height is WHS.ms_nWidth and width
                    // 1080*1280/720 = 1920.
                    if (nVWidth == 0 && nVHeigh == 0) {
                        if (height == 720 && width == 1280) {
                            ViewGroup.LayoutParams m = m_linear_collection
                                    .getLayoutParams();
                            m.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            ViewGroup.LayoutParams lp = m_view_linearLayout
                                    .getLayoutParams();
                            if (WHS.isPortrait()) {
                                lp.width = WHS.ms_nWidth;
                                lp.height = WHS.ms_nWidth * height / width;
                            } else {
                                lp.width = WHS.ms_nWidth * width / height;
                                lp.height = WHS.ms_nWidth;
                            }

                            m_view_linearLayout.setLayoutParams(lp);
                        }
                    }

                    // Stored after the first-report check, so later reports never resize again;
                    // onConfigurationChanged uses these for the portrait height.
                    nVWidth = width;
                    nVHeigh = height;

                    String strMode;
                    if (connMode == P2PDev.CONN_MODE_P2P) {
                        strMode = "P2P";
                    } else if (connMode == P2PDev.CONN_MODE_RLY) {
                        strMode = "Relay";
                    } else {
                        strMode = "";
                    }

                    String strResolution = "";
                    if (nVWidth != 0 && nVHeigh != 0) {
                        strResolution = String.format("%dX%d", nVWidth,
                                nVHeigh);
                    }

                    String text = String.format("%s, N=%d, %sFPS", strMode,
                            onlineNum, strFPS);
                    break;
                }

                // camera index changed on the device
                case P2PDev.STATUS_INFO_CAM_INDEX_FROM_DEV:
                    // Only a change is applied. setSelection fires the spinner listener, which
                    // after setup sends the index back to the camera with the sound state.
                    if (m_curCamera != null && m_curCamera.m_nCurCamIndex != msg.arg2) {
                        m_curCamera.m_nCurCamIndex = msg.arg2;
                        spinnerCamIndex.setSelection(msg.arg2);
                    }
                    break;

                // SD card status
                case P2PDev.STATUS_INFO_REMOTE_RECORDING:
                    // Only in live view. arg2 is the card state the manual record button checks: 0
                    // hides the recording badge, 1 may show it, and any other value hides it.
                    if (WHS.m_LiveViewType == P2PDev.AV_TYPE_REALAV) {
                        sdcardStatus = msg.arg2;
                        if (linearRemote_recording != null) {
                            if (msg.arg2 == 0) {
                                linearRemote_recording.setVisibility(View.INVISIBLE);
                                bManuRecing = false;
                            } else if (msg.arg2 == 1) {
                                // State 1 shows the badge for models other than unknown, DWS and
                                // DWH; for those three it shows only when the camera allows manual
                                // recording.
                                if (m_curCamera != null) {
                                    int model = m_curCamera.getModelHelper().getModel();
                                    if (model != ModelHelper.DEV_MODE_UNKW && model != ModelHelper.DEV_MODE_DWS && model != ModelHelper.DEV_MODE_DWH) {
                                        linearRemote_recording.setVisibility(View.VISIBLE);
                                        bManuRecing = true;
                                    } else if (m_curCamera.isManuRecable()) {
                                        linearRemote_recording.setVisibility(View.VISIBLE);
                                        bManuRecing = true;
                                    } else {
                                        linearRemote_recording.setVisibility(View.INVISIBLE);
                                        bManuRecing = false;
                                    }
                                }
                            } else {
                                linearRemote_recording.setVisibility(View.INVISIBLE);
                                bManuRecing = false;
                            }
                        }
                    }
                    break;

                // playback reached its end
                case P2PDev.OM_IOCTRL_RECORD_PLAY_END: {
                    // The end flag is set in every view type, which stops the playback clock. In
                    // live view nothing else happens.
                    m_bPlaybackEnd = true;
                    if (WHS.m_LiveViewType == P2PDev.AV_TYPE_REALAV) {
                        break;
                    }
                    log(" playback OM_IOCTRL_RECORD_PLAY_END");
                    String localTime = getLocalTime(m_timeUTC);
                    log("textStatus " + String.format("%s, %s",
                            getText(R.string.playback_play_end), localTime));
                    // In playback the button switches to the play icon, a toast says the end was
                    // reached, and quit stops the stream.
                    m_bPlaybackResume = false;
                    imgSnapshot.setBackgroundResource(R.drawable.btn_selor_playback_play);
                    Toast.makeText(ActivityLiveView.this,
                            getText(R.string.playback_play_end),
                            Toast.LENGTH_SHORT).show();
                    log("ActivityLiveView - OM_IOCTRL_RECORD_PLAY_END");
                    quit();
                    break;
                }

                // video frame received, stream is running
                case P2PDev.OM_SHOW_DEVICE_VIDEO:
                    // Posted once per decoded frame by updateVFrame, so this runs at frame rate.
                    // It hides the offline picture, clears the abnormal-disconnect flag and
                    // re-enables the controls.
                    m_bAbnormalDisconn = false;
                    m_linear_img_offline.setVisibility(View.GONE);
                    if (m_curCamera != null) {
                        // Manual recording is enabled for every model except DWS and unknown. The
                        // camera spinner is not re-enabled here.
                        if (m_curCamera.getModelHelper().getModel() != ModelHelper.DEV_MODE_DWS
                                && m_curCamera.getModelHelper().getModel() != ModelHelper.DEV_MODE_UNKW) {
                            imgManuRec.setEnabled(true);
                        }
                        if (imgSnapshot != null) {
                            imgSnapshot.setEnabled(true);
                        }
                        if (imgSound != null) {
                            imgSound.setEnabled(true);
                        }
                        if (imgPTZ_Zero != null) {
                            imgPTZ_Zero.setEnabled(true);
                        }
                        if (imgIntercom != null) {
                            imgIntercom.setEnabled(true);
                        }
                        if (btnIntercommBig != null) {
                            btnIntercommBig.setEnabled(true);
                        }
                        if (btnDoorLock1 != null) {
                            btnDoorLock1.setEnabled(true);
                        }
                        if (btnDoorLock2 != null) {
                            btnDoorLock2.setEnabled(true);
                        }
                        if (btnVideo != null) {
                            btnVideo.setEnabled(true);
                        }
                    }
                    break;

                // stream data abnormal, device shown as offline
                case P2PDev.OM_SHOW_OFFLINE_PIC:
                    // Shows the offline picture and disables the same controls the frame case
                    // enables, manual recording included, and hides the recording badge.
                    m_linear_img_offline.setVisibility(View.VISIBLE);
                    if (imgSnapshot != null) {
                        imgSnapshot.setEnabled(false);
                    }
                    if (imgSound != null) {
                        imgSound.setEnabled(false);
                    }
                    if (imgPTZ_Zero != null) {
                        imgPTZ_Zero.setEnabled(false);
                    }
                    if (imgIntercom != null) {
                        imgIntercom.setEnabled(false);
                    }
                    if (btnIntercommBig != null) {
                        btnIntercommBig.setEnabled(false);
                    }
                    if (btnDoorLock1 != null) {
                        btnDoorLock1.setEnabled(false);
                    }
                    if (btnDoorLock2 != null) {
                        btnDoorLock2.setEnabled(false);
                    }
                    if (btnVideo != null) {
                        btnVideo.setEnabled(false);
                    }
                    imgManuRec.setEnabled(false);
                    linearRemote_recording.setVisibility(View.INVISIBLE);
                    // bManuRecing is set to true in this case.
                    bManuRecing = true;
                    break;

                default:
                    break;
            }

            // The base Handler.handleMessage has an empty body, so this call adds nothing to the
            // cases above.
            super.handleMessage(msg);
        }
    };
    /**
     * Shared by every sensor name view in the list; the row position is read back from the view
     * tag.
     */
    private ControlBtnListener mBtnListener = new ControlBtnListener();
    /**
     * JSON templates filled by String.format with, in order, call id, item id, value, bind, bus
     * name and full model number. The doorbell, siren and slot templates are the same text with
     * action OnOff; the dimmer sends action Percent.
     */
    public String DOORBELL_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\",\"fullmodelno\":\"%s\"},\"option\":{}}";
    public String SIREN_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\",\"fullmodelno\":\"%s\"},\"option\":{}}";
    public String SLOT_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\",\"fullmodelno\":\"%s\"},\"option\":{}}";
    public String DIMMER_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"Percent\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\",\"fullmodelno\":\"%s\"},\"option\":{}}";

    /**
     * True while the lock screen restricts input. onTimerUpdate polls it every FPS_TIME_SPAN
     * ticks.
     */
    public static final boolean isScreenLocked(Context c) {
        KeyguardManager km = (KeyguardManager) c
                .getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    /**
     * Stops the stream and detaches this screen from the camera. It returns at once while the
     * wizard is running. With no camera it finishes the activity; with one it unregisters both
     * listeners, stops AV, audio and the timer, and clears m_curCamera, leaving the activity open.
     * A second call therefore finds no camera and finishes the activity.
     */
    public static void quit() {
        if (WHS.b_Wizaer_runing == true)
            return;
        // The run flag is cleared first so WHS sees the live view as closed even when the camera
        // part below is skipped.
        WHS.mRunLvieView = false;
        Log.e("ActivityLiveView", "quit Camera:" + m_curCamera);
        ((Activity) Live_global_context).setResult(2);
        // The view is detached before the camera stops, so it no longer draws from a camera being
        // shut down.
        if (m_viewLive != null) {
            m_viewLive.deattachCamera();
        }

        if (m_curCamera == null) {
            ((Activity) Live_global_context).finish();
            return;
        }

        log("..........ActivityLiveView::quit() going...");
        // The casts need Live_global_context to be this activity, which onCreate makes it.
        m_curCamera.unregRecvIOCtrlListener((IRecvIOCtrlListener) Live_global_context);
        m_curCamera.unregAVListener((IAVListener) Live_global_context);
        m_curCamera.stopAV();
        m_curCamera.audioStop();
        timerRefresh.stopTimer();
        log(" ActivityLiveView::quit(),m_curCamera.m_bEnterLiveView="
                + m_curCamera.m_bEnterLiveView);

        // The camera's live-view flag is cleared before the reference is dropped; onCreate sets it
        // true again on the next opening.
        m_curCamera.m_bEnterLiveView = false;
        m_curCamera = null;
    }

    @Override
    protected void onStop() {
        log("ActivityLiveView - onStop");

        // Leaving the screen stops the stream unless it was opened from an event notification. In
        // that case the stream keeps running until back, the back button or another quit path
        // stops it.
        if (WHS.m_bFromEventNotify == false) {
            quit();
        }

        log(" ActivityLiveView::onStop(),m_bFromEventNotify="
                + WHS.m_bFromEventNotify);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Resets the notification flag so the next opening starts from the normal rules, and
        // clears the run flag. It does not call quit.
        WHS.m_bFromEventNotify = false;
        WHS.mRunLvieView = false;
        log(" ActivityLiveView::onDestroy(),m_bFromEventNotify="
                + WHS.m_bFromEventNotify);
        super.onDestroy();
    }

    /**
     * Sets up the screen from the intent extras, picks the camera, builds the views, starts the
     * stream and timer, and builds the pan-tilt menus; when entered from the wizard it also opens
     * the password change dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before anything that can call quit or Manage_WiFi_network, both of which read
        // this static.
        Live_global_context = this;
        WHS.b_onRegistered = true;
        WHS.i_WiFi_Wizard_run = 0;
        // A new timer is made per opening; quit stops it, and startTimer below starts it only when
        // the camera is in a good connection state.
        timerRefresh = new TimerRefresh(this);

        log("ActivityLiveView - onCreate");

        // The screen stays on while this window is showing, since watching the video involves no
        // touches.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        showSensorControl = intent.getBooleanExtra(
                "show_sensor_conrol", false);
        log("===========>showSensorControl = " + showSensorControl);
        m_curIndex = intent.getIntExtra("index", -1);
        // The requested view type is held in a local for now; WHS.m_LiveViewType still holds the
        // previous screen's type until the camera block below stores it.
        int liveViewType = intent.getIntExtra("LiveViewType",
                P2PDev.AV_TYPE_REALAV);
        m_camIndex = intent.getIntExtra("CamIndex", 0);
        m_timeUTC = intent.getLongExtra("PlaybackTime", 0);
        WHS.m_bFromEventNotify = intent.getBooleanExtra("FromEventNotify",
                false);

        // With no devices loaded the main WHS screen is started and setup stops; this activity is
        // not finished and stays behind it.
        if (WHS.ms_devs.size() == 0) {
            Intent start = new Intent();
            start.setClass(ActivityLiveView.this, WHS.class);
            startActivity(start);
            return;
        }

        strTimeUTC = getLocalTime(m_timeUTC);

        log("ActivityLiveView, m_curIndex = " + m_curIndex
                + ",total=" + WHS.ms_devs.size());

        // Camera choice, first match wins: the wizard camera, then the saved playback camera when
        // the previous view type was playback, then the device at m_curIndex. With none of these
        // m_curCamera keeps its earlier value.
        if (ActivityWizard.b_call_Live_View)
            m_curCamera = wizard_curCamera;
        else if (WHS.m_LiveViewType == P2PDev.AV_TYPE_PLAYBACK)
            m_curCamera = WHS.save_mCurrentCam;
        else if (m_curIndex >= 0)
            m_curCamera = WHS.ms_devs.get(m_curIndex);
        // Views must exist before the camera block uses them. This call also registers both
        // listeners and attaches the video view when a camera is set.
        setupViewInPortraitLayout(liveViewType);

        // The sensor list is built only outside the wizard flow; without it mRecvItemList and the
        // sensor list view stay unset.
        if (ActivityWizard.b_call_Live_View == false && WHS.b_Wizaer_runing == false) {
            buildReceiverItems();
            initSensorView();
        }
        if (m_curCamera != null) {
            // Per-session state is reset before streaming: no abnormal disconnect, zero frames,
            // and the camera's pause and end flags cleared.
            m_bAbnormalDisconn = false;
            nFrmCount = 0;
            m_curCamera.setPlaybackPause(false);
            m_curCamera.setPlaybackEnd(false);

            log("====LiveView, onCreate] FromRealStream m_bEnterLiveView="
                    + m_curCamera.m_bEnterLiveView);
            m_curCamera.m_bEnterLiveView = true;

            // If the previous view was playback, its running stream is stopped before the new type
            // is stored and the new stream starts.
            if (WHS.m_LiveViewType == P2PDev.AV_TYPE_PLAYBACK) {
                m_curCamera.stopAV();
                Log.e("playback", "camera did:" + m_curCamera.dev_id1);
            }
            WHS.m_LiveViewType = liveViewType;

            // Playback hides or disables the camera spinner, record, pan-tilt, intercom and
            // door-station controls; live view enables the spinner.
            if (WHS.m_LiveViewType == P2PDev.AV_TYPE_PLAYBACK) {
                spinnerCamIndex.setVisibility(View.GONE);
                spinnerCamIndex.setEnabled(false);
                imgManuRec.setVisibility(View.INVISIBLE);
                imgPTZ_Zero.setVisibility(View.INVISIBLE);
                imgIntercom.setVisibility(View.INVISIBLE);
                btnIntercommBig.setVisibility(View.GONE);
                btnDoorLock1.setVisibility(View.GONE);
                btnDoorLock2.setVisibility(View.GONE);
                btnVideo.setVisibility(View.GONE);
            } else {
                spinnerCamIndex.setEnabled(true);
            }

            // Any of the three failure states disables all controls, and the listener registration
            // and AV start below are skipped.
            if (m_curCamera.m_nConnInfo == P2PDev.CONN_INFO_CONNECT_FAIL
                    || m_curCamera.m_nConnInfo == P2PDev.CONN_INFO_CONNECT_WRONG_DID
                    || m_curCamera.m_nConnInfo == P2PDev.CONN_INFO_CONNECT_WRONG_PWD) {
                Log.e("onCreate", "m_curCamera.m_nConnInfo:"
                        + m_curCamera.m_nConnInfo);
                imgSnapshot.setEnabled(false);
                imgSound.setEnabled(false);
                imgManuRec.setEnabled(false);
                imgPTZ_Zero.setEnabled(false);
                imgIntercom.setEnabled(false);
                spinnerCamIndex.setEnabled(false);
                btnIntercommBig.setEnabled(false);
                btnDoorLock1.setEnabled(false);
                btnDoorLock2.setEnabled(false);
                btnVideo.setEnabled(false);
            } else {
                // The video button starts selected, matching the stream that is about to start.
                btnVideo.setSelected(true);
                m_curCamera.regAVListener(this);
                m_curCamera.regRecvIOCtrlListener(this);
                // These three models first ask for video parameters with request 25 and an 8-byte
                // zeroed payload; reply 26 then starts AV with the quality it picks. All other
                // models start at once with quality argument 0.
                if (m_curCamera.getModelHelper().getModel() == ModelHelper.DEV_MODE_WAPPJSR
                        || m_curCamera.getModelHelper().getModel() == ModelHelper.DEV_MODE_WAPPCS
                        || m_curCamera.getModelHelper().getModel() == ModelHelper.DEV_MODE_WAPPESR) {
                    // ask for the video parameters first, AV starts on the response
                    byte[] bytesData = new byte[8];
                    Arrays.fill(bytesData, (byte) 0);
                    m_curCamera
                            .sendIOCtrl_outer(
                                    25,
                                    bytesData, bytesData.length);
                } else {
                    m_curCamera.startAV(WHS.m_LiveViewType, (byte) m_camIndex,
                            m_timeUTC, false, 0);
                }

                m_nTimerCount1s = 0;
                // Ticks every TIME_SLICE seconds, 1000 ms, calling onTimerUpdate.
                timerRefresh.startTimer(TIME_SLICE * 1000);

                // Playback always starts with sound on. Live view does so only for RVDP cameras,
                // which also request the door-lock setting that reply 157 applies.
                if (WHS.m_LiveViewType == P2PDev.AV_TYPE_PLAYBACK) {
                    bSoundOn = true;
                    m_curCamera.setSound(true);
                    imgSound.setBackground(getResources().getDrawable(
                            R.drawable.btn_selor_sound_on));
                    m_curCamera.audioStart();
                } else {
                    if (WHS.m_LiveViewType == P2PDev.AV_TYPE_REALAV
                            && m_curCamera.isRVDP()) {
                        bSoundOn = true;
                        m_curCamera.setSound(true);
                        imgSound.setBackgroundResource(R.drawable.btn_selor_sound_on);
                        m_curCamera.audioStart();
                        m_curCamera.sendIOCtrl_fetchDoorLockSetting();
                    }
                }
            }
        }
        // Runs even with no camera. The selection it triggers is the first one, which the spinner
        // listener skips.
        spinnerCamIndex.setSelection(m_camIndex);

        // Pan-tilt type 0: two items on quickAction1, record sending PT action 13 and reset
        // sending 12, both with preset slot 0 and the older send call.
        if (WHS.i_PT_type == 0) {
            ActionItem recordItem = new ActionItem(
                    1,
                    getText(R.string.tips_record_pt).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_save));
            ActionItem resetItem = new ActionItem(
                    2,
                    getText(R.string.tips_reset_pt).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_revert));
            // quickAction1 is rebuilt on each opening; types other than 0, 1 and 2 leave it null,
            // and the pan-tilt button then opens no menu.
            quickAction1 = new QuickAction(ActivityLiveView.this,
                    1);
            quickAction1.addActionItem(recordItem);
            quickAction1.addActionItem(resetItem);
            quickAction1
                    .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(QuickAction source, int pos,
                                                int actionId) {
                            if (pos == 0) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 0;
                                    m_curCamera
                                            .sendIOCtrl_PTAction(13);
                                }
                            } else if (pos == 1) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 0;
                                    m_curCamera
                                            .sendIOCtrl_PTAction(12);
                                }
                            }
                        }
                    });
        } else if (WHS.i_PT_type == 1) {
            // Pan-tilt type 1: six items in record and reset pairs for preset slots 0, 1 and 2.
            // Even positions send 13 and odd positions 12, both with sendIOCtrl_PTAction_new.
            ActionItem action1 = new ActionItem(
                    1,
                    getText(R.string.tips_record_pt1).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_save));
            ActionItem action2 = new ActionItem(
                    2,
                    getText(R.string.tips_reset_pt1).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_revert));
            ActionItem action3 = new ActionItem(
                    3,
                    getText(R.string.tips_record_pt2).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_save));
            ActionItem action4 = new ActionItem(
                    4,
                    getText(R.string.tips_reset_pt2).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_revert));
            ActionItem action5 = new ActionItem(
                    5,
                    getText(R.string.tips_record_pt3).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_save));
            ActionItem action6 = new ActionItem(
                    6,
                    getText(R.string.tips_reset_pt3).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_revert));

            quickAction1 = new QuickAction(ActivityLiveView.this,
                    1);
            quickAction1.addActionItem(action1);
            quickAction1.addActionItem(action2);
            quickAction1.addActionItem(action3);
            quickAction1.addActionItem(action4);
            quickAction1.addActionItem(action5);
            quickAction1.addActionItem(action6);

            quickAction1
                    .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(QuickAction source, int pos,
                                                int actionId) {
                            // Position picks both the slot and the action: pos 2 is slot 1 record,
                            // pos 5 is slot 2 reset.
                            if (pos == 0) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 0;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(13);
                                }
                            } else if (pos == 1) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 0;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(12);
                                }
                            } else if (pos == 2) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 1;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(13);
                                }
                            } else if (pos == 3) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 1;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(12);
                                }
                            } else if (pos == 4) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 2;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(13);
                                }
                            } else if (pos == 5) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 2;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(12);
                                }
                            }
                        }
                    });
        }
        // Pan-tilt type 2 splits the choice: quickAction0 asks record or reset, then quickAction1
        // lists the three record items and quickAction2 the three reset items, where position 0, 1
        // or 2 is the preset slot.
        if (WHS.i_PT_type == 2) {
            ActionItem recordMenuItem = new ActionItem(
                    1,
                    getText(R.string.tips_record_pt).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_save));
            ActionItem resetMenuItem = new ActionItem(
                    2,
                    getText(R.string.tips_reset_pt).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_revert));

            quickAction0 = new QuickAction(ActivityLiveView.this,
                    1);
            quickAction0.addActionItem(recordMenuItem);
            quickAction0.addActionItem(resetMenuItem);

            quickAction0
                    .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(QuickAction source, int pos,
                                                int actionId) {
                            // This menu is dispatched by actionId, the other two by position.
                            // ptzMenuAnchor is the anchor stored by the PTZ button click, so the
                            // follow-up menu opens in the same place.
                            if (actionId == 1) {
                                // The chooser closes before the follow-up menu opens at the stored
                                // anchor.
                                quickAction0.dismiss();
                                quickAction1.show(ptzMenuAnchor);
                                quickAction1
                                        .setAnimStyle(4);

                            } else if (actionId == 2) {
                                quickAction0.dismiss();
                                quickAction2.show(ptzMenuAnchor);
                                quickAction2
                                        .setAnimStyle(4);
                            }
                        }
                    });

            ActionItem action1 = new ActionItem(
                    1,
                    getText(R.string.tips_record_pt1).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_save));
            ActionItem action2 = new ActionItem(
                    2,
                    getText(R.string.tips_reset_pt1).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_revert));
            ActionItem action3 = new ActionItem(
                    3,
                    getText(R.string.tips_record_pt2).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_save));
            ActionItem action4 = new ActionItem(
                    4,
                    getText(R.string.tips_reset_pt2).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_revert));
            ActionItem action5 = new ActionItem(
                    5,
                    getText(R.string.tips_record_pt3).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_save));
            ActionItem action6 = new ActionItem(
                    6,
                    getText(R.string.tips_reset_pt3).toString(),
                    getResources().getDrawable(
                            android.R.drawable.ic_menu_revert));

            // Action ids 1, 3 and 5 go here and 2, 4 and 6 into quickAction2. Both listeners go by
            // position, so the ids only label the items.
            quickAction1 = new QuickAction(ActivityLiveView.this,
                    1);
            quickAction1.addActionItem(action1);
            quickAction1.addActionItem(action3);
            quickAction1.addActionItem(action5);

            quickAction1
                    .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(QuickAction source, int pos,
                                                int actionId) {
                            // Every item in this menu sends record (13); only the slot differs.
                            if (pos == 0) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 0;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(13);
                                }
                            } else if (pos == 1) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 1;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(13);
                                }
                            } else if (pos == 2) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 2;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(13);
                                }
                            }
                        }
                    });
            quickAction2 = new QuickAction(ActivityLiveView.this,
                    1);
            quickAction2.addActionItem(action2);
            quickAction2.addActionItem(action4);
            quickAction2.addActionItem(action6);

            quickAction2
                    .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                        @Override
                        public void onItemClick(QuickAction source, int pos,
                                                int actionId) {
                            // Every item in this menu sends reset (12) for slot 0, 1 or 2.
                            if (pos == 0) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 0;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(12);
                                }
                            } else if (pos == 1) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 1;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(12);
                                }
                            } else if (pos == 2) {
                                if (m_curCamera != null) {
                                    i_onItem_PT = 2;
                                    m_curCamera
                                            .sendIOCtrl_PTAction_new(12);
                                }
                            }
                        }
                    });
        }
        // Wizard entry: the trigger is cleared so a later opening takes the normal path, and the
        // wizard is marked running, which makes quit return at once. A busy dialog shows for 500
        // ms, and after 500 ms the password change dialog opens.
        if (ActivityWizard.b_call_Live_View) {
            ActivityWizard.b_call_Live_View = false;
            WHS.b_Wizaer_runing = true;
            final ProgressDialog dialog = ProgressDialog.show(this, getText(R.string.tips_save2).toString(), getText(R.string.tips_save2).toString(), true);

            // The thread sleeps for 500 ms and then dismisses the busy dialog in finally, so an
            // interrupted sleep still closes it.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dialog.dismiss();
                    }
                }
            });

            thread.start();


            new CountDownTimer(500, 500) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // The dialog has no cancel button of its own; it closes when a valid change is
                    // sent to a set wizard camera.
                    final AlertDialog dlg = new AlertDialog.Builder(ActivityLiveView.this).create();
                    dlg.setTitle(R.string.dialog_ModifyDevPasswd);
                    dlg.setIcon(android.R.drawable.ic_menu_more);

                    LayoutInflater inflater = dlg.getLayoutInflater();
                    View view = inflater.inflate(R.layout.modify_dev_passwd,
                            null);
                    dlg.setView(view);

                    final EditText edtOldPassword = (EditText) view.findViewById(R.id.edtOldPassword);
                    // The old password field is filled with a fixed value and locked, so only the
                    // new password and its confirmation are typed.
                    edtOldPassword.setText("123456");
                    edtOldPassword.setBackgroundColor(Color.WHITE);
                    edtOldPassword.setEnabled(false);
                    final EditText edtNewPassword = (EditText) view.findViewById(R.id.edtNewPassword);
                    final EditText edtConfirmPassword = (EditText) view.findViewById(R.id.edtConfirmPassword);

                    Button btnOK = (Button) view.findViewById(R.id.btnOK);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // The wait dialog opens before the checks below, and the thread
                            // dismisses it after 10 seconds in every case.
                            wait_dialog1 = ProgressDialog.show(ActivityLiveView.this,
                                    getText(R.string.Wizard_image_btn_content2)
                                            .toString(),
                                    getText(R.string.Wizard_image_btn_content2)
                                            .toString(), true);

                            Thread dismissWaitThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(10000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        wait_dialog1.dismiss();
                                    }
                                }
                            });
                            dismissWaitThread.start();


                            String oldPassword = edtOldPassword.getText().toString();
                            String newPassword = edtNewPassword.getText().toString();
                            String confirmPassword = edtConfirmPassword.getText().toString();

                            // Checks run in order: any empty field, then a mismatch, then length.
                            // Each failure shows a tip and leaves the dialog open for another try.
                            if (oldPassword.length() == 0 || newPassword.length() == 0 || confirmPassword.length() == 0) {
                                Alert.showToast(ActivityLiveView.this, ActivityLiveView.this.getText(R.string.tips_all_field_can_not_empty).toString());
                                return;
                            }

                            // The match heeds letter case, as the password does.
                            if (newPassword.equals(confirmPassword) == false) {
                                // The comparison heeds letter case because equals compares
                                // characters exactly.
                                Alert.showToast(ActivityLiveView.this, ActivityLiveView.this.getText(R.string.tips_new_passwords_do_not_match).toString());
                                return;
                            }

                            // the request holds at most 32 bytes of the new password
                            if (newPassword.getBytes().length > 32) {
                                Alert.showToast(ActivityLiveView.this, ActivityLiveView.this.getText(R.string.tips_fail_set_password).toString());
                                return;
                            }

                            if (wizard_curCamera != null) {
                                // old password in bytes 0..31, new password from byte 32
                                byte data[] = new byte[64];
                                // The 64-byte buffer starts zeroed, so unused bytes after each
                                // password stay 0.
                                Arrays.fill(data, (byte) 0);
                                byte oldPwdBytes[] = oldPassword.getBytes();
                                // Example: a 6-byte old password fills bytes 0 to 5 and an 8-byte
                                // new one fills bytes 32 to 39.
                                System.arraycopy(oldPwdBytes, 0, data, 0,
                                        oldPwdBytes.length);
                                byte newPwdBytes[] = newPassword.getBytes();
                                System.arraycopy(newPwdBytes, 0, data, 32,
                                        newPwdBytes.length);
                                // Only a positive return counts as sent, and only then are the
                                // local copy and the database entry below updated.
                                if (wizard_curCamera
                                        .sendIOCtrl_outer(
                                                21,
                                                data, data.length) > 0)
                                {
                                    // The new password is written into
                                    // ActivitySettingAdvanced0.view_pwd_new, wizard_curCamera and
                                    // the camera row before the device reply arrives; reply 22
                                    // later copies it into the live camera on success.
                                    ActivitySettingAdvanced0.view_pwd_new = newPassword;
                                    wizard_curCamera.view_pwd = newPassword;
                                    ContentValues cvUpdate = new ContentValues();
                                    cvUpdate.put("view_pwd", DatabaseHelper.encodeString(newPassword));
                                    try {
                                        DatabaseHelper.update(ActivityLiveView.this, DatabaseHelper.TABLE_CAMERAS, cvUpdate, (int) wizard_curCamera._id);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Whatever the send returned, the reconnect poll starts 800 ms
                                // later, since the device is expected to drop its session after
                                // the change.
                                new CountDownTimer(800, 800) {

                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        b_wifiListRequested = false;
                                        // wait for the device to reconnect, then ask for its WiFi list
                                        wifiListPollTimer = new CountDownTimer(90000, 1000) {
                                            // Each tick asks WHS to reconnect all devices, then
                                            // checks whether the wizard camera has reached
                                            // CONN_INFO_CONNECTED.
                                            public void onTick(long millisUntilFinished) {
                                                WHS.reconnAllDevices0();
                                                // b_wifiListRequested lets the list request go out at most
                                                // once from the ticks. The threshold CONN_INFO_CONNECTED on
                                                // m_nConnInfo is the same one checked before the
                                                // playback status is built.
                                                if (!b_wifiListRequested) {
                                                    if (wizard_curCamera.m_nConnInfo >= P2PDev.CONN_INFO_CONNECTED) {
                                                        b_wifiListRequested = true;
                                                        if (wifiListPollTimer != null)
                                                            wifiListPollTimer.cancel();
                                                        // The list request carries an 8-byte zeroed payload;
                                                        // b_Manage_WiFi_network is armed just before it so
                                                        // reply 28 accepts the answer.
                                                        byte pData[] = new byte[8];
                                                        Arrays.fill(pData, (byte) 0);
                                                        pData[0] = 0;
                                                        b_Manage_WiFi_network = true;
                                                        wizard_curCamera.sendIOCtrl_outer(
                                                                27,
                                                                pData, pData.length);
                                                    }
                                                }
                                            }

                                            // Runs only if the poll was not cancelled. One last
                                            // request is tried when connected; otherwise a toast
                                            // reports the failure and the wizard chain stops here.
                                            public void onFinish() {
                                                if (!b_wifiListRequested) {
                                                    if (wizard_curCamera.m_nConnInfo >= P2PDev.CONN_INFO_CONNECTED) {
                                                        byte pData[] = new byte[8];
                                                        Arrays.fill(pData, (byte) 0);
                                                        pData[0] = 0;
                                                        b_Manage_WiFi_network = true;
                                                        wizard_curCamera
                                                                .sendIOCtrl_outer(
                                                                        27,
                                                                        pData,
                                                                        pData.length);

                                                    } else {
                                                        Toast.makeText(Live_global_context, "Manage WiFi network error !", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        }.start();
                                    }
                                }.start();
                                // The dialog closes only when wizard_curCamera is set; otherwise
                                // OK leaves it open with the wait dialog over it.
                                dlg.dismiss();
                            }
                        }
                    });

                    dlg.show();
                }
            }.start();

        }
    }

    /**
     * Landscape goes fullscreen: bars and spinner hidden, black background, and the video area
     * sized WHS.ms_nHeight wide by WHS.ms_nWidth high. Portrait brings the bars back and sizes the
     * video by the stored video ratio.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        log("onConfigurationChanged");
        // The orientation is read from the current resources configuration rather than from
        // newConfig.
        Configuration config = getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            log("LandscapeLayout");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            linearLayout_top.setVisibility(View.GONE);
            linear_collection.setVisibility(View.GONE);
            linearLayout_Back_top.setVisibility(View.GONE);
            spinnerCamIndex.setVisibility(View.GONE);
            m_view_linear_layout_parent.setBackgroundColor(Color.BLACK);

            ViewGroup.LayoutParams lp = m_view_linearLayout.getLayoutParams();
            lp.width = WHS.ms_nHeight;
            lp.height = WHS.ms_nWidth;
            m_view_linearLayout.setBackgroundColor(Color.BLACK);
            m_view_linearLayout.setLayoutParams(lp);
            log("change to LandscapeLayout");

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            log("PortraitLayout");
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // In portrait the camera spinner comes back only for DWH cameras in live view.
            if (m_curCamera != null) {
                if (m_curCamera.getModelHelper().getModel() == ModelHelper.DEV_MODE_DWH
                        && WHS.m_LiveViewType == P2PDev.AV_TYPE_REALAV)
                    spinnerCamIndex.setVisibility(View.VISIBLE);
            }
            if (showSensorControl)
                linearLayout_top.setVisibility(View.VISIBLE);
            linear_collection.setVisibility(View.VISIBLE);

            linearLayout_Back_top.setVisibility(View.VISIBLE);
            m_view_linear_layout_parent.setBackgroundColor(0xff807f7f);

            // Portrait height keeps the video ratio. Example: WHS.ms_nWidthVideo 720 and 1280x720
            // video give 720*720/1280 = 405; before any size report the area is square.
            ViewGroup.LayoutParams lp = m_view_linearLayout.getLayoutParams();
            lp.width = WHS.ms_nWidthVideo;
            if (nVWidth >= 1) {
                lp.height = WHS.ms_nWidthVideo * nVHeigh / nVWidth;
            } else {
                lp.height = WHS.ms_nWidthVideo;
            }
            m_view_linearLayout.setLayoutParams(lp);
            log("change to LandscapeLayout");
        }
    }

    /**
     * Inflates the layout, binds every view and listener, then sets visibility from the view type
     * and camera model. The layout is set for landscape as well when WHS.isPortrait is false.
     */
    private void setupViewInPortraitLayout(int liveViewType) {
        setContentView(R.layout.liveview_portrait);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        m_view_linear_layout_parent = (RelativeLayout) findViewById(R.id.view_linear_layout_parent);
        m_view_linearLayout = (LinearLayout) findViewById(R.id.view_linear_layout);

        m_linear_img_offline = (LinearLayout) findViewById(R.id.linear_img_offline);
        m_linear_collection = (LinearLayout) findViewById(R.id.linear_collection);
        imgSound = (Button) findViewById(R.id.img_sound);
        imgManuRec = (Button) findViewById(R.id.img_manu_rec);
        imgPTZ_Zero = (Button) findViewById(R.id.img_ptz_zero);
        imgIntercom = (Button) findViewById(R.id.img_intercomm);
        imgBack = (Button) findViewById(R.id.img_back);
        imgSnapshot = (Button) findViewById(R.id.img_snapshot);
        btnIntercommBig = (Button) findViewById(R.id.btnIntercommBig);
        btnDoorLock1 = (Button) findViewById(R.id.btnDoorLock1);
        btnDoorLock2 = (Button) findViewById(R.id.btnDoorLock2);
        btnVideo = (Button) findViewById(R.id.btnVideo);
        pt_arrow_up = (ImageView) findViewById(R.id.pt_arrow_up);
        pt_arrow_down = (ImageView) findViewById(R.id.pt_arrow_down);
        pt_arrow_left = (ImageView) findViewById(R.id.pt_arrow_left);
        pt_arrow_right = (ImageView) findViewById(R.id.pt_arrow_right);
        spinnerCamIndex = (Spinner) findViewById(R.id.spinnerCamIndex);
        relativeLayout_PTZ = (RelativeLayout) findViewById(R.id.pt_linear_layout);
        linearLayout_top = (LinearLayout) findViewById(R.id.linearLayout_top);
        linearLayout_Back_top = (RelativeLayout) findViewById(R.id.RelativeLayout_Back);
        // The sensor bar is shown only when the intent asked for it.
        if (showSensorControl)
            linearLayout_top.setVisibility(View.VISIBLE);
        else
            linearLayout_top.setVisibility(View.GONE);
        linear_collection = (LinearLayout) findViewById(R.id.linear_collection);
        linearRemote_recording = (LinearLayout) findViewById(R.id.remote_recording);

        // In playback the snapshot button starts as pause, matching m_bPlaybackResume true.
        if (liveViewType == P2PDev.AV_TYPE_PLAYBACK) {
            imgSnapshot
                    .setBackgroundResource(R.drawable.btn_selor_playback_pause);
        } else {
            imgSnapshot.setBackgroundResource(R.drawable.btn_selor_snapshot);
        }

        imgSound.setOnClickListener(imgSoundOnClickListener);
        imgManuRec.setOnClickListener(imgManuRecOnClickListener);
        imgPTZ_Zero.setOnClickListener(imgPTZ_ZeroOnClickListener);
        imgIntercom.setOnTouchListener(imgIntercomOnTouchListener);
        imgBack.setOnClickListener(imgBackOnClickListener);
        imgSnapshot.setOnClickListener(imgSnapshotOnClickListener);
        btnIntercommBig.setOnTouchListener(btnIntercommBigOnTouchListener);
        btnDoorLock1.setOnClickListener(btnDoorLockClickListener);
        btnDoorLock2.setOnClickListener(btnDoorLockClickListener);
        btnVideo.setOnClickListener(btnVideoOnClickListener);

        // Arrows start invisible; showPTArrow and flashPTArrow change them when pan-tilt commands
        // arrive.
        pt_arrow_up.setVisibility(View.INVISIBLE);
        pt_arrow_down.setVisibility(View.INVISIBLE);
        pt_arrow_left.setVisibility(View.INVISIBLE);
        pt_arrow_right.setVisibility(View.INVISIBLE);
        // Portrait uses the WHS video sizes; the first 1280x720 report may resize the area later.
        if (WHS.isPortrait()) {

            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (showSensorControl)
                linearLayout_top.setVisibility(View.VISIBLE);
            linear_collection.setVisibility(View.VISIBLE);

            linearLayout_Back_top.setVisibility(View.VISIBLE);
            m_view_linear_layout_parent.setBackgroundColor(0xff807f7f);

            ViewGroup.LayoutParams lp = m_view_linearLayout.getLayoutParams();
            lp.width = WHS.ms_nWidthVideo;
            lp.height = WHS.ms_nHeightVideo;
            m_view_linearLayout.setLayoutParams(lp);
        } else {
            // Landscape setup mirrors onConfigurationChanged: bars hidden, black background, area
            // WHS.ms_nHeight by WHS.ms_nWidth.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            linearLayout_top.setVisibility(View.GONE);
            linear_collection.setVisibility(View.GONE);
            linearLayout_Back_top.setVisibility(View.GONE);
            m_view_linear_layout_parent.setBackgroundColor(Color.BLACK);

            ViewGroup.LayoutParams lp = m_view_linearLayout.getLayoutParams();
            lp.width = WHS.ms_nHeight;
            lp.height = WHS.ms_nWidth;
            m_view_linearLayout.setLayoutParams(lp);
        }

        // Titles for live and playback are formatted here and not placed in any view.
        if (liveViewType == P2PDev.AV_TYPE_REALAV) {
            String strTitle = String.format("%s(%s)",
                    getText(R.string.app_name).toString(),
                    getText(R.string.liveview_type_realav).toString());
        } else if (liveViewType == P2PDev.AV_TYPE_PLAYBACK) {
            String strTitle = String.format("%s(%s)",
                    getText(R.string.app_name).toString(),
                    getText(R.string.liveview_type_playback).toString());
        }

        // Optional controls start hidden; the model checks below turn the right ones back on.
        imgManuRec.setVisibility(View.INVISIBLE);
        imgSound.setVisibility(View.INVISIBLE);
        spinnerCamIndex.setVisibility(View.INVISIBLE);
        imgPTZ_Zero.setVisibility(View.GONE);
        imgIntercom.setVisibility(View.GONE);
        linearRemote_recording.setVisibility(View.INVISIBLE);
        P2PDev dev = m_curCamera;

        if (dev != null) {
            // Live view model rules: unknown models get no record, sound or spinner; DWS and DWH
            // get the camera spinner, and DWH also manual record; all others get record and sound
            // without the spinner.
            if (liveViewType == P2PDev.AV_TYPE_REALAV) {
                if (dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_UNKW) {
                    imgManuRec.setVisibility(View.INVISIBLE);
                    imgSound.setVisibility(View.INVISIBLE);
                    spinnerCamIndex.setVisibility(View.INVISIBLE);
                } else if (dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_DWS
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_DWH) {
                    spinnerCamIndex.setVisibility(View.VISIBLE);
                    imgSound.setVisibility(View.INVISIBLE);
                    imgManuRec.setVisibility(View.INVISIBLE);
                    if (dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_DWH) {
                        imgManuRec.setVisibility(View.VISIBLE);
                    }
                } else {
                    imgManuRec.setVisibility(View.VISIBLE);
                    imgSound.setVisibility(View.VISIBLE);
                    spinnerCamIndex.setVisibility(View.GONE);
                }

                // The pan-tilt menu button appears only for the GMPT family, WAPPJSR and WAPPESR.
                if (dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_GMPT
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_GMPT2
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_GMPT3
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_WAPPJSR
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_WAPPESR) {
                    imgPTZ_Zero.setVisibility(View.VISIBLE);
                } else {
                    imgPTZ_Zero.setVisibility(View.GONE);
                }

                // The small intercom button appears only for the listed GMAPP and GMPT models and
                // WAPPESR.
                if (dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_GMAPP2
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_GMAPP3
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_GMAPP5
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_GMPT2
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_GMPT3
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_WAPPESR) {
                    imgIntercom.setVisibility(View.VISIBLE);
                } else {
                    imgIntercom.setVisibility(View.GONE);
                }

                // handle RVDP
                if (!dev.isRVDP()) {
                    // Non-RVDP cameras hide the four door-station buttons; RVDP cameras keep the
                    // layout's own setting.
                    btnIntercommBig.setVisibility(View.GONE);
                    btnDoorLock1.setVisibility(View.GONE);
                    btnDoorLock2.setVisibility(View.GONE);
                    btnVideo.setVisibility(View.GONE);
                }
            } else if (liveViewType == P2PDev.AV_TYPE_PLAYBACK) {
                // In playback, sound is shown, turned on and started here only for models outside
                // unknown, DWS, DWH and WAPP. The door-station buttons are always hidden.
                if (dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_UNKW) {
                    imgSound.setVisibility(View.INVISIBLE);
                    spinnerCamIndex.setVisibility(View.GONE);
                } else if (dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_DWS
                        || dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_DWH) {
                    spinnerCamIndex.setVisibility(View.GONE);
                    imgSound.setVisibility(View.INVISIBLE);
                } else if (dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_WAPP) {
                    imgSound.setVisibility(View.INVISIBLE);
                    spinnerCamIndex.setVisibility(View.GONE);
                } else {
                    imgSound.setVisibility(View.VISIBLE);
                    bSoundOn = true;
                    imgSound.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.btn_selor_sound_on));
                    dev.audioStart();
                    spinnerCamIndex.setVisibility(View.GONE);
                }

                btnIntercommBig.setVisibility(View.GONE);
                btnDoorLock1.setVisibility(View.GONE);
                btnDoorLock2.setVisibility(View.GONE);
                btnVideo.setVisibility(View.GONE);
            }

            // A connected camera in playback gets a playing status string built here and not shown
            // in any view.
            if (m_curCamera.m_nConnInfo >= P2PDev.CONN_INFO_CONNECTED && liveViewType == P2PDev.AV_TYPE_PLAYBACK) {
                String strStatus = String.format("%s, %s",
                        getText(R.string.playback_playing), strTimeUTC);
            }

            m_viewLive = (TouchedView) findViewById(R.id.view_live);
            // Listeners are registered here whenever a camera is set; onCreate registers them
            // again when the connection state is good.
            m_curCamera.regRecvIOCtrlListener(this);
            m_curCamera.regAVListener(this);

            // The video view is attached with second argument 0. In playback its gestures are
            // turned off.
            m_viewLive.attachCamera(m_curCamera, 0);
            if (liveViewType == P2PDev.AV_TYPE_PLAYBACK) {
                m_viewLive.enableGesture = false;
            }
        }

        // Live view only. The first call, from the initial selection, only sets bComboxInit; later
        // ones send the chosen index to the camera together with the sound state.
        spinnerCamIndex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View spinner,
                                       int selectedIndex, long id) {

                log(" spinnerCamIndex.setOnItemSelectedListener, id=" + id);

                if (WHS.m_LiveViewType != P2PDev.AV_TYPE_REALAV)
                    return;

                if (m_curCamera == null)
                    return;

                // the first selection comes from the initial setup, skip it
                if (bComboxInit) {
                    m_curCamera.sendIOCtrl_chgCamIndex(
                            selectedIndex, bSoundOn);
                }

                if (!bComboxInit)
                    bComboxInit = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Four fixed entries, so valid indexes are 0 to 3. The adapter is made once and kept if
        // this method runs again.
        String strShow[] = {"Camera 1", "Camera 2", "Camera 3", "Camera 4"};
        if (adapterArray == null)
            adapterArray = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, strShow);

        adapterArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCamIndex.setAdapter(adapterArray);
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 and returns true when no exception occurred. An
     * empty or null name returns false before any file is opened. On an exception the stream is
     * closed if it was opened and false is returned.
     */
    private boolean saveImage(String fileName, Bitmap b) {
        if ((fileName == null) || fileName.length() <= 0) {
            return false;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Builds yyyyMMdd_HHmmss_ms.jpg from the device clock. Month, day, hour, minute and second are
     * padded to two digits, milliseconds are not: 7 ms ends in _7.jpg and 70 ms in _70.jpg.
     */
    private static String getFileNameWithTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, hence the added 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int msesecond = calendar.get(Calendar.MILLISECOND);

        StringBuffer sb = new StringBuffer();
        sb.append(year);
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month);
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        sb.append('_');
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        if (second < 10) {
            sb.append('0');
        }
        sb.append(second)
                .append("_")
                .append(msesecond)
                .append(".jpg");

        return sb.toString();
    }

    /**
     * True only when external storage is mounted read-write; read-only media counts as invalid.
     */
    private static boolean isSDCardValid() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null for a null bitmap. PNG is lossless, so the quality argument 0 has no effect on
     * the output.
     */
    public static byte[] getByteArrayFromBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);

            return baos.toByteArray();
        } else {
            return null;
        }
    }

    /**
     * Returns null when the bytes are not a decodable image; a null array throws on data.length.
     */
    public static Bitmap getBitmapFromByteArray(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back stops the stream through quit before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            log("ActivityLiveView - KEYCODE_BACK");
            quit();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs once per decoded frame. It counts the frame for the FPS and posts OM_SHOW_DEVICE_VIDEO, which enables
     * the controls, so that handler branch runs at frame rate.
     */
    public void updateVFrame(Bitmap bmpFrm, Object ctx) {
        // The count is taken before posting, so frames are counted even while the handler is busy.
        addFPSCount();

        Message msg = handler.obtainMessage();
        msg.what = P2PDev.OM_SHOW_DEVICE_VIDEO;
        handler.sendMessage(msg);
    }

    /**
     * status becomes msg.what and ctx goes into obj. Case CONN_INFO_SESSION_CLOSED casts obj to P2PDev, so for that
     * code ctx must be the device.
     */
    public void updateAVInfo(int status, Object ctx, int arg1, int arg2) {
        Message msg = handler.obtainMessage();
        msg.what = status;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = ctx;
        handler.sendMessage(msg);
    }

    /**
     * Same packing as updateAVInfo; both feed the one handler, so the same rules on ctx apply.
     */
    public void updateAVInfo2(int status, Object ctx, int arg1, int arg2) {
        Message msg = handler.obtainMessage();
        msg.what = status;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = ctx;
        handler.sendMessage(msg);
    }

    /**
     * The value passed as type becomes msg.what, which the handler matches against the reply
     * codes. The payload travels under the bundle key "data", which the handler reads.
     */
    public void onRecvIOCtrlData(int type, Object ctx, byte[] data) {
        // A null payload leaves the bundle empty and data null in the handler, which the cases
        // that index data[0] or data[2] directly do not check.
        Message msg = handler.obtainMessage();
        msg.what = type;

        msg.obj = ctx;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        handler.sendMessage(msg);
    }

    /**
     * Per-tick work: blink the arrows if armed; every FPS_TIME_SPAN ticks update the FPS and
     * report a locked screen; in playback post a progress tick unless ended or paused. All view
     * changes go through the handler.
     */
    public void onTimerUpdate() {
        if (bFlashPTArrow)
            flashPTArrow();

        // With TIME_SLICE 1 and FPS_TIME_SPAN 2 the counter runs 1, 2, which triggers the update
        // and a reset to 0, then 1, 2 again.
        m_nTimerCount1s += TIME_SLICE;

        if (m_nTimerCount1s % FPS_TIME_SPAN == 0) {
            m_nTimerCount1s = 0;
            calculateFPS(FPS_TIME_SPAN);

            if (isScreenLocked(this)) {
                Message msg = handler.obtainMessage();
                msg.what = ActivityLiveView.INFO_CODE_ANDROID_SCREEN_LOCK;
                // The camera reference is attached but the screen-lock case ignores it and just
                // calls quit.
                msg.obj = m_curCamera;
                handler.sendMessage(msg);
            }
        }

        if (WHS.m_LiveViewType == P2PDev.AV_TYPE_PLAYBACK) {
            // Both conditions must hold: the end flag from OM_IOCTRL_RECORD_PLAY_END and the pause
            // state from the button or error replies stop the clock.
            if (!m_bPlaybackEnd && m_bPlaybackResume) {
                Message msg = handler.obtainMessage();
                msg.what = ActivityLiveView.INFO_CODE_PLAYBACK_TIME_PROGRESS;
                msg.obj = m_curCamera;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Starts from all arrows GONE and arms blinking; the blink sequence in flashPTArrow depends on
     * this starting state.
     */
    public void showPTArrow() {
        pt_arrow_up.setVisibility(View.GONE);
        pt_arrow_down.setVisibility(View.GONE);
        pt_arrow_left.setVisibility(View.GONE);
        pt_arrow_right.setVisibility(View.GONE);

        bFlashPTArrow = true;
    }

    /**
     * Reports whether pan-tilt arrows are currently blinking.
     */
    public static boolean isShowPTArrow() {
        return bFlashPTArrow;
    }

    /**
     * One blink step per tick. Example for command 1: tick one turns the up arrow from GONE to
     * INVISIBLE, tick two to VISIBLE, tick three toggles it again and the counter passes 2, so all
     * arrows become INVISIBLE and blinking stops.
     */
    public void flashPTArrow() {
        m_ShowPT_Time++;
        switch (m_PTCMD) {
            case 1:
                pt_arrow_up.setVisibility(pt_arrow_up.getVisibility() == View.INVISIBLE
                        ? View.VISIBLE : View.INVISIBLE);
                break;
            case 2:
                pt_arrow_down.setVisibility(pt_arrow_down.getVisibility() == View.INVISIBLE
                        ? View.VISIBLE : View.INVISIBLE);
                break;
            case 3:
                pt_arrow_left.setVisibility(pt_arrow_left.getVisibility() == View.INVISIBLE
                        ? View.VISIBLE : View.INVISIBLE);
                break;
            case 4:
                pt_arrow_right.setVisibility(pt_arrow_right.getVisibility() == View.INVISIBLE
                        ? View.VISIBLE : View.INVISIBLE);
                break;
            // Command 12 toggles all four arrows between VISIBLE and GONE, so starting from GONE
            // they show on the first tick and hide on the second.
            case 12:
                pt_arrow_up.setVisibility(pt_arrow_up.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
                pt_arrow_down.setVisibility(pt_arrow_down.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
                pt_arrow_left.setVisibility(pt_arrow_left.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
                pt_arrow_right.setVisibility(pt_arrow_right.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
                break;
            // Command 13 hides all arrows and adds 2 more to the counter, so together with the
            // increment above it passes 2 on the first tick and blinking stops at once.
            case 13:
                pt_arrow_up.setVisibility(View.INVISIBLE);
                pt_arrow_down.setVisibility(View.INVISIBLE);
                pt_arrow_left.setVisibility(View.INVISIBLE);
                pt_arrow_right.setVisibility(View.INVISIBLE);
                m_ShowPT_Time += 2;
                break;
            default:
                break;
        }

        // Every path ends here once the counter exceeds 2: arrows INVISIBLE, flag cleared, counter
        // reset for the next command.
        if (m_ShowPT_Time > 2) {
            pt_arrow_up.setVisibility(View.INVISIBLE);
            pt_arrow_down.setVisibility(View.INVISIBLE);
            pt_arrow_left.setVisibility(View.INVISIBLE);
            pt_arrow_right.setVisibility(View.INVISIBLE);
            bFlashPTArrow = false;
            m_ShowPT_Time = 0;
        }
    }

    /**
     * Synchronized on this instance, the same lock calculateFPS takes while reading and resetting
     * the count.
     */
    public synchronized void addFPSCount() {
        nFrmCount++;
    }

    public void calculateFPS(long time) {
        long fps = 0;

        // A zero or negative span returns before the count is touched, so those frames stay for
        // the next call.
        if (time <= 0) {
            return;
        }

        synchronized (ActivityLiveView.this) {
            // The frame count is multiplied by 100 and divided by the span in seconds. FormatFPS
            // then reads the last two digits as hundredths: 30 frames over 2 s gives 1500, shown
            // as "15.00". The count is read and reset under the same lock addFPSCount takes, so a
            // frame counted in between is not lost.
            fps = (nFrmCount * 100) / time;
            nFrmCount = 0;
        }

        // The text is formatted outside the lock since only the count needs guarding.
        strFPS = FormatFPS(fps);
    }

    /**
     * Inserts a point two digits from the right, reading the value as hundredths: 1500 gives
     * 15.00, 45 gives 0.45, 5 gives 0.05 and 0 gives 0.00.
     */
    protected String FormatFPS(long fps) {
        StringBuffer sb = new StringBuffer(Long.toString(fps));
        int len = sb.length();

        if (len > 2) {
            sb.insert(sb.length() - 2, '.');
        } else if (len == 2) {
            sb.insert(0, "0.");
        } else {
            sb.insert(0, "0.0");
        }

        return sb.toString();
    }

    /**
     * Formats milliseconds since the epoch as yyyy-MM-dd HH:mm:ss in the device's default time
     * zone; 0 gives the epoch moment in that zone.
     */
    public static String getLocalTime(long ts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts);
        SimpleDateFormat simDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simDF.setTimeZone(TimeZone.getDefault());

        return simDF.format(calendar.getTime());
    }

    /**
     * Builds video_yyyyMMddHHmmss.avi at one-second precision, so two times in the same second
     * give the same name.
     */
    public static String getVideoFileName(long ts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts);
        SimpleDateFormat simDF = new SimpleDateFormat("yyyyMMddHHmmss");
        simDF.setTimeZone(TimeZone.getDefault());

        return "video_" + simDF.format(calendar.getTime()) + ".avi";
    }

    /**
     * Uses the same name pattern as getVideoFileName and checks for that file in the SHC folder of
     * external storage; true means a file of that name exists.
     */
    public static boolean checkVideoOnStorage(long ts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts);
        SimpleDateFormat simDF = new SimpleDateFormat("yyyyMMddHHmmss");
        simDF.setTimeZone(TimeZone.getDefault());

        String strName = "video_" + simDF.format(calendar.getTime()) + ".avi";
        String strPathFile = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/SHC/" + strName;

        File file = new File(strPathFile);

        return file.exists();
    }

    /**
     * Every log line in this class goes out at verbose level under the WHS-Ceres tag.
     */
    private static void log(String sInfo) {
        Log.v("WHS-Ceres", sInfo);
    }

    private void toast(String sInfo) {
        Toast.makeText(this, sInfo, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the control panel for the sensor at pos in the frame layout, removing the panel shown
     * before. A pos past the list end only removes the old panel. Doorbell, slot and dimmer get
     * their own panels, and siren and outdoor share the siren panel.
     */
    private void showControl(int pos) {
        ItemModel model = null;

        if (pos < mRecvItemList.size()) {
            model = mRecvItemList.get(pos);
        }

        if (mControlView != null) {
            mFrameLayout.removeView(mControlView);
        }

        if (model != null) {
            log(model.toString());

            if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno)) {
                mControlView = getDoorbellControlView(pos);
            } else if (SENSOR_MODEL_SLOT.equals(model.fullmodelno)) {
                mControlView = getSlotControlView(pos);
            } else if (SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
                mControlView = getSirenControlView(pos);
            } else if (SENSOR_MODEL_OUTDOOR.equals(model.fullmodelno)) {
                mControlView = getSirenControlView(pos);
            } else if (SENSOR_MODEL_DIMMER.equals(model.fullmodelno)) {
                mControlView = getDimmerControlView(pos);
            }

            // The panel is centred, full width and as tall as its content.
            if (mControlView != null) {
                FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mParams.gravity = Gravity.CENTER;
                mControlView.setLayoutParams(mParams);

                mFrameLayout.addView(mControlView);
            }
        }
    }

    /**
     * On and Off send doorbell commands for the item at pos. Exit removes whatever panel
     * mControlView holds when it is tapped.
     */
    private View getDoorbellControlView(final int pos) {
        View view = getLayoutInflater().inflate(
                R.layout.control_doorbell_layout, null);

        Button on = (Button) view.findViewById(R.id.on);
        Button off = (Button) view.findViewById(R.id.off);
        Button exit = (Button) view.findViewById(R.id.exit);

        on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", On Button clicked!");
                cmdDoorbell(pos, true);
            }
        });

        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Off Button clicked!");
                cmdDoorbell(pos, false);
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Exit Button clicked!");
                mFrameLayout.removeView(mControlView);
            }
        });

        return view;
    }

    /**
     * Serves both siren and outdoor items; On and Off go through cmdSiren with the item at pos.
     */
    private View getSirenControlView(final int pos) {
        View view = getLayoutInflater().inflate(R.layout.control_siren_layout,
                null);
        Button on = (Button) view.findViewById(R.id.on);
        Button off = (Button) view.findViewById(R.id.off);
        Button exit = (Button) view.findViewById(R.id.exit);

        on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", On Button clicked!");
                cmdSiren(pos, true);
            }
        });

        off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Off Button clicked!");
                cmdSiren(pos, false);
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Exit Button clicked!");
                mFrameLayout.removeView(mControlView);
            }
        });

        return view;
    }

    /**
     * Open sends value On and Close sends Off through cmdSlot.
     */
    private View getSlotControlView(final int pos) {
        View view = getLayoutInflater().inflate(R.layout.control_slot_layout,
                null);
        Button open = (Button) view.findViewById(R.id.open);
        Button close = (Button) view.findViewById(R.id.close);
        Button exit = (Button) view.findViewById(R.id.exit);

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", open Button clicked!");
                cmdSlot(pos, true);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Close Button clicked!");
                cmdSlot(pos, false);
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Exit Button clicked!");
                mFrameLayout.removeView(mControlView);
            }
        });

        return view;
    }

    /**
     * Nothing is sent while dragging; when the finger lifts, the bar's progress is shown with a
     * percent sign and sent as the dimmer value.
     */
    private View getDimmerControlView(final int pos) {
        View view = getLayoutInflater().inflate(R.layout.control_dimmer_layout,
                null);
        Button exit = (Button) view.findViewById(R.id.exit);
        final TextView tv = (TextView) view.findViewById(R.id.seekbar_progress);
        SeekBar sb = (SeekBar) view.findViewById(R.id.seekbar);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tv.setText(seekBar.getProgress() + "%");
                cmdDimmerDevice(pos, seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Exit Button clicked!");
                mFrameLayout.removeView(mControlView);
            }
        });

        return view;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        int pos;
        ImageView item_icon;
        TextView item_name;
        Button item_ctrl1;
        Button item_ctrl2;
    }

    /**
     * Returns -1 for models without an icon, the dimmer included.
     */
    private int getIconResId(String fullmodelno) {
        return SENSOR_MODEL_DOORBELL.equals(fullmodelno) ? R.drawable.doorbell
                : SENSOR_MODEL_SLOT.equals(fullmodelno) ? R.drawable.slot
                : SENSOR_MODEL_SIREN.equals(fullmodelno) ? R.drawable.siren
                : SENSOR_MODEL_OUTDOOR.equals(fullmodelno) ? R.drawable.siren : -1;
    }

    /**
     * Lists mRecvItemList and reads it live on every call, so the list must be built before the
     * adapter is set, as initSensorView's order ensures.
     */
    class MyAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mRecvItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecvItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each bind sets the icon, name and on/off images from stateOnOff and attaches new
         * listeners that capture this pos and model, so a recycled row acts on the item it now
         * shows.
         */
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.recv_item_control_item,
                        null);

                holder = new ViewHolder();
                holder.item_icon = (ImageView) convertView
                        .findViewById(R.id.recv_item_icon);
                holder.item_name = (TextView) convertView
                        .findViewById(R.id.recv_item_name);
                holder.item_ctrl1 = (Button) convertView
                        .findViewById(R.id.recv_item_control1);
                holder.item_ctrl2 = (Button) convertView
                        .findViewById(R.id.recv_item_control2);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ItemModel model = mRecvItemList.get(pos);

            holder.item_icon.setImageResource(getIconResId(model.fullmodelno));
            holder.item_name.setText(mRecvItemList.get(pos).name);
            // tapping the name opens the item's control panel
            holder.item_name.setTag(pos);
            // The name view carries its position as an Integer tag, which ControlBtnListener casts
            // back.
            holder.item_name.setOnClickListener(mBtnListener);
            if (model.stateOnOff) {
                holder.item_ctrl1.setBackground(getResources().getDrawable(R.drawable.on_1));
                holder.item_ctrl2.setBackground(getResources().getDrawable(R.drawable.off_2));
            } else {
                holder.item_ctrl1.setBackground(getResources().getDrawable(R.drawable.on_2));
                holder.item_ctrl2.setBackground(getResources().getDrawable(R.drawable.off_1));
            }
            // Tapping On or Off changes the row images at once and sends the command; stateOnOff
            // in the model is not changed here. Dimmer items send nothing from these buttons.
            holder.item_ctrl1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.item_ctrl1.setBackground(getResources().getDrawable(R.drawable.on_1));
                    holder.item_ctrl2.setBackground(getResources().getDrawable(R.drawable.off_2));
                    if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno)) {
                        cmdDoorbell(pos, true);
                    } else if (SENSOR_MODEL_SLOT.equals(model.fullmodelno)) {
                        cmdSlot(pos, true);
                    } else if (SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
                        cmdSiren(pos, true);
                    } else if (SENSOR_MODEL_OUTDOOR.equals(model.fullmodelno)) {
                        cmdSiren(pos, true);
                    } else if (SENSOR_MODEL_DIMMER.equals(model.fullmodelno)) {
                    }
                }
            });
            holder.item_ctrl2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.item_ctrl1.setBackground(getResources().getDrawable(R.drawable.on_2));
                    holder.item_ctrl2.setBackground(getResources().getDrawable(R.drawable.off_1));
                    if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno)) {
                        cmdDoorbell(pos, false);
                    } else if (SENSOR_MODEL_SLOT.equals(model.fullmodelno)) {
                        cmdSlot(pos, false);
                    } else if (SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
                        cmdSiren(pos, false);
                    } else if (SENSOR_MODEL_OUTDOOR.equals(model.fullmodelno)) {
                        cmdSiren(pos, false);
                    } else if (SENSOR_MODEL_DIMMER.equals(model.fullmodelno)) {
                    }
                }
            });

            return convertView;
        }
    }

    class ControlBtnListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag must be the Integer set in getView, or the cast fails.
            int pos = (Integer) v.getTag();
            Log.e("LiveView", "LiveView pos = " + pos);
            showControl(pos);
        }
    }

    /**
     * Two passes over WHS.mItemsList: the first finds the item whose did equals the camera's
     * dev_id1 and takes its parent, the second keeps doorbell, slot, siren and outdoor items with
     * that parent. No match or no camera leaves the list empty.
     */
    private void buildReceiverItems() {
        log("buildReceiverItems");
        // The list object is reused and cleared, so an adapter already holding it sees the new
        // contents.
        if (mRecvItemList == null) {
            mRecvItemList = new ArrayList<>();
        } else {
            mRecvItemList.clear();
        }

        String _parent = null;
        ArrayList<ItemModel> _list = WHS.mItemsList;

        int size = _list.size();
        // find the parent of the current camera
        for (int i = 0; i < size; i++) {
            ItemModel model = _list.get(i);

            if (model.did != null && m_curCamera != null
                    && model.did.equals(m_curCamera.dev_id1)) {
                _parent = model.parent;
                break;
            }
        }

        // collect the controllable sensors sharing that parent
        for (int i = 0; i < size; i++) {
            ItemModel model = _list.get(i);
            log("model.fullmodelno = " + model.fullmodelno);
            // The parent must be non-null; items with a null parent are never matched.
            if (_parent != null && _parent.equals(model.parent)) {
                if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno)
                        || SENSOR_MODEL_SLOT.equals(model.fullmodelno)
                        || SENSOR_MODEL_SIREN.equals(model.fullmodelno)
                        || SENSOR_MODEL_OUTDOOR.equals(model.fullmodelno)) {
                    mRecvItemList.add(model);
                    log("add one!!!!");
                }
            }
        }
    }

    /**
     * Must run after buildReceiverItems, because the adapter's getCount reads mRecvItemList, which
     * is null before then.
     */
    private void initSensorView() {
        mFrameLayout = (FrameLayout) findViewById(R.id.sensor_framelayout);
        mListView = (ListView) findViewById(R.id.sensor_listview);
        mMyAdapter = new MyAdapter(this);
        mListView.setAdapter(mMyAdapter);
    }

    private String buidDoorBellCmd(ItemModel model, boolean on) {
        // callid is the current time in milliseconds, so two commands built in the same
        // millisecond share it.
        String callid = String.valueOf(System.currentTimeMillis());
        return on == true ? String.format(DOORBELL_CMD, callid,
                model.id, "On", model.bind, model.busname, model.fullmodelno)
                : String.format(DOORBELL_CMD, callid, model.id, "Off",
                model.bind, model.busname, model.fullmodelno);
    }

    /**
     * The command string goes to WHS's handler as message 51; nothing is sent from this class
     * directly.
     */
    private void cmdDoorbell(int pos, boolean on) {
        log("cmdDoorbellOn(). pos = " + pos + ", on = " + on);
        String cmd = buidDoorBellCmd(mRecvItemList.get(pos), on);

        Message msg = WHS.getHandler().obtainMessage();
        msg.what = 51;
        msg.obj = cmd;
        msg.sendToTarget();
    }

    /**
     * Same fields and values as the doorbell command: On or Off, with the item's id, bind, bus
     * name and model.
     */
    private String buidSirenCmd(ItemModel model, boolean on) {
        String callid = String.valueOf(System.currentTimeMillis());
        return on == true ? String.format(SIREN_CMD, callid, model.id,
                "On", model.bind, model.busname, model.fullmodelno)
                : String.format(SIREN_CMD, callid, model.id, "Off", model.bind,
                model.busname, model.fullmodelno);
    }

    /**
     * Used for both siren and outdoor items; pos indexes mRecvItemList.
     */
    private void cmdSiren(int pos, boolean on) {
        log("cmdSiren(). pos = " + pos + ", on = " + on);
        String cmd = buidSirenCmd(mRecvItemList.get(pos), on);

        Message msg = WHS.getHandler().obtainMessage();
        msg.what = 51;
        msg.obj = cmd;
        msg.sendToTarget();

    }

    /**
     * open true gives value On and false gives Off.
     */
    private String buildSlotCmd(ItemModel model, boolean on) {
        String callid = String.valueOf(System.currentTimeMillis());
        return on == true ? String.format(SLOT_CMD, callid, model.id,
                "On", model.bind, model.busname, model.fullmodelno)
                : String.format(SLOT_CMD, callid, model.id, "Off", model.bind,
                model.busname, model.fullmodelno);
    }

    /**
     * Same hand-off to WHS's handler as the other sensor commands.
     */
    private void cmdSlot(int pos, boolean open) {
        log("cmdSlotOpen(). pos = " + pos + ", open = " + open);
        String cmd = buildSlotCmd(mRecvItemList.get(pos), open);

        Message msg = WHS.getHandler().obtainMessage();
        msg.what = 51;
        msg.obj = cmd;
        msg.sendToTarget();
    }

    // dimmer command with the brightness percentage as value
    private String buildDimmerCmd(ItemModel model, int progress) {
        // The value is the seek bar progress as a decimal string, e.g. 40 sends "40".
        String callid = String.valueOf(System.currentTimeMillis());
        return String.format(DIMMER_CMD, callid, model.id, progress + "",
                model.bind, model.busname, model.fullmodelno);
    }


    /**
     * pos indexes mRecvItemList, so it must be a current row position.
     */
    private void cmdDimmerDevice(int pos, int progress) {
        log("cmdDimmerDevice(). pos = " + pos + ", progress = " + progress);
        String cmd = buildDimmerCmd(mRecvItemList.get(pos), progress);

        Message msg = WHS.getHandler().obtainMessage();
        msg.what = 51;
        msg.obj = cmd;
        msg.sendToTarget();
    }

    /**
     * Static so reply 28 can call it. It builds the WiFi join dialog on Live_global_context from
     * m_wifiList. Choosing an SSID shows its security and signal; OK sends request 29 with SSID,
     * mode, encryption and password to wizard_curCamera, and reply 30 handles the answer.
     */
    public static void Manage_WiFi_network() {
        final AlertDialog dlg = new AlertDialog.Builder(Live_global_context)
                .create();
        dlg.setTitle(R.string.dialog_ManagWiFiNetworks);
        dlg.setIcon(android.R.drawable.ic_menu_more);

        LayoutInflater inflater = dlg.getLayoutInflater();
        View view = inflater.inflate(R.layout.manage_device_wifi0, null);
        dlg.setView(view);

        final Spinner spinWiFiSSID = (Spinner) view
                .findViewById(R.id.spinWiFiSSID);
        final TextView txtWiFiSignal = (TextView) view
                .findViewById(R.id.txtWiFiSignal);
        final TextView txtWiFiSecurity = (TextView) view
                .findViewById(R.id.txtWiFiSecurity);
        final EditText edtWiFiPassword = (EditText) view
                .findViewById(R.id.edtWiFiPassword);
        CheckBox chbShowHiddenPassword = (CheckBox) view
                .findViewById(R.id.chbShowHiddenPassword);
        Button btnOK = (Button) view.findViewById(R.id.btn_ok);

        String strSSIDs[] = new String[m_wifiList.size()];
        for (int i = 0; i < m_wifiList.size(); i++) {
            // Each SSID is decoded in the platform default encoding; trim strips the trailing zero
            // bytes, since they count as whitespace for String.trim.
            strSSIDs[i] = new String(m_wifiList.get(i).ssid).trim();
        }
        // An empty list leaves the dialog visible but with every input and OK disabled, so the
        // only way out is to dismiss it.
        if (m_wifiList.size() == 0) {
            spinWiFiSSID.setEnabled(false);
            btnOK.setEnabled(false);
            chbShowHiddenPassword.setEnabled(false);
            edtWiFiPassword.setEnabled(false);
        }
        ArrayAdapter<String> SSIDadapter = new ArrayAdapter<String>(
                Live_global_context, android.R.layout.simple_spinner_item,
                strSSIDs);
        SSIDadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinWiFiSSID.setAdapter(SSIDadapter);
        spinWiFiSSID
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        Ex_SWifiAp wa = m_wifiList.get(position);

                        String strSecurity = null;
                        // Encryption byte values 0 to 6 map to the labels below; any other value
                        // shows Unknown.
                        if (wa.enctype == 0) {
                            strSecurity = "Invalid";
                        } else if (wa.enctype == 1) {
                            strSecurity = "None";
                        } else if (wa.enctype == 2) {
                            strSecurity = "WEP";
                        } else if (wa.enctype == 6) {
                            strSecurity = "WPA2 AES";
                        } else if (wa.enctype == 5) {
                            strSecurity = "WPA2 TKIP";
                        } else if (wa.enctype == 4) {
                            strSecurity = "WPA AES";
                        } else if (wa.enctype == 3) {
                            strSecurity = "WPA TKIP";
                        } else {
                            strSecurity = "Unknown";
                        }
                        txtWiFiSecurity.setText(strSecurity);

                        // The signal byte is shown as a percentage, e.g. 78 shows "78 %".
                        txtWiFiSignal.setText(wa.signal + " %");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        // Adds 5 dp to the checkbox's left padding: 5 times the density, e.g. 15 px at density 3.
        DisplayMetrics dm = Live_global_context.getResources()
                .getDisplayMetrics();
        final float fScale = dm.density;
        int pL = chbShowHiddenPassword.getPaddingLeft();
        int pT = chbShowHiddenPassword.getPaddingTop();
        int pR = chbShowHiddenPassword.getPaddingRight();
        int pB = chbShowHiddenPassword.getPaddingBottom();
        chbShowHiddenPassword.setPadding(pL + (int) (5.0f * fScale), pT, pR,
                pB);

        chbShowHiddenPassword
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Unchecked hides the password, checked shows it in plain text.
                        if (!isChecked) {
                            edtWiFiPassword
                                    .setTransformationMethod(PasswordTransformationMethod
                                            .getInstance());
                        } else {
                            edtWiFiPassword
                                    .setTransformationMethod(HideReturnsTransformationMethod
                                            .getInstance());
                        }
                    }
                });

        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pwd = edtWiFiPassword.getText().toString();
                int position = spinWiFiSSID.getSelectedItemPosition();
                // OK is enabled only for a non-empty list, so the selected position indexes
                // m_wifiList.
                Ex_SWifiAp wa = m_wifiList.get(position);

                // An empty password is refused whatever security the chosen network has.
                if (pwd.length() == 0) {
                    Alert.showToast(
                            Live_global_context,
                            Live_global_context.getText(
                                    R.string.tips_all_field_can_not_empty)
                                    .toString());
                    return;
                }
                // With no wizard camera nothing is sent and the dialog just closes.
                if (wizard_curCamera != null && wa != null) {
                    wait_dialog1 = ProgressDialog.show(Live_global_context,
                            Live_global_context.getText(
                                    R.string.Wizard_image_btn_content2)
                                    .toString(),
                            Live_global_context.getText(
                                    R.string.Wizard_image_btn_content2)
                                    .toString(), true);

                    // The wait dialog is closed after 10 seconds by this thread, or earlier by
                    // reply 30.
                    Thread dismissWaitThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(10000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                wait_dialog1.dismiss();
                            }
                        }
                    });
                    dismissWaitThread.start();

                    System.out
                            .println("IOCTRL_TYPE_SETWIFI_REQ");
                    // The password goes in as default-encoding bytes next to the SSID buffer, mode
                    // and encryption taken from the chosen record.
                    byte[] data = Ex_IOCTRLSetWifiReq.toBytes(wa.ssid,
                            wa.mode, wa.enctype, pwd.getBytes());
                    wizard_curCamera
                            .sendIOCtrl_outer(
                                    29,
                                    data, data.length);
                }
                dlg.dismiss();
            }
        });
        dlg.show();
    }


    /**
     * WifiHotManager callbacks are accepted and ignored here.
     */
    @Override
    public void operationByType(WifiHotManager.OpretionsType type, String param1, String param2) {
    }

    @Override
    public void disPlayWifiScanResult(List<ScanResult> resultList) {
    }

    /**
     * Always reports false; the result and WifiInfo are not read.
     */
    @Override
    public boolean disPlayWifiConResult(boolean isConSuccess, WifiInfo WifiInfo) {
        return false;
    }
}
