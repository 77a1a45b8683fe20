/*
 * Checked exception that carries an integer code beside the usual message and cause; callers
 * branch on getCode.
 */
package net.alnetro.linkus.sdk;

/**
 * SDK异常, code 见 ErrorMessages<br>
 * 负数为SDK错误码, 4xx/5xx为HTTP或XMPP错误码, 其余为服务器返回的错误码
 */
public class LinkusException extends Exception {

	private static final long serialVersionUID = -4195871622345067382L;

	private final int code;

	public LinkusException(int code) {
		super();
		this.code = code;
	}

	public LinkusException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * Throwable(cause) takes cause.toString() as the message, so toString shows the cause too.
	 */
	public LinkusException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		// Code -1011 with message "no SetParameterValuesResponse" prints "LinkusException(-1011):
		// no SetParameterValuesResponse".
		return "LinkusException(" + code + ")" + (getMessage() != null ? ": " + getMessage() : "");
	}
}
