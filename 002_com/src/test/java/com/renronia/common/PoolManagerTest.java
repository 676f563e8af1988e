/*
 * Loads a temporary handler file, with two groups of one handler each, into the PoolManager
 * instance. It expects both handlers to be found by id, with their sizes read as the strings 4 and
 * 8.
 */
package com.renronia.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The handlers of conf/api_handler.xml that service ids are dispatched to. */
public class PoolManagerTest {

	@Test
	public void handlersOfEveryGroupAreKept() throws Exception {
		File conf = File.createTempFile("api_handler", ".xml");
		conf.deleteOnExit();
		Files.write(conf.toPath(), ("<handlers><group><handler id=\"P1\" size=\"4\" servicename=\"com.renronia.service.SampleService\"/></group>"
				+ "<group><handler id=\"Q1\" size=\"8\" servicename=\"com.renronia.service.SampleService\"/></group></handlers>")
				.getBytes(StandardCharsets.UTF_8));
		PoolManager manager = PoolManager.getInstance();
		try {
			manager.initHandler(conf.getPath());
			assertEquals("4", manager.getHandler("P1").getSize());
			assertEquals("8", manager.getHandler("Q1").getSize());
		} finally {
			// The instance from getInstance is loaded from conf/api_handler.xml again, so code
			// after this test sees the usual handlers.
			manager.initHandler("conf/api_handler.xml");
		}
	}
}
