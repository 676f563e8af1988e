package com.renronia.sdk.exception;

/**
 * SDK error codes.
 */
public enum ErrorCode implements ExceptionEnum {

	/** properties file not found */
	INITIALIZE_PROPERTIES_ERROR(1001, "properties文件找不到"),

	/** properties file read failure */
	INITIALIZE_PROPERTIES_READ_ERROR(1002, "properties文件读取失败"),

	/** bad multi-app configuration */
	PROP_LOAD_ERROR(1003, "加载配置文件出错"),

	/** JSON parse error */
	JSONPASE_ERROR(1004, "JSON解析错误"),

	/** file save error */
	FILI_SAVAEEXCEPTION(1005, "文件保存失败"),

	/** generic error */
	EXCEPTION(1999, "系统异常");

	/** The code. */
	private final int code;

	/** The message. */
	private final String message;

	private ErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
