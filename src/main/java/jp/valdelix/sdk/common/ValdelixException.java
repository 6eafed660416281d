/*
 * Exception for SDK failures. The ErrorCode constructor keeps only the code's message, not its
 * number, so callers compare messages.
 */
package jp.valdelix.sdk.common;

public class ValdelixException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValdelixException(String message) {
		super(message);
	}

	public ValdelixException(ValdelixErrors.ErrorCode errorCode) {
		super(errorCode.getMessage());
	}
}
