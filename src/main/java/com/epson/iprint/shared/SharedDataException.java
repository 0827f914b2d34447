/*
 * Common checked base for the shared-data errors, so setParam callers can catch one type for all
 * of them.
 */
package com.epson.iprint.shared;

public class SharedDataException extends Exception{

    public SharedDataException(){}
    public SharedDataException(String message, Throwable cause){
        super(message, cause);
    }
    public SharedDataException(String message){
        super(message);
    }
}
