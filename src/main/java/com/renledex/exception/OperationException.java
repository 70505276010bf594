/*
 * Unchecked exception the client throws when the server answers with an unexpected status.
 */
package com.renledex.exception;

public class OperationException extends RuntimeException {

	private static final long serialVersionUID = 8201264312151828694L;

	public OperationException(String msg) {
		super(msg);
	}

}
