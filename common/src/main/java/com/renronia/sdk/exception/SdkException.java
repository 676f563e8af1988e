package com.renronia.sdk.exception;

/**
 * Sdk runtime exception.
 */
public final class SdkException extends RuntimeException {
    
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** exception enum*/
    private ExceptionEnum exceptionEnum;

	/**
	 * Instantiates a new sdk exception.
	 *
	 * @param exceptionEnum the exception enum
	 */
	public SdkException(ExceptionEnum exceptionEnum) {
		// No message is passed to super, so getMessage returns null; toString adds the code and
		// text from the enum.
		this.exceptionEnum=exceptionEnum;
	}

	/**
	 * Gets the exception enum.
	 *
	 * @return the exceptionEnum
	 */
	public ExceptionEnum getExceptionEnum() {
		return exceptionEnum;
	}
	
	/**
	 * Instantiates a new sdk exception.
	 *
	 * @param t the cause
	 * @param exceptionEnum the exception enum
	 */
	public SdkException(Throwable t,ExceptionEnum exceptionEnum) {
		super(t);
		this.exceptionEnum=exceptionEnum;
	}
	
	/**
	 * This method is to get the string representation of sdk exception.
	 */
	@Override
	public final String toString(){
		// exceptionEnum must not be null, or toString throws NullPointerException.
		return super.toString()+"<"+exceptionEnum.getCode()+":"+exceptionEnum.getMessage()+">";
	}
}
