/*
 * Checks by pixels that EditTextTest, laid out at 300 by 60, draws its gray prompt near the left
 * edge and within the upper part of the height.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTextTestTest {
	@Test
	public void drawsInputPromptInGrayLeftOfCentre() {
		EditTextTest edit = new EditTextTest(RuntimeEnvironment.getApplication());
		// Measured and laid out by hand because no window hosts the view; native graphics mode
		// makes draw fill real pixels.
		edit.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		edit.layout(0, 0, 300, 60);
		Bitmap bitmap = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
		edit.draw(new Canvas(bitmap));
		// "input prompt:" in 20 px gray text from x=10 with its baseline at height/2+5
		int gray = 0, minX = 300, maxY = 0;
		// Counts pixels that are exactly gray and keeps their leftmost column and lowest row.
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 60; y++)
				if (bitmap.getPixel(x, y) == Color.GRAY) {
					gray++;
					minX = Math.min(minX, x);
					maxY = Math.max(maxY, y);
				}
		assertTrue(gray > 100);
		// The first gray column may lie a few pixels right of x = 10, from the glyphs' own left
		// spacing.
		assertTrue(minX >= 10 && minX < 14);
		// The baseline is at 60 / 2 + 5 = 35, so 40 leaves room for the descenders of the p
		// letters.
		assertTrue(maxY <= 40);
	}
}
