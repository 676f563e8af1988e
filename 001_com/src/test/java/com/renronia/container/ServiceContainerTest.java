/*
 * Loads conf/config.properties, then gets the ServiceContainer instance, and expects the protocol
 * connector named default to be started.
 */
package com.renronia.container;

import static org.junit.Assert.assertTrue;

import com.renronia.container.protocol.config.ProtocolConfigManager;
import com.renronia.sdk.common.SdkConfig;

import org.junit.Test;

public class ServiceContainerTest {

	@Test
	public void containerStartsTheProtocolsOfConf() throws Exception {
		SdkConfig.load("conf/config.properties");
		ServiceContainer.getInstance();
		assertTrue(ProtocolConfigManager.getProtocol("default").isStarted());
	}
}
