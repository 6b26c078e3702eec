package com.renretia;

/**
 * Thrown by the API class when a hint is requested but the player has none left.
 */
public class NoHintsLeftException extends Exception {

    private static final long serialVersionUID = -1960127755836614032L;
}
