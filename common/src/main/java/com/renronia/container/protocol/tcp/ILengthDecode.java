package com.renronia.container.protocol.tcp;

/**
 * 用于Tcp协议头长度解码的接口
 */
public interface ILengthDecode
{

    /**
     * 将Tcp协议头中的字节数组转换为整数
     * @param bytes Tcp协议头中的字节数组
     * @return 转换后的整数
     */
    int decode(byte[] bytes);

}
