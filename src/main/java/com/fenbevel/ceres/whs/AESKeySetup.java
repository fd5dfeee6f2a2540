/*
 * Lets the user accept a generated AES key for the gateway named by the "did" extra, and returns
 * that key to the caller. The OK button stays disabled until AESKeySetupView posts a key through
 * the static UiHandler, which exists only between onCreate and onDestroy. OK stores the key in the
 * "aes" preferences file and returns it in the "aeskey" extra with RESULT_OK. Cancel returns
 * "error" with RESULT_CANCELED.
 */
package com.fenbevel.ceres.whs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.velvalia.app02shc.R;

// 
// AES Key设置界面
//
public class AESKeySetup extends CheckPinlockActivity {
    public static final String  AES_KEY_USER_FILE = "aes";
    public static final String  AES_KEY_SHARE = "aes_key";
    public static final String  GATEWAY_AESKEY_SUFFIX = "_key";
    // 网关是否为该AESKey加密过
    public static final String  GATEWAY_AESKEY_SAVED_SUFFIX = "_saved";

    // Gateway shares the key with all the users. 
    public static boolean GATEWAY_SHARE_AESKEY = true;

    private Button  mCancelBtn = null;
    private Button  mOkBtn = null;
    private String  mGatewayDid = null;
    private String  mKey = null;

    /**
     * Static so the drawing view can reach it without a reference to this activity; a key posted
     * after onDestroy finds null and is dropped.
     */
    public static UiHandler mUiHandler;


    private View.OnClickListener mBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            switch (v.getId()) {
            case R.id.left_btn: // Cancel
                intent.putExtra("aeskey", "error");
                AESKeySetup.this.setResult(Activity.RESULT_CANCELED, intent);
                AESKeySetup.this.finish();
                break;

            case R.id.right_btn:    // Ok
                SharedPreferences pref = AESKeySetup.this.getSharedPreferences(AES_KEY_USER_FILE, Context.MODE_PRIVATE);
                // With sharing on, every gateway reads one key under "aes_key"; otherwise each
                // gateway has its own entry named did + "_key", e.g. "abc_key" for did "abc".
                if (true == AESKeySetup.GATEWAY_SHARE_AESKEY) {
                    pref.edit().putString(AES_KEY_SHARE, mKey).commit();
                } else {
                    pref.edit().putString(mGatewayDid + GATEWAY_AESKEY_SUFFIX, mKey).commit();
                }
                // Reset to false in both branches; a null did makes the names "null_saved" and
                // "null_key", since Java concatenates null as text.
                pref.edit().putBoolean(mGatewayDid + GATEWAY_AESKEY_SAVED_SUFFIX, false).commit();

                intent.putExtra("aeskey", mKey);
                AESKeySetup.this.setResult(Activity.RESULT_OK, intent);
                AESKeySetup.this.finish();
                break;
            }
        }
    };

    public static Handler getHandler() {
        return mUiHandler;
    }


    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        AESKeySetup.this.setContentView(R.layout.activity_aeskey_setup);

        initView();

        // Created on the UI thread in onCreate, so messages run on the main looper and the button
        // changes happen on that thread.
        mUiHandler = new UiHandler();

        Intent intent = getIntent();
        mGatewayDid = intent.getStringExtra("did");

        cjlog("gateway did = " + mGatewayDid);
    }

    @Override
    protected void onDestroy() {
        mUiHandler = null;
        super.onDestroy();
    }

    private void initView() {
        mCancelBtn = (Button)findViewById(R.id.left_btn);
        mOkBtn = (Button)findViewById(R.id.right_btn);
        mCancelBtn.setOnClickListener(mBtnListener);
        mOkBtn.setOnClickListener(mBtnListener);

        mCancelBtn.setText("Cancel");
        mOkBtn.setEnabled(false);
    }

    class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 1 is the what value AESKeySetupView sets; each new key replaces mKey, so OK
                // returns the last one received.
                case 1: // AES key generated
                    handleAESKeyGenerate(msg);
                    break;
                
                default:
                    break;
            }
        }
    }

    private void handleAESKeyGenerate(Message msg) {
        cjlog("handleAESKeyGenerate()");
        mKey = (String) msg.obj;

        mOkBtn.setText("Ok");
        mOkBtn.setEnabled(true);
    }


    private void cjlog(String msg) {
        Log.v("devlog", "====>" + msg);
    }
}
