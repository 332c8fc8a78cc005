package com.quaranex.jsmobile.barcodescanner;

/**
 * Each constant names where a scan request came from, which decides how its result is handled.
 */
public enum IntentSource {
	
	NATIVE_APP_INTENT,	//show activity that the native app sent it
	PRODUCT_SEARCH_LINK,//show results from product search
	ZXING_LINK,			//show normal ZXing search links
	NONE				//do not perform any action, or cannot otherwise determine intent

}
