/*
 * Gives every caller the same ContextProvider instance, created once when the class loads.
 */
package com.renronia.container.sclite;

public class ScliteFactory {

	private static final ContextProvider provider = new ContextProvider();

	public static ContextProvider getProvider() {
		return provider;
	}
}
