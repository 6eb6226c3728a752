package com.fy.tre.exception;

/**
 * Stand-in for the tool platform's exception (the platform that loads tools can't be had): a
 * plain checked exception with a message and a cause.
 */
public class TreException extends Exception {
	private static final long serialVersionUID = 1L;

	public TreException(String message, Throwable cause) {
		super(message, cause);
	}
}
