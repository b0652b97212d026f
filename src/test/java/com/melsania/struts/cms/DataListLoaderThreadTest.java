/*
 * Tests DataListLoaderThread with a bean whose reload only counts its calls. One test starts a
 * thread with a ten-minute interval and checks that finish ends it within two seconds without any
 * reload. The other gives a daily time two hours ahead with a 10 ms interval and checks that no
 * reload happens in 300 ms. After each test, stop finishes the thread and waits up to five seconds
 * for it.
 */
package com.melsania.struts.cms;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/** DataListLoaderThread: finish wakes it, and a daily time waits for its hour. */
public class DataListLoaderThreadTest
{
	/** Counts reloads instead of loading. */
	public static class Bean extends DataListBean
	{
		final AtomicInteger reloads = new AtomicInteger();
		final CountDownLatch three = new CountDownLatch(3);

		/**
		 * The root folder is never read, because reload is overridden and does not touch files.
		 */
		protected String getRootFolder() { return null; }

		public boolean reload()
		{
			reloads.incrementAndGet();
			three.countDown();
			return true;
		}
	}

	private final Bean bean = new Bean();
	private DataListLoaderThread thread;

	@After
	public void stop() throws Exception
	{
		thread.finish();
		thread.join(5000);
	}

	@Test
	public void finishWakesASleepingThread() throws Exception
	{
		// 600000 ms is ten minutes, far longer than the test waits; the null argument sets no
		// daily time.
		thread = new DataListLoaderThread(bean, null, 600000, "loader");
		thread.start();
		Thread.sleep(100);
		long start = System.currentTimeMillis();
		thread.finish();
		thread.join(2000);
		assertFalse(thread.isAlive());
		// Ending within two seconds shows that finish wakes the sleeping thread rather than
		// waiting out the ten-minute interval.
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertEquals(0, bean.reloads.get());
	}

	@Test
	public void dailyTimeInTheFutureDoesNotReloadAtThePollingInterval() throws Exception
	{
		// Formats the time two hours from now as HH:mm; for example, 14:05 gives 16:05, and 23:30
		// wraps to 01:30.
		String later = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 2 * 3600 * 1000L));
		thread = new DataListLoaderThread(bean, later, 10, "loader");
		thread.start();
		// 300 ms covers about thirty 10 ms intervals, yet the future daily time must keep reload
		// from being called.
		Thread.sleep(300);
		assertTrue(thread.isAlive());
		assertEquals(0, bean.reloads.get());
	}
}
