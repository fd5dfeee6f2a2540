package com.fenbevel.ceres.whs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velvalia.app02shc.BuildConfig;
import com.velvalia.app02shc.R;
import com.velvalia.liveview.ViewSplash;

/**
 * Launcher: shows the splash cover with the version, then opens WHS. A push notification starts it
 * with the camera's "did", which is handed on to WHS.
 */
public class ActivitySplash extends Activity {
	private static final int SPLASH_TIME = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		ViewSplash splash = (ViewSplash) findViewById(R.id.splash);
		splash.setVersion(BuildConfig.VERSION_NAME);

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(ActivitySplash.this, WHS.class);
				String did = getIntent().getStringExtra("did");
				if (did != null && did.length() > 0)
					intent.putExtra("did", did);
				startActivity(intent);
				finish();
			}
		}, SPLASH_TIME);
	}
}
