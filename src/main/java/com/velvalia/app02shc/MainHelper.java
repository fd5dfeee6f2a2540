/*
 * Passes push registration and the stored ID type through to PushServerRegistration, and offers a
 * saved crash trace for mailing. reportBug reads "stack.trace" from app-private storage, opens a
 * mail chooser with its text, then deletes the file.
 */
package com.velvalia.app02shc;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MainHelper {
    private String TAG = MainHelper.class.getSimpleName();
    private PushServerRegistration mPushServerRegistration;

    public MainHelper(Context context) {
        mPushServerRegistration = new PushServerRegistration(context);
    }

    /**
     * 
     * @param systemList to register for GCM
     */
    public void regGCM(String serverUrl, ArrayList<String> systemList) {
        mPushServerRegistration.regGCM(serverUrl, systemList);
    }
    
    public String getUniqueIdType(){
    	return mPushServerRegistration.getUniqueIdType();
    }

    /**
     * open mail use appointed mail account, upload error log
     */
    public void reportBug(Context context) {
        File file = context.getFileStreamPath("stack.trace");
        // With no trace file nothing is shown, so a report is offered only after a trace has been
        // written.
        if (!file.exists()) {
            return;
        }

        String errorLog = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("stack.trace")))) {
            String bufferedStr;
            while ((bufferedStr = reader.readLine()) != null) {
                // Each line is re-terminated with "\n", and on an IOException the text read so far
                // is still sent.
                errorLog += bufferedStr + "\n";
            }
        } catch (IOException e) {
        }

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        String text = "Mail this to bugreport@mail.example: \n" + errorLog + "\n";
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"bugreport@mail.example"});
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Error report");
        intent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(intent, "Title:"));
        // The file is deleted right after the chooser is launched, not after the mail is sent, so
        // cancelling the chooser loses the trace.
        context.deleteFile("stack.trace");
    }

    /**
     * @return sdk version name
     */
    public String getSDKversionName() {
        return "1.0.64";
    }
}
