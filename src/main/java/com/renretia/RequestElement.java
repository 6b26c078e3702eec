package com.renretia;

/**
 * One name/value pair of a request to the server.
 */
public class RequestElement {
    private final String name;
    private final String value;

    public RequestElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }
    public String getValue() {
        return value;
    }
}
