/*
 * Declares objects that report an integer shift and can be told to expire.
 */
package com.renronia.container.util.common;

public  interface Expirable  {
		int getShift();
		void expire();
	}
