/*
 * Shows the mailbox page in the WebView and passes the "id" extra on as params.
 */
package com.ixbezo;

import android.annotation.SuppressLint;
import android.os.Bundle;

@SuppressLint("SetJavaScriptEnabled")
public class ChatActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_logged_out);
		super.onCreate(savedInstanceState);		
		// Requires an "id" extra, since getExtras() is dereferenced without a null check.
		params = getIntent().getExtras().getString("id");
		wv.loadUrl("file:///android_asset/www/mailbox.htm");
	}
}
