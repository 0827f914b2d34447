package com.box.restclientv2.exceptions;

/** Stand-in for the older Box REST client (not served): a response that could not be parsed. */
public class BoxRestException extends Exception {
    public BoxRestException(String message) {
        super(message);
    }
}
