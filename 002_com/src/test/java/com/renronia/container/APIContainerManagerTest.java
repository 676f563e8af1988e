/*
 * Checks that the container built from the working directory's conf/ comes up with the expected
 * instance id, pool relation and three started connectors. A long-connection peer stub listens on
 * 18101 with 4-byte binary framing first, because the tcpLong connector connects to it. The test
 * then reloads twice, once through APIContainerManager and once through ProtocolManage alone.
 * After each reload the tcpLong connector must be a new object, the old one must hold no
 * connections, and the new set must pass the same checks. The finally block stops the current
 * tcpLong connector and the peer so their ports are free for other tests.
 */
package com.renronia.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.renronia.common.PoolManager;
import com.renronia.container.protocol.IConnector;
import com.renronia.container.protocol.config.ProtocolManage;
import com.renronia.container.protocol.imp.TcpNioClientConnector;
import com.renronia.container.protocol.imp.TcpNioClientConnectorTest;
import com.renronia.sdk.common.SdkConfig;
import com.renronia.stubs.esbpeer.EsbPeerStub;
import com.renronia.stubs.esbpeer.EsbPeerStub.Framing;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/** The container starts from 002's conf/ (ports of conf/protocol.xml) and its connectors are there. */
public class APIContainerManagerTest {

	@Test
	public void startsAndReloadsFromConf() throws Exception {
		EsbPeerStub longPeer = EsbPeerStub.startLong(18101, Framing.binary4());
		// The empty-path File resolves to the working directory, so the test must run from 002_com
		// for conf/ to be found.
		String root = new File("").getAbsolutePath();
		// Declared outside the try so the finally block can stop whichever tcpLong connector is
		// current when the test ends or fails.
		Map<String, IConnector> connectors = null;
		try {
			APIContainerManager manager = APIContainerManager.getInstance(root);
			assertEquals("API002", manager.getInstanceId());
			assertEquals("P1", PoolManager.getInstance().getRelation("S001").getPoolId());
			connectors = ProtocolManage.getInstance().getConnectMap();
			checkConnectors(connectors);

			IConnector oldLong = connectors.get("tcpLong");
			manager.reload(root);
			connectors = ProtocolManage.getInstance().getConnectMap();
			assertNotSame(oldLong, connectors.get("tcpLong"));
			// An empty list shows the replaced connector let go of all its connections during the
			// reload.
			assertTrue(((TcpNioClientConnector) oldLong).getList().isEmpty());
			checkConnectors(connectors);

			oldLong = connectors.get("tcpLong");
			// The second reload skips the manager and reloads the protocols alone, with
			// SdkConfig.protocolPath pointed at the same conf file.
			SdkConfig.protocolPath = "conf/protocol.xml";
			ProtocolManage.getInstance().reload();
			connectors = ProtocolManage.getInstance().getConnectMap();
			assertNotSame(oldLong, connectors.get("tcpLong"));
			assertTrue(((TcpNioClientConnector) oldLong).getList().isEmpty());
			checkConnectors(connectors);
		} finally {
			// Only the latest tcpLong needs stopping here; the earlier ones were already found
			// empty.
			if (connectors != null && connectors.get("tcpLong") != null)
				connectors.get("tcpLong").stop();
			longPeer.stop();
		}
	}

	/**
	 * Every one of the three ids must be started, and tcpLong must reach exactly two connections
	 * within waitFor's limit of about 3 seconds.
	 */
	private static void checkConnectors(Map<String, IConnector> connectors) throws Exception {
		for (String id : new String[] { "default", "tcpShort", "tcpLong" })
			assertTrue(id, connectors.get(id).isStarted());
		final TcpNioClientConnector tcpLong = (TcpNioClientConnector) connectors.get("tcpLong");
		TcpNioClientConnectorTest.waitFor(() -> tcpLong.getList().size() == 2);
	}
}
