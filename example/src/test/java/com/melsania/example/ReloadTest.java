/*
 * Edits a data-list file in the copied web application, then polls the booking page until the
 * loader thread's reload shows the change. After that it stops the server and waits for the thread
 * to end. It starts the shared server itself and leaves it stopped.
 */
package com.melsania.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsania.example.ExampleServer.Browser;
import com.melsania.struts.cms.DataListLoaderThread;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The data-list loader of the running example: an edited data list shows after the reload
 * interval, and stopping the web application stops the loader.
 */
public class ReloadTest
{
	@Test
	public void editedDataListShowsAndStopStopsTheLoader() throws Exception
	{
		ExampleServer.start();
		Path list = ExampleServer.file("content/datalists/airports.xml");
		byte[] original = Files.readAllBytes(list);
		Browser browser = new Browser();
		try
		{
			Files.write(list, new String(original, "UTF-8").replace(">Dublin<", ">Dublin Airport<").getBytes("UTF-8"));
			String page = "";
			// Polls at most 50 times, 100 ms apart, so the change has about five seconds to appear
			// before the final assert fails.
			for(int tries = 0; tries < 50 && !page.contains("DUB: Dublin Airport"); tries++)
			{
				Thread.sleep(100);
				page = browser.get("/booking.do");
			}
			assertTrue(page.contains("DUB: Dublin Airport"));
		}
		finally
		{
			Files.write(list, original);
		}

		Thread loader = (Thread) ExampleServer.context.getServletContext().getAttribute(DataListLoaderThread.CONTEXT_ATTRIBUTE_NAME);
		assertTrue(loader.isAlive());
		ExampleServer.stop();
		loader.join(5000);
		assertFalse(loader.isAlive());
	}
}
