package com.Calvitro.DJMAAFKANLAHOFFLINE;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that intents which differ only in extras stay apart.
 */
public final class IdGenerator {
	/**
	 * Seeded from the clock, so a new process does not hand out the codes of the last one again.
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int)(System.currentTimeMillis() / 1000));

	private IdGenerator() {
	}

	/**
	 * @return a request code not returned before
	 */
	public static int next() {
		return lastId.incrementAndGet();
	}
}
