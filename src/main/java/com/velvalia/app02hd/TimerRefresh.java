/*
 * Repeats a callback on a Handler. startTimer posts this Runnable at once, and each run calls
 * IUpdate.onTimerUpdate, then reposts itself after m_iTimeSpan ms while bStarted is set. stopTimer
 * removes pending posts and clears the flag.
 */
package com.velvalia.app02hd;

import android.os.Handler;
import android.util.Log;

import java.util.Calendar;

public class TimerRefresh implements Runnable {
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so that
     * thread must have one, and callbacks run on it.
     */
    HandlerRefresh handler = new HandlerRefresh();
    IUpdate updateMethod;

    public static final int TIMESPAN1 = 1000;
    public static final int TIMESPAN2 = 2000;

    int m_iTimeSpan = TIMESPAN1;
    boolean bStarted = false;

    class HandlerRefresh extends Handler {
    }

    public TimerRefresh(IUpdate updateMeth) {
        updateMethod = updateMeth;
    }

    /**
     * Runs the callback and then reposts itself while started. This repeating post is what keeps
     * the timer going, and stopTimer cancels it, also from within the callback.
     */
    public void run() {
        updateMethod.onTimerUpdate();
        if (bStarted)
            handler.postDelayed(this, m_iTimeSpan);
    }

    public void startTimer(int iTimeSpan) {
        if (bStarted)
            return;
        bStarted = true;

        // A negative span falls back to 1000 ms, while zero is kept and reposts with no delay.
        if (iTimeSpan < 0)
            m_iTimeSpan = TIMESPAN1;
        else
            m_iTimeSpan = iTimeSpan;

        handler.post(this);
    }

    public void stopTimer() {
        handler.removeCallbacks(this);
        bStarted = false;
    }

    interface IUpdate {
        void onTimerUpdate();
    }

    public void printDateInfo() {
        Calendar time = Calendar.getInstance();
        String strDate;

        strDate = time.get(time.YEAR) + "-" + (time.get(time.MONTH) + 1) + "-" + time.get(time.DATE) + " "
                + time.get(time.HOUR_OF_DAY) + ":" + time.get(time.MINUTE) + ":" + time.get(time.SECOND) + "."
                + time.get(time.MILLISECOND);

        Log.i("ju", strDate);
    }
}
