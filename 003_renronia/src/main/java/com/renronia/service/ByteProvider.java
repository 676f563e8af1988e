package com.renronia.service;

/**
 * 提供内容的原始字节表示。
 */
public interface ByteProvider {

    /**
     * @return 原始字节表示
     */
    byte[] toBytes();
}
