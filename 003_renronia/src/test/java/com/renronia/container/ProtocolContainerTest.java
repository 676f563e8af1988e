/*
 * Loads SdkConfig from conf/config.properties, builds the default ProtocolContainer, and checks
 * through ConnectorRegistry that the default HTTP, esbShort and esbLong connectors from conf are
 * started.
 */
package com.renronia.container;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.renronia.container.protocol.ClientConnector;
import com.renronia.container.protocol.config.ConnectorRegistry;
import com.renronia.container.protocol.http.client.HTTPClientConnector;
import com.renronia.container.protocol.imp.NioSocketClient;
import com.renronia.sdk.common.SdkConfig;

/** The default container starts the connectors of conf/protocol.xml (PROTOCOL_PATH of conf/config.properties). */
public class ProtocolContainerTest {

	@Test
	public void defaultInstanceStartsConnectorsOfConf() throws Exception {
		SdkConfig.load("conf/config.properties");
		ProtocolContainer.getDefaultInstance();
		ClientConnector http = ConnectorRegistry.getByProtocolId(null);
		assertTrue(http instanceof HTTPClientConnector && http.isStarted());
		assertTrue(ConnectorRegistry.getByProtocolId("esbShort").isStarted());
		ClientConnector esbLong = ConnectorRegistry.getByProtocolId("esbLong");
		assertTrue(esbLong instanceof NioSocketClient && esbLong.isStarted());
		// The long connector is stopped at the end; the other two are left started.
		esbLong.stop();
	}
}
