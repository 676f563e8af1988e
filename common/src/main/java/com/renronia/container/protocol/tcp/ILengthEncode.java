package com.renronia.container.protocol.tcp;

/**
 * 用于Tcp消息体长度编码的接口
 */
public interface ILengthEncode
{

    /**
     * 将整数转换为Tcp协议头
     * @param beforeChanged 消息体长度变化前的长度
     * @param laterChanged 消息体长度变化后的长度
     * @return 转换后的Tcp协议头
     */
    byte[] encode(int beforeChanged, int laterChanged);

}
