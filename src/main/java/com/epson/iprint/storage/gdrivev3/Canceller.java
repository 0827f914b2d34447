/*
 * Lets a running download ask whether it has been canceled.
 */
package com.epson.iprint.storage.gdrivev3;

public interface Canceller {
    boolean canceled();
}
