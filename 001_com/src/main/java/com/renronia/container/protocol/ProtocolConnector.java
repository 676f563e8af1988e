/*
 * Declares a protocol connector. Its ProtocolConfig is set and read back, and start and stop
 * switch it on and off next to a started flag that can be read and set. receive and send each work
 * on a CachedConnection.
 */
package com.renronia.container.protocol;

import com.renronia.container.core.sclite.CachedConnection;
import com.renronia.container.protocol.config.ProtocolConfig;

import java.io.IOException;

/**
 * 协议连接器
 */
public interface ProtocolConnector {

	public void setConfig(ProtocolConfig config);

	public ProtocolConfig getConfig();

	public void start() throws ProtocolException;

	public void stop() throws ProtocolException;

	public boolean isStarted();

	public void setStarted(boolean started);

	public int getProtocolMode();

	public Object receive(CachedConnection connection) throws IOException;

	public Object send(CachedConnection connection) throws IOException;
}
