/*
 * Shows live video and audio from one P2P camera, picked by the "did" extra, with a list of sensor
 * items from the camera's group that can be switched from the screen. onCreate finds the device in
 * WHS.ms_devs, creates the message handler, fills mRecvItemList, builds the layout in code, stops
 * the streams of the other connected devices and then starts this camera's stream and audio.
 * Camera callbacks arrive through updateAVInfo, updateAVInfo2 and onRecvIOCtrlData, which post
 * messages to the static mCamViewHandler so that state changes and the recording icon are handled
 * on the thread that created it. Taps on a row or on a control panel format a JSON command string
 * for the item at that position and post it to WHS.getHandler().
 */
package com.fenbevel.ceres.whs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02shc.R;
import com.velvalia.liveview.TouchedView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements both camera listener interfaces so onCreate can register the activity itself with
 * mCurrentCam, and quit and onDestroy can unregister it.
 */
public class IPCamControlActivity extends CheckPinlockActivity implements IAVListener,
        IRecvIOCtrlListener {

    /**
     * Tag used by log() for every message this activity writes.
     */
    public static String TAG = "IPCamControlActivity";

    ListView mListView = null;
    FrameLayout mFL = null;
    MyAdapter mMyAdapter = null;
    ArrayList<ItemModel> mRecvItemList = null;
    /**
     * The one control panel currently laid over the list inside mFL; showControl removes it before
     * creating the next, and each panel's Exit button removes it.
     */
    View mControlView = null;

    int nLiveViewType = 1;
    private TouchedView m_viewLive = null;
    private List<Map<String, Object>> mData;

    /**
     * Set in onCreate from WHS.ms_devs by matching did; quit and onDestroy set it back to null,
     * and onStop, onResume, onDestroy and quit all check for null before using it.
     */
    P2PDev mCurrentCam = null;

    /**
     * Start as 640x480 only to give the aspect ratio; initView overwrites both with the on-screen
     * pixel size of the video view.
     */
    private int mAVFrameWidth = 640;
    private int mAVFrameHeight = 480;
    private float mScreenWidth;
    private float mScreenHeight;
    Button mBtnExit;
    ImageView mRecordIcon;
    /**
     * Ids given to views built in code so RelativeLayout rules such as ABOVE, RIGHT_OF and BELOW
     * can refer to them; they must differ from each other.
     */
    private int RECORDING_ICON_ID = 8999;
    private int EXIT_BUTTON_ID = 9000;
    private int MONITOR_VIEW_ID = 9001;
    private int LISTVIEW_FRAMELAYOUT_ID = 9002;
    private int LISTVIEW_ID = 9003;

    /**
     * One listener shared by all list rows; it learns the row from the Integer tag that getView
     * sets on the name view.
     */
    private ControlBtnListener mBtnListener = new ControlBtnListener();

    /**
     * what codes for mCamViewHandler; each case in its switch calls one handle method.
     */
    public static final int MONITOR_P2P_CAMERA_STATE_CHAGNE = 200;
    public static final int MONITOR_P2P_CAMERA_AVINFO_DATA = 201;
    public static final int MONITOR_P2P_CAMERA_AVINFO2_DATA = 202;
    public static final int MONITOR_P2P_CAMERA_IOCTRL_DATA = 203;
    public static final int MONITOR_P2P_CAMERA_NEW_SECURITY_CODE = 204;

    /**
     * Static, so each new instance replaces the handler returned by getCamViewHandler and used by
     * the callbacks of every instance.
     */
    private static Handler mCamViewHandler;


    //-----------------------------------------------------------------------------------
    public static final String SENSOR_MODEL_DOORBELL = "JSW-DoorBell-B099"; //门铃
    /**
     * Compared with ItemModel.fullmodelno to pick the icon, the control panel and the command for
     * an item.
     */
    public static final String SENSOR_MODEL_SLOT     = "JSW-Slot-B084";    //插座
    public static final String SENSOR_MODEL_SIREN    = "JSW-Siren-B001";   //警笛
    public static final String SENSOR_MODEL_DIMMER   = "JSW-DIMMER-B091";  //调光开关

    /**
     * Returns null until an instance has run initCamViewHandler.
     */
    public static Handler getCamViewHandler() {
        return mCamViewHandler;
    }

    /**
     * The order matters: the handler must exist before the listeners are registered, because
     * callbacks post to it, and mRecvItemList must be filled before initView creates the adapter
     * that reads it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        Bundle extras = this.getIntent().getExtras();
        String did = extras.getString("did");
        String passwd = extras.getString("passwd");
        log("did = " + did);
        // With mCurrentCam still null, quit only detaches nothing and calls finish.
        if(did == null) {
            quit();
            return;
        }

        //find the device from ms_devs. return directly if not found.
        int nCount = WHS.ms_devs.size();
        // Linear search; the first device whose first id equals did is used.
        for(int i = 0; i < nCount; i++) {
            P2PDev dev = WHS.ms_devs.get(i);
            if(did.equals(dev.getDev_id1())) {
                mCurrentCam = dev;
                break;
            }
        }
        log("mCurrentCam = " + mCurrentCam);
        if(mCurrentCam == null) {
            quit();
            return;
        }

        //初始化message handler
       initCamViewHandler();

        //根据当前设备列表，生成接收列表
        buildReceiverItems();
        //live view
        initView();

        // Needs m_viewLive, which exists only after initView.
        m_viewLive.attachCamera(mCurrentCam, 0);
        mCurrentCam.setPlaybackPause(false);
        mCurrentCam.setPlaybackEnd(false);
        mCurrentCam.setSound(true);
        mCurrentCam.m_bEnterLiveView = true;

        //停止所有已连接设备的视频流
        for (P2PDev dev : WHS.ms_devs) {
            if (dev.isConnected()) {
                dev.stopAV();
            }
        }

        mCurrentCam.regRecvIOCtrlListener(this);
        mCurrentCam.regAVListener(this);
        // Registration happens before startAV so no early callback is lost.
        mCurrentCam.startAV(P2PDev.AV_TYPE_REALAV, 0, 0, false, 0);
        mCurrentCam.audioStart();

    }//onCreate()

    /**
     * Marks the app as running in the background only when no process of this package is in the
     * foreground, and stops audio until onResume starts it again.
     */
    protected void onStop() {
        super.onStop();
        log("IPCamControlActivity - onStop");

        if(!this.isAppOnForeground())
            WHS.mAppRunInBackground = true;
        if(mCurrentCam != null)
            mCurrentCam.audioStop();
    }

    /**
     * Resumes the audio that onStop stopped; also runs right after onCreate, which already called
     * audioStart.
     */
    protected void onResume() {
        super.onResume();
        if(mCurrentCam != null)
            mCurrentCam.audioStart();
    }

    /**
     * Same teardown as quit without detaching the view or calling finish; after quit has run
     * mCurrentCam is null and this part is skipped.
     */
    protected void onDestroy() {
        log("Ip camera destroy");
        if(mCurrentCam != null){
            mCurrentCam.unregRecvIOCtrlListener(this);
            mCurrentCam.unregAVListener(this);
            mCurrentCam.stopAV();
            mCurrentCam.audioStop();
            mCurrentCam.m_bEnterLiveView = false;
            mCurrentCam = null;
        }
        super.onDestroy();
    }

    /**
     * Called for a missing did or device, for the Back button and for states that end the live
     * view. The view is detached first; when there is no camera it only finishes.
     */
    private void quit(){
        log("quit()");
        if(m_viewLive != null)
            m_viewLive.deattachCamera();
        if(mCurrentCam == null){
            finish();
            return;
        }

        log("IPCamControlActivity::quit() going...");
        mCurrentCam.unregRecvIOCtrlListener(this);
        mCurrentCam.unregAVListener(this);
        mCurrentCam.stopAV();
        mCurrentCam.audioStop();
        mCurrentCam.m_bEnterLiveView = false;
        mCurrentCam = null;
        finish();
    }
    /**
     * Both branches are empty; the layout built by initView from the orientation at creation time
     * is not rebuilt here.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log("onConfigurationChanged");
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){//ORIENTATION_LANDSCAPE = 2
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){//ORIENTATION = 1
        }
    }

    /**
     * Scans the running processes for one named after this package with IMPORTANCE_FOREGROUND. A
     * null process list counts as not in the foreground.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }

    /**
     * Builds the layout in code. The Back button sits at the bottom. In landscape the video takes
     * the left half of the width and the list sits to its right. In portrait the video takes at
     * most the top half of the height and the list sits below it.
     */
    private void initView(){
        // Must run first, as both orientation branches size the video from mScreenWidth and
        // mScreenHeight.
        getScreenSize();
        RelativeLayout contentLayout = new RelativeLayout(this);
        contentLayout.setBackgroundColor(0xFFFFFFF0);

        //control region
        mBtnExit = new Button(this);
        mBtnExit.setId(EXIT_BUTTON_ID);
        mBtnExit.setText("Back");
        mBtnExit.setTextSize(20);
        mBtnExit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quit();
                    }
                }
        );

        // Full-width button pinned to the bottom; the list frame is laid out ABOVE it so the two
        // never overlap.
        RelativeLayout.LayoutParams exitBtnParm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        exitBtnParm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        contentLayout.addView(mBtnExit, exitBtnParm);

        m_viewLive = new TouchedView(this, null);
        m_viewLive.setId(MONITOR_VIEW_ID);
        mFL = new FrameLayout(this);
        mFL.setId(LISTVIEW_FRAMELAYOUT_ID);
        mListView = new ListView(this);
        mListView.setId(LISTVIEW_ID);
        // Only landscape and portrait are handled; for any other orientation the video view and
        // list frame are created but never added to the layout.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){//ORIENTATION_LANDSCAPE = 2
            log("landscate");
            float w = mScreenWidth/2;
            // Height is computed before width is overwritten because it uses the old width. On a
            // 1920x1080 landscape screen, w = 960, height = 480/640*960 = 720 and width = 960.
            mAVFrameHeight = (int)((float)mAVFrameHeight/mAVFrameWidth*w);
            mAVFrameWidth = (int)w;
            log("landscate. mAVFrameWidth= " + mAVFrameWidth + ", mAVFrameHeight = " + mAVFrameHeight);
            RelativeLayout.LayoutParams monitorViewParam = new RelativeLayout.LayoutParams(mAVFrameWidth, mAVFrameHeight);
            monitorViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            monitorViewParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            contentLayout.addView(m_viewLive, monitorViewParam);
            // Added after the video view, so the 80x80 icon is drawn above it at the parent's top
            // left.
            addRecordingIcon(contentLayout);

            RelativeLayout.LayoutParams lstParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lstParams.addRule(RelativeLayout.ABOVE, EXIT_BUTTON_ID);
            lstParams.addRule(RelativeLayout.RIGHT_OF, MONITOR_VIEW_ID);

            FrameLayout.LayoutParams lvm = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            mFL.addView(mListView, lvm);

            // The list is wrapped in mFL so showControl can lay control panels over it in the same
            // frame.
            contentLayout.addView(mFL, lstParams);

        }else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){//ORIENTATION = 1
            log("port");
            float h = Math.min(mScreenHeight/2, mScreenWidth*mAVFrameHeight/mAVFrameWidth);

            // Same ratio rule as landscape, within the screen's width. On a 1080x1920 screen, half
            // the height (960) would make the width 1280, so h = 1080*480/640 = 810 and the width
            // is 1080.
            mAVFrameWidth = (int)((float)mAVFrameWidth/mAVFrameHeight*h);
            // Width is computed first because it uses the old height; reversing the two lines
            // would use the already changed value.
            mAVFrameHeight = (int)h;
            RelativeLayout.LayoutParams monitorViewParam = new RelativeLayout.LayoutParams(mAVFrameWidth, mAVFrameHeight);
            monitorViewParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            monitorViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            contentLayout.addView(m_viewLive, monitorViewParam);

            addRecordingIcon(contentLayout);

            RelativeLayout.LayoutParams lstParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lstParams.addRule(RelativeLayout.ABOVE, EXIT_BUTTON_ID);
            lstParams.addRule(RelativeLayout.BELOW, MONITOR_VIEW_ID);

            FrameLayout.LayoutParams lvm = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            mFL.addView(mListView, lvm);

            contentLayout.addView(mFL, lstParams);

        }

        // Created after mRecvItemList is filled, since getCount reads its size.
        mMyAdapter = new MyAdapter(this);
        mListView.setAdapter(mMyAdapter);

        setContentView(contentLayout);

    }

    /**
     * The icon starts invisible; handleCamAVInfo2InCamView shows or hides it when the camera
     * reports its recording state.
     */
    private void addRecordingIcon(RelativeLayout contentLayout){
        mRecordIcon = new ImageView(this);
        mRecordIcon.setVisibility(View.INVISIBLE);
        mRecordIcon.setClickable(false);
        mRecordIcon.setImageResource(R.drawable.remote_recording);
        mRecordIcon.setId(RECORDING_ICON_ID);
        RelativeLayout.LayoutParams recordIconParm = new RelativeLayout.LayoutParams(80, 80);
        recordIconParm.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        recordIconParm.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        contentLayout.addView(mRecordIcon, recordIconParm);
    }

    /**
     * Values are in pixels for the current orientation, so width and height swap between landscape
     * and portrait.
     */
    private void getScreenSize() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    /**
     * Two passes over WHS.mItemsList: the first finds the camera's own item by did and takes its
     * parent group, the second keeps items in that group whose model is the doorbell, slot or
     * siren. The list object is reused and cleared, not replaced. Example: if the camera's item
     * has parent G1 and G1 holds a doorbell, a dimmer and a siren, the list becomes the doorbell
     * and the siren in that order.
     */
    private void buildReceiverItems() {
        log("buildReceiverItems");
        if (mRecvItemList == null)
            mRecvItemList = new ArrayList<ItemModel>();
        else
            mRecvItemList.clear();

        ArrayList<ItemModel> lst = WHS.mItemsList;
        int n = lst.size();
        String targetParentGroup = null;
        for (int i = 0; i < n; i++) {
            ItemModel model = lst.get(i);
            // The first item with the camera's did decides the group.
            if (model.did != null && model.did.equals(mCurrentCam.getDev_id1())) {
                targetParentGroup = model.parent;
                break;

            }
        }
        for (int i = 0; i < n; i++) {
            ItemModel model = lst.get(i);
            log("model.fullmodelno = " + model.fullmodelno);
            // Without the camera's item in the tree there is no group, and the list stays empty.
            if (targetParentGroup == null || !targetParentGroup.equals(model.parent))
                continue;
            if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno) || SENSOR_MODEL_SLOT.equals(model.fullmodelno)
                    || SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
                mRecvItemList.add(model);
                log("add one!!!!");
            }
        }

    }



    /**
     * Opens the control panel for the row whose position was stored as the tag of the tapped view.
     */
    class ControlBtnListener implements View.OnClickListener {
        public void onClick(View v) {

            Integer position = (Integer) v.getTag();
            Log.e("IPCam", "pos = " + position);
            showControl(position);
        }
    }

    /**
     * The old panel is removed first, so mFL holds at most one panel. A position outside
     * mRecvItemList only removes the old panel.
     */
    private void showControl(int pos){
        ItemModel model = null;
        if (pos < mRecvItemList.size())
            model = mRecvItemList.get(pos);
        if (mControlView != null)
            mFL.removeView(mControlView);

        if (model != null){
            log(model.toString());
            if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno)) {
                mControlView = this.getDoorbellControlView(pos);
            } else if (SENSOR_MODEL_SLOT.equals(model.fullmodelno)) {
                mControlView = this.getSlotControlView(pos);

            } else if (SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
                mControlView = this.getSirenControlView(pos);
            } else if (SENSOR_MODEL_DIMMER.equals(model.fullmodelno)) {
                mControlView = this.getDimmerControlView(pos);
            }

            // Full width, wrapped height, centered in mFL over the list.
            if (mControlView != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                mControlView.setLayoutParams(lp);
                mFL.addView(mControlView);
            }
        }
    }

    /**
     * Inflated without a parent, so showControl sets its layout params. On and Off send
     * cmdDoorbell for the captured pos; Exit removes whatever mControlView is at that moment.
     */
    private View getDoorbellControlView(final int pos) {
        LayoutInflater inflater = getLayoutInflater();
        View doorbeelControlView = inflater.inflate(R.layout.control_doorbell_layout, null);
        Button btnOn = (Button) doorbeelControlView.findViewById(R.id.on);
        Button btnOff = (Button) doorbeelControlView.findViewById(R.id.off);
        Button btnExit = (Button) doorbeelControlView.findViewById(R.id.exit);
        btnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", On Button clicked!");
                cmdDoorbell(pos, true);
            }
        });
        btnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Off Button clicked!");
                cmdDoorbell(pos, false);
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Exit Button clicked!");
                mFL.removeView(mControlView);
            }
        });
        return doorbeelControlView;
    }

    /**
     * Same pattern as the doorbell panel, using the siren layout and cmdSiren.
     */
    private View getSirenControlView(final int pos) {
        LayoutInflater inflater = getLayoutInflater();
        View sirenControlView = inflater.inflate(R.layout.control_siren_layout, null);
        Button btnOn = (Button) sirenControlView.findViewById(R.id.on);
        Button btnOff = (Button) sirenControlView.findViewById(R.id.off);
        Button btnExit = (Button) sirenControlView.findViewById(R.id.exit);
        btnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", On Button clicked!");
                cmdSiren(pos, true);
            }
        });
        btnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Off Button clicked!");
                cmdSiren(pos, false);
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Exit Button clicked!");
                mFL.removeView(mControlView);
            }
        });
        return sirenControlView;
    }

    /**
     * Open and Close send cmdSlot with true and false, which buildSlotCmd turns into "On" and
     * "Off".
     */
    private View getSlotControlView(final int pos) {
        LayoutInflater inflater = getLayoutInflater();
        View slotControlView = inflater.inflate(R.layout.control_slot_layout, null);
        Button btnOpen = (Button) slotControlView.findViewById(R.id.open);
        Button btnClose = (Button) slotControlView.findViewById(R.id.close);
        Button btnExit = (Button) slotControlView.findViewById(R.id.exit);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", open Button clicked!");
                cmdSlot(pos, true);
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Close Button clicked!");
                cmdSlot(pos, false);
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Exit Button clicked!");
                mFL.removeView(mControlView);
            }
        });
        return slotControlView;
    }

    /**
     * The command is sent only when the user lets go of the seek bar, not on each progress change,
     * so a drag sends one command; the label is updated at the same moment.
     */
    private View getDimmerControlView(final int pos) {
        LayoutInflater inflater = getLayoutInflater();
        View dimmerControlView = inflater.inflate(R.layout.control_dimmer_layout, null);
        Button btnExit = (Button) dimmerControlView.findViewById(R.id.exit);
        final TextView tv = (TextView) dimmerControlView.findViewById(R.id.seekbar_progress);
        final SeekBar seekbar = (SeekBar) dimmerControlView.findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tv.setText(seekbar.getProgress() + "%");
                cmdDimmerDevice(pos, seekbar.getProgress());
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("pos = " + pos + ", Exit Button clicked!");
                mFL.removeView(mControlView);
            }
        });
        return dimmerControlView;
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        int pos;
        ImageView item_icon;
        TextView  item_name;
        Button    item_ctrl1;
        Button    item_ctrl2;
    }

    /**
     * Returns -1 for any other model, including the dimmer, which has no icon here.
     */
    private int getIconResId(String fullmodelno) {
        int resid = -1;
        if (SENSOR_MODEL_DOORBELL.equals(fullmodelno))
            resid = R.drawable.doorbell;
        else if (SENSOR_MODEL_SLOT.equals(fullmodelno)) {
            resid = R.drawable.slot;
        } else if (SENSOR_MODEL_SIREN.equals(fullmodelno)) {
            resid = R.drawable.siren;
        }
        return resid;
    }

    /**
     * Reads mRecvItemList directly, so the list must stay non-null; the item id is just the
     * position.
     */
    class MyAdapter extends BaseAdapter {
        LayoutInflater inflater;
        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
        public int getCount() {
            return mRecvItemList.size();
        }

        public Object getItem(int position) {
            return mRecvItemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so every listener is set again on each bind to capture the current
         * position and model. ctrl1 sends on or open and ctrl2 sends off or close; for a dimmer
         * neither button sends anything.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.recv_item_control_item, null);
                holder = new ViewHolder();
                holder.item_icon = (ImageView)convertView.findViewById(R.id.recv_item_icon);
                holder.item_name = (TextView)convertView.findViewById(R.id.recv_item_name);
                holder.item_ctrl1 = (Button)convertView.findViewById(R.id.recv_item_control1);
                holder.item_ctrl2 = (Button)convertView.findViewById(R.id.recv_item_control2);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            final ItemModel model = mRecvItemList.get(position);
            holder.item_icon.setImageResource(getIconResId(model.fullmodelno));
            holder.item_name.setText(mRecvItemList.get(position).name);
            // tapping the name opens the item's control panel
            holder.item_name.setTag(position);
            holder.item_name.setOnClickListener(mBtnListener);
            holder.item_ctrl1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno)) {
                        cmdDoorbell(position, true);
                    } else if (SENSOR_MODEL_SLOT.equals(model.fullmodelno)) {
                        cmdSlot(position, true);
                    } else if (SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
                        cmdSiren(position, true);
                    }else if (SENSOR_MODEL_DIMMER.equals(model.fullmodelno)) {
                        //应该没有on，off button
                    }
                }
            });

            holder.item_ctrl2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SENSOR_MODEL_DOORBELL.equals(model.fullmodelno)) {
                        cmdDoorbell(position, false);
                    } else if (SENSOR_MODEL_SLOT.equals(model.fullmodelno)) {
                        cmdSlot(position, false);
                    } else if (SENSOR_MODEL_SIREN.equals(model.fullmodelno)) {
                        cmdSiren(position, false);
                    }else if (SENSOR_MODEL_DIMMER.equals(model.fullmodelno)) {
                        //seekbar
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Consumes the hardware back key, so the screen is left only through the Back button or
     * through quit on a fatal state; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //-------------------------build command -------------------------//
    public String DOORBELL_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\"},\"option\":{}}";
    /**
     * All four templates take five %s values in order: callid, id, value, bind, busname. They
     * differ only in action, OnOff for the switches and Percent for the dimmer.
     */
    public String SIREN_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\"},\"option\":{}}";
    public String SLOT_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"OnOff\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\"},\"option\":{}}";
    public String DIMMER_CMD = "{\"callid\":\"%s\",\"method\":\"controlItem\",\"param\":{\"id\":\"%s\",\"action\":\"Percent\",\"value\":\"%s\",\"bind\":\"%s\",\"busname\":\"%s\"},\"option\":{}}";

    /**
     * callid is the current time in milliseconds, so two commands built in the same millisecond
     * share it. on = true puts "On" in the value field, false puts "Off".
     */
    private String buidDoorBellCmd(ItemModel model, boolean on) {
        String callid = String.valueOf(System.currentTimeMillis());
        String id = model.id;
        String bind = model.bind;
        String busname = model.busname;
        String cmd = null;
        if (true == on)
            cmd = String.format(DOORBELL_CMD, callid, id, "On", bind, busname);
        else
            cmd = String.format(DOORBELL_CMD, callid, id, "Off", bind, busname);
        return cmd;
    }

    /**
     * pos must be a valid index into mRecvItemList, as ArrayList.get throws otherwise. The JSON
     * string goes as msg.obj to the handler from WHS.getHandler(), with the same what code as the
     * other command methods.
     */
    private void cmdDoorbell(int pos, boolean on) {
        log("cmdDoorbellOn(). pos = " + pos + ", on = " + on);
        Message msg = WHS.getHandler().obtainMessage();
        // send the command to operate the sensor
        msg.what = 51;
        msg.obj = this.buidDoorBellCmd(mRecvItemList.get(pos), on);
        msg.sendToTarget();
    }

    /**
     * Same field layout as the doorbell command, filled from SIREN_CMD.
     */
    private String buidSirenCmd(ItemModel model, boolean on) {
        String callid = String.valueOf(System.currentTimeMillis());
        String id = model.id;
        String bind = model.bind;
        String busname = model.busname;
        String cmd = null;
        if (true == on)
            cmd = String.format(SIREN_CMD, callid, id, "On", bind, busname);
        else
            cmd = String.format(SIREN_CMD, callid, id, "Off", bind, busname);
        return cmd;
    }

    /**
     * Posts the siren command the same way cmdDoorbell does.
     */
    private void cmdSiren(int pos, boolean on) {
        log("cmdSiren(). pos = " + pos + ", on = " + on);
        Message msg = WHS.getHandler().obtainMessage();
        msg.what = 51;
        msg.obj = this.buidSirenCmd(mRecvItemList.get(pos), on);
        msg.sendToTarget();
    }

    /**
     * open = true maps to "On" and false to "Off" in the value field.
     */
    private String buildSlotCmd(ItemModel model, boolean open) {
        String callid = String.valueOf(System.currentTimeMillis());
        String id = model.id;
        String bind = model.bind;
        String busname = model.busname;
        String cmd = null;
        if (true == open)
            cmd = String.format(SLOT_CMD, callid, id, "On", bind, busname);
        else
            cmd = String.format(SLOT_CMD, callid, id, "Off", bind, busname);
        return cmd;
    }

    /**
     * Posts the slot command the same way cmdDoorbell does.
     */
    private void cmdSlot(int pos, boolean open) {
        log("cmdSlotOpen(). pos = " + pos + ", open = " + open);
        Message msg = WHS.getHandler().obtainMessage();
        msg.what = 51;
        msg.obj = this.buildSlotCmd(mRecvItemList.get(pos), open);
        msg.sendToTarget();
    }


    /**
     * The percent goes in as a decimal string, so progress 40 gives value "40" with action
     * Percent.
     */
    private String buildDimmerCmd(ItemModel model, int percent) {
        String callid = String.valueOf(System.currentTimeMillis());
        String id = model.id;
        String bind = model.bind;
        String busname = model.busname;
        return String.format(DIMMER_CMD, callid, id, "" + percent, bind, busname);
    }

    /**
     * Called with the seek bar's progress when the touch ends in the dimmer panel.
     */
    private void cmdDimmerDevice(int pos, int percent) {
        log("cmdDimmerDevice(). pos = " + pos + ", progress = " + percent);
        Message msg = WHS.getHandler().obtainMessage();
        msg.what = 51;
        msg.obj = this.buildDimmerCmd(mRecvItemList.get(pos), percent);
        msg.sendToTarget();
    }


    //-------------------------Handle Camera Message-------------------------
    private void initCamViewHandler(){
        // Created without a Looper argument during onCreate, so it is bound to that thread's
        // Looper and the handle methods can update views and show toasts. Any other what code is
        // ignored.
        mCamViewHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MONITOR_P2P_CAMERA_STATE_CHAGNE:
                        handleCamStateChangeInCamView(msg);
                        break;
                    case MONITOR_P2P_CAMERA_AVINFO_DATA:
                        handleCamAVInfoInCamView(msg);
                        break;
                    case MONITOR_P2P_CAMERA_AVINFO2_DATA:
                        handleCamAVInfo2InCamView(msg);
                        break;
                    case MONITOR_P2P_CAMERA_IOCTRL_DATA:
                        handleCamIOCtrlDataInCamView(msg);
                        break;
                    case MONITOR_P2P_CAMERA_NEW_SECURITY_CODE:
                        handleCamNewSecurityCode(msg);
                        break;

                }
            }
        };

    }

    /**
     * Only the listed connection states show the state text and end the live view; any other code
     * is ignored and errCode is not used.
     */
    private void handleCamStateChangeInCamView(Message msg) {
        String str = (String) msg.obj;
        int codeInfo = msg.arg1;
        int errCode = msg.arg2;
        log("handleCamStateChangeInCamView(). state = " + str);
        // these device states end the live view
        switch(codeInfo){
            case P2PDev.CONN_INFO_NO_NETWORK:
            case P2PDev.CONN_INFO_CONNECT_WRONG_DID:
            case P2PDev.CONN_INFO_CONNECT_WRONG_PWD:
            case P2PDev.CONN_INFO_CONNECT_FAIL:
            case P2PDev.CONN_INFO_SESSION_CLOSED:
                toast(str);
                quit();
                break;
        }
    }

    /**
     * Logs only; updateAVInfo never posts this code.
     */
    private void handleCamAVInfoInCamView(Message msg) {
        log("handleCamAVInfoInCamView()");
    }

    /**
     * The device is looked up only to check that the did is known; the icon is visible only when
     * the code matches and arg2 is 1, and hidden for any other state.
     */
    private void handleCamAVInfo2InCamView(Message msg) {
        log("handleCamAVInfo2InCamView()");
        String did = (String) msg.obj;
        int codeInfo = msg.arg1;
        int remoteRecording = msg.arg2;
        P2PDev dev = WHS.getP2PDevFromDid(did);
        if (dev == null) {
            log("Something wrong: can NOT find camera:" + did);
            return;
        }
        // code 5114 carries the recording state; the icon is shown only for state 1
        if (codeInfo == P2PDev.STATUS_INFO_REMOTE_RECORDING) {
            if (1 == remoteRecording) {
                mRecordIcon.setVisibility(View.VISIBLE);
            } else {
                mRecordIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Logs the code only; the byte array put in the bundle by onRecvIOCtrlData is not read.
     */
    private void handleCamIOCtrlDataInCamView(Message msg) {
        log("handleCamIOCtrlDataInCamView()");
        int codeInfo = msg.arg1;
        log("codeInfo = " + codeInfo);
    }

    /**
     * Logs only; nothing in this class posts this code.
     */
    private void handleCamNewSecurityCode(Message msg) {
        log("handleCamNewSecurityCode()");

    }

    /**
     * Posts a state message only when the device returns a text for the code and error; a null
     * text posts nothing. obj must be a P2PDev, as it is cast without a check.
     */
    public void updateAVInfo(int code, Object obj, int errCode, int arg) {
        log("CameraView - updateAVInfo(). codeInfo = " + code + ", errCode = " + errCode);
        final P2PDev dev = (P2PDev) obj;
        String devStateStr = dev.getP2PDevStateStr(code, errCode);
        if(devStateStr != null){
            Message msg = mCamViewHandler.obtainMessage();
            msg.what = MONITOR_P2P_CAMERA_STATE_CHAGNE;
            msg.obj = devStateStr;
            msg.arg1 = code;
            msg.arg2 = errCode;
            msg.sendToTarget();
        }
    }

    /**
     * Only this code is forwarded. recording travels as arg2 and is read as the recording state by
     * handleCamAVInfo2InCamView.
     */
    public void updateAVInfo2(int code, Object obj, int arg, int recording) {
        log("CameraView - updateAVInfo2(). codeInfo = " + code + ", errCode = " + arg);
        if(code == P2PDev.STATUS_INFO_REMOTE_RECORDING) {
            // The did is sent rather than the device, and the handler looks the device up again
            // through WHS.
            P2PDev dev = (P2PDev) obj;
            Message msg = mCamViewHandler.obtainMessage();
            msg.what = MONITOR_P2P_CAMERA_AVINFO2_DATA;
            msg.obj = dev.getDev_id1();
            msg.arg1 = code;
            msg.arg2 = recording;
            msg.sendToTarget();
        }
    }

    /**
     * Does nothing with the frame.
     */
    public void updateVFrame(Bitmap bmp, Object obj) {
    }

    /**
     * Always posts, passing the code in arg1 and obj as is; the payload goes in a Bundle under
     * "data" only when it is not null.
     */
    public void onRecvIOCtrlData(int code, Object obj, byte[] data) {
        log("CameraView - onRecvIOCtrlData(). codeInfo = " + code);
        Message msg = mCamViewHandler.obtainMessage();
        msg.what = MONITOR_P2P_CAMERA_IOCTRL_DATA;
        msg.arg1 = code;
        msg.obj  = obj;
        if (data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            msg.setData(b);
        }
        msg.sendToTarget();
    }

    /**
     * Short toast; called from the handler, on the handler's thread.
     */
    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Writes at info level under TAG.
     */
    protected void log(String s) {
        Log.i(TAG, s);
    }
}
