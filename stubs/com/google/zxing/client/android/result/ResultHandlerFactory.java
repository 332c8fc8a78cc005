/*
 * Stand-in for the result handler factory of ZXing's Android client, which no registry serves.
 * Written from this app's callers: it parses a decoded barcode with zxing core's ResultParser.
 */
package com.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

public final class ResultHandlerFactory {

	private ResultHandlerFactory() {

	}

	public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
		return new ResultHandler(ResultParser.parseResult(rawResult));
	}
}
