/*
 * Home screen that loads a WebView page and gives it a JavaScript bridge named "WebView" for
 * opening other screens and for turning a compass on or off. While the compass is on,
 * magnetic-field readings become a heading in degrees that is pushed to the page's rotate()
 * function. The compassActive flag links the bridge, the lifecycle callbacks and the sensor
 * listener.
 */
package com.ixbezo;

import android.annotation.SuppressLint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.ixbezo.services.DeviceManager;

@SuppressLint("SetJavaScriptEnabled")
public class HomeActivity extends BaseActivity {
	private SensorManager mSensorManager;
	private boolean compassActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // All setup is skipped while the base-class field drawer is already set.
        if (drawer == null) {
            setContentView(R.layout.activity_main);
            super.onCreate(savedInstanceState);
            jsHandler = new JSHandler();
            // Registered before any page is loaded below, so that page can already reach the
            // bridge.
            wv.addJavascriptInterface(jsHandler, "WebView");
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            // does this activity have an intent to call? redirects caller to that intent
            Bundle extras = getIntent().getExtras();
            
            // With a callIntent extra, home.htm is not loaded; the bridge's callIntent runs
            // directly with the given params, or an empty string if none are given.
            if ((extras != null) && getIntent().getExtras().containsKey("callIntent")) {
                params = extras.getString("params", "");
                jsHandler.callIntent(extras.getString("callIntent"), extras.getString("params", ""));
            } else {
                wv.loadUrl("file:///android_asset/www/home.htm");
            }
            
            findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logout();
				}
			});

            if (DeviceManager.getInstance(this).checkPlayServices()) {
                DeviceManager.getInstance(this).initializeGCM();
            }
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag survives onStop, so a compass the page left on starts again when the screen
		// returns.
		if (compassActive) {
			mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		}
        DeviceManager.getInstance(this).checkPlayServices();
	}
	
	@Override
	protected void onStop() {
		if (compassActive) {
			mSensorManager.unregisterListener(mListener);
		}
		super.onStop();
	}
	
	protected class JSHandler extends BaseActivity.JSHandler {
		@Override
		@JavascriptInterface
		public void callIntent(String iName, String _params) {
            // Any navigation through the bridge switches the compass off first.
            compassDisable();
            super.callIntent(iName, _params);
        }
        @Override
		@JavascriptInterface
		public void callIntent(String iName) {
			// Passes null params to the two-argument override, so this path also disables the
			// compass.
			callIntent(iName, null);
		}
        @JavascriptInterface
		public void compassEnable() {
			compassActive = true;
            mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		}
        @JavascriptInterface
		public void compassDisable() {
			compassActive = false;
			mSensorManager.unregisterListener(mListener);
		}
	}
	private SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Heading of the device's top edge from the horizontal field (x, y), device held flat.
            float angle = (float) Math.toDegrees(Math.atan2(-event.values[0], event.values[1]));
            // atan2 returns -180 to 180. For x=10, y=0, atan2(-10, 0) gives -90, which is shifted
            // to 270.
            if (angle < 0) {
            	angle = 360 + angle;	// we want output in 0-360 range only
            }
            wv.loadUrl("javascript:rotate(" + angle + ")");
        }
    };
}
