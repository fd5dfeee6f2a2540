/*
 * Collects four taps, draws the circle bitmap at each, and builds a 16-character key from their
 * coordinates mixed with SecureRandom values. The key is sent to AESKeySetup's handler. A key that
 * delTailString would shorten is discarded, and the taps start over.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvalia.app02shc.R;

import java.security.SecureRandom;
import java.util.ArrayList;

//
// AES Key设置画板, 描画AES Key
//
public class AESKeySetupView extends View implements View.OnTouchListener {
    private static final String TAG = "TouchView";

    /**
     * Tap positions in view coordinates, in tap order; never more than four.
     */
    private ArrayList<Point> mPoints = new ArrayList<Point>();
    private Paint mPaint = new Paint();
    private Bitmap circle;

    public AESKeySetupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        circle = BitmapFactory.decodeResource(res, R.drawable.circle126);
    }

    // 
    // 计算控件的宽度和高度
    //
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    //
    // 在对画布(view)进行初始化后，系统会调用此方法把（view）显示到屏幕上。
    // 如果希望强制进行异步更新（画图），我们也可以手动调用此方法。
    //
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Point p;
        int i, count = mPoints.size();
        for (i = 0; i < count; i++) {
            p = mPoints.get(i);
            // The point is the bitmap's top-left corner, so each circle is drawn to the right of
            // and below the tap.
            canvas.drawBitmap(circle, p.x, p.y, mPaint);
        }
    }

    //
    // Touch事件
    //
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 按下
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 最多4个点.
            if (mPoints.size() < 4) {
                Point p = new Point((int)event.getX(), (int)event.getY());
                mPoints.add(p);
            }
        }

        // Redraws on every touch event, including ones that add no point.
        invalidate();

        // 达到4点后, 显示Key
        if (4 == mPoints.size()) {
            // Each of the four points gives four characters, two from x and two from y, so the key
            // has 16 = AES_KEY_LENGTH characters.
            StringBuffer sb = new StringBuffer();
            String entropySource = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            SecureRandom random = new SecureRandom();
            
            // 四个点的坐标X和Y, 每个字符都加上随机数组成Key.
            for (int i = 0; i < 4; i++) {
                Point p = mPoints.get(i);

                // The index is (coordinate + random 0..61) mod 62. For example, x = 100 with
                // random 5 gives 105 % 62 = 43, the character 'H'.
                sb.append(entropySource.charAt((p.x + random.nextInt(entropySource.length())) % entropySource.length()));
                sb.append(entropySource.charAt((p.x + random.nextInt(entropySource.length())) % entropySource.length()));

                sb.append(entropySource.charAt((p.y + random.nextInt(entropySource.length())) % entropySource.length()));
                sb.append(entropySource.charAt((p.y + random.nextInt(entropySource.length())) % entropySource.length()));
            }

            String aesKey = sb.toString().trim();
            // For example, a key ending in "1" would come back from delTailString with 15
            // characters and is rejected.
            if (AESUtils.AES_KEY_LENGTH != AESUtils.delTailString(aesKey).length()) {
                // Try next key: one that ends like AESUtils' padding would lose that end when decrypted.
                mPoints.clear();
            } else {
                // 画面更新（UI）
                Handler handler = AESKeySetup.getHandler();
                // The points are kept in this branch, so each later call to this method still
                // finds four of them and builds and sends another key.
                if (null != handler) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1; // AES key generated
                    msg.obj = aesKey;
                    msg.sendToTarget();
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
