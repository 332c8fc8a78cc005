/*
 * Stand-in for the result handler of ZXing's Android client, which no registry serves. Written
 * from this app's callers: it holds a decoded barcode as parsed by zxing core's ResultParser.
 */
package com.google.zxing.client.android.result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

public class ResultHandler {

	private final ParsedResult result;

	ResultHandler(ParsedResult result) {
		this.result = result;
	}

	public ParsedResult getResult() {
		return result;
	}

	public ParsedResultType getType() {
		return result.getType();
	}
}
