/*
 * Edit text that paints a gray "input prompt:" label in 20 px text at x = 10, near mid-height. It
 * draws the label before EditText draws, so the field's own text is painted over it.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextTest extends EditText{
	
	public EditTextTest(Context context){
		super(context);
	}
	
	public EditTextTest(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	public EditTextTest(Context context,AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Paint paint = new Paint();

		paint.setTextSize(20);

		paint.setColor(Color.GRAY);

		canvas.drawText("input prompt:", 10, this.getHeight() / 2 + 5, paint);

		super.onDraw(canvas);
	}
}
