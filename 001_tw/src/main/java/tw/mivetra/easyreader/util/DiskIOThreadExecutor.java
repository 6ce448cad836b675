/*
 * Runs every submitted task on one shared background thread, one at a time in submission order.
 */
package tw.mivetra.easyreader.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DiskIOThreadExecutor implements Executor {
	private final Executor executor=Executors.newSingleThreadExecutor();
	
	@Override
	public void execute(Runnable command) {
		executor.execute(command);
	}

}
