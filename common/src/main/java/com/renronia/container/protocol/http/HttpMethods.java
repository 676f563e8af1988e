/*
 * HTTP method names, compared by name() against a request's method text.
 */
package com.renronia.container.protocol.http;

public enum HttpMethods {
GET,POST,DELETE,PUT,HEAD,TRACE,OPTIONS
}
