package com.renronia.container.protocol.http;

/**
 * HTTP协议的安全配置。证书与信任库目前取自SdkConfig，此处没有属性。
 */
public class SecurityConfig {

}
