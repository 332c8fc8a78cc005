package com.quaranex.jsmobile.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaranex.jsmobile.GlobalVariables;
import com.quaranex.jsmobile.R;

/**
 * Names a new product list for the scanned items. Started from the add to list dialog with the
 * items' JSON under "barcodes"; OK returns the name, the description and that JSON.
 */
public class CreateProductListDialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_product_list_dialog);
	}

	public void onClickOk(View view) {
		Intent result = new Intent();
		result.putExtra("new_list", "create");
		result.putExtra("listname", GlobalVariables.getTextFromTextView((TextView) findViewById(R.id.new_list_name)));
		result.putExtra("description", GlobalVariables.getTextFromTextView((TextView) findViewById(R.id.new_list_description)));
		result.putExtra("barCodeJson", getIntent().getStringExtra("barcodes"));
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	public void onClickCancel(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
