package com.garrebex.mypocketsdk;

/** Stand-in for the missing part of the MyPocket SDK: a request that could not be sent. */
public class ApiClientException extends Exception {
    public ApiClientException(String message) {
        super(message);
    }
}
