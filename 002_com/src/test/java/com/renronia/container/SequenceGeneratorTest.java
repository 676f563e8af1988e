/*
 * Loads the pool setup from the working directory, then draws two ids from SequenceGenerator and
 * checks their shape and that the trailing sequence counts up by one.
 */
package com.renronia.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renronia.common.PoolManager;

import org.junit.Test;

/** Flow numbers built from conf/api_core.properties. */
public class SequenceGeneratorTest {

	@Test
	public void generatesDistinctIdsFromCoreConfig() {
		PoolManager.getInstance().init(".");
		SequenceGenerator generator = SequenceGenerator.getInstance();
		String first = generator.generate();
		String second = generator.generate();
		// esb.terminal.id + esc.api.moduleId + esc.api.instanceId, yyyyMMddHHmmss, 6-digit sequence
		assertTrue(first, first.matches("T01M01I01\\d{20}"));
		// Offset 23 skips the 9-character prefix and the 14-digit timestamp, leaving the 6-digit
		// sequence, so a first id ending 000041 needs a second ending 000042.
		assertEquals(Integer.parseInt(first.substring(23)) + 1, Integer.parseInt(second.substring(23)));
	}
}
