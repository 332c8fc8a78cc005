package com.quaranex.jsmobile.application;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.quaranex.jsmobile.R;

/**
 * Tells the user that there is no internet connection.
 */
public class BadConnectionDialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bad_connection_dialog);
	}

	public void onClickOk(View view) {
		finish();
	}
}
