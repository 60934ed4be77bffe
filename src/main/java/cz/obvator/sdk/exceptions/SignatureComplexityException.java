/*
 * A checked exception whose three constructors pass a cause, a message, or both to Exception.
 */
package cz.obvator.sdk.exceptions;

/**
 *
 * Exception class for solving complexity of biometric signature.
 *
 */
public class SignatureComplexityException extends Exception {
	private static final long serialVersionUID = 814859842830313903L;

	public SignatureComplexityException(Throwable cause) {
		super(cause);
	}

	public SignatureComplexityException(String msg) {
		super(msg);
	}

	/**
	 * Takes the cause first but passes the message first, to fit the argument order of Exception.
	 */
	public SignatureComplexityException(Throwable cause, String msg) {
		super(msg, cause);
	}
}
