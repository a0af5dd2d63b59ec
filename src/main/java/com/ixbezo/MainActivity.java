/*
 * Start screen with its own layout. When launched with a "callIntent" extra, it forwards that name
 * and its params to HomeActivity and finishes itself. Otherwise it loads index.htm.
 */
package com.ixbezo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_logged_out);
		super.onCreate(savedInstanceState);

		// does this activity have an intent to call?
		Bundle extras = getIntent().getExtras();
		if ((extras != null) && getIntent().getExtras().containsKey("callIntent")) {
			params = extras.getString("params", "");
			String callIntent = extras.getString("callIntent", "");
			Intent newIntent = new Intent(this, HomeActivity.class);
			newIntent.putExtra("callIntent", callIntent);
			newIntent.putExtra("params", params);
			startActivity(newIntent);
			finish();
		}  else {
			wv.loadUrl("file:///android_asset/www/index.htm");
		}
	}
}
