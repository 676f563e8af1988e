/*
 * Declares a single operation that takes a byte array and returns a byte array, with the mapping
 * left to implementations.
 */
package com.renronia.service;

/**
 * 
 * 服务接口
 *
 */
public interface Service {
	public byte[] execute(byte[] data);
}
