/*
 * One static atomic counter shared by all callers; the first call returns 1, each later one the
 * next integer.
 */
package com.talmenix.bukuini.dwian868;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing ids, unique within the process, for request codes. Safe on any thread.
 */
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
