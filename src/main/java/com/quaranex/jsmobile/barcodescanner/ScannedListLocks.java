/*
 * Hands out one process-wide ReentrantLock, created lazily under a class-level synchronized check
 * so that concurrent first callers share the same instance.
 */
package com.quaranex.jsmobile.barcodescanner;

import java.util.concurrent.locks.ReentrantLock;

public final class ScannedListLocks {
	
	private static ReentrantLock scannedListLock;
	
	public ScannedListLocks() {
		
		initialize();
	}
	
	private static synchronized void initialize() {

		if(scannedListLock == null) {
		
			scannedListLock = new ReentrantLock();
		}
	}
	
	public static ReentrantLock getScannedListLock() {
		
		initialize();
		
		return scannedListLock;
	}

}
