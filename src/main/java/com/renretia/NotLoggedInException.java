package com.renretia;

/**
 * Thrown by the API class when the server answers that the session is no longer valid.
 */
public class NotLoggedInException extends Exception {

    private static final long serialVersionUID = 3520944127843185217L;
}
