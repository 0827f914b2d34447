/*
 * Labels the two routes that start printer setup, returning "Home Popup" or "Setup Button" from
 * toString and from the name field.
 */
package com.epson.iprint.prtlogger.model;

/**
 * the path to setup printer
 */
public enum SetUpPath {
    Home("Home Popup"),
    Button("Setup Button");

    public final String name;

    SetUpPath(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
