/*
 * Declares IP checking over an IBaseContext, plus a no-argument validate and one taking user name,
 * password and session id.
 */
package com.renronia.container.util.common;

import com.renronia.container.core.sclite.IBaseContext;

public interface IpCheck {

	boolean validate();
	
	void  check(IBaseContext baseContext);
	
	boolean validate(String userName, String passWd,String sessionId);
	
	String getIp(IBaseContext baseContext);
}
