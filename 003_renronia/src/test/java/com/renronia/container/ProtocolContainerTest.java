package com.renronia.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.protocol.ClientConnector;
import com.renronia.container.protocol.config.ConnectorRegistry;
import com.renronia.container.protocol.http.client.HTTPClientConnector;
import com.renronia.container.protocol.imp.NioSocketClient;
import com.renronia.container.sclite.ContextPatrol;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.esbpeer.EsbPeerStub.Framing;

/** J11: the default container starts the connectors of conf/protocol.xml (PROTOCOL_PATH of conf/config.properties). */
public class ProtocolContainerTest {

	@Test
	public void defaultInstanceStartsConnectorsOfConf() throws Exception {
		EsbPeerStub peer = EsbPeerStub.startShort(18100, Framing.digits(8));
		try {
			SdkConfig.load("conf/config.properties");
			ProtocolContainer.getDefaultInstance();
			ClientConnector http = ConnectorRegistry.getByProtocolId(null);
			assertTrue(http instanceof HTTPClientConnector && http.isStarted());
			ClientConnector esbLong = ConnectorRegistry.getByProtocolId("esbLong");
			assertTrue(esbLong instanceof NioSocketClient && esbLong.isStarted());
			esbLong.stop();

			RequestContext ctx = ContextPatrol.defaultPool().acquire();
			ctx.setAttribute("originalData", "ping".getBytes(StandardCharsets.UTF_8));
			assertArrayEquals("ANSWER:ping".getBytes(StandardCharsets.UTF_8),
					(byte[]) ConnectorRegistry.getByProtocolId("esbShort").send(ctx));
		} finally {
			peer.stop();
		}
	}
}
