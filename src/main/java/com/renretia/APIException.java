package com.renretia;

/**
 * Exception class used by the API class in order to transmit
 * error messages.
 *
 */

public class APIException extends Exception {
	
	/**
	 * Fixed serialization id for this exception class.
	 */
	private static final long serialVersionUID = 8427736899265287589L;

	/**
	 * The message is shown to the user directly, so callers build it from localized strings.
	 */
	public APIException(String error) {
		super(error);
	}

}
