/*
 * Setup outcome labels: Success, Fail, Error and numbered errors whose label adds a hyphen, so
 * Error106 gives "Error-106". toString returns that label, while the inherited name() method still
 * returns the constant name, such as "Error106".
 */
package com.epson.iprint.prtlogger.model;

/**
 * the result when user setup a printer.
 */
public enum SetUpResult {
    Success("Success"),
    Fail("Fail"),
    Error("Error"),
    Error106("Error-106"),
    Error119("Error-119"),
    Error201("Error-201"),
    Error202("Error-202"),
    Error203("Error-203"),
    Error204("Error-204"),
    Error205("Error-205"),
    Error206("Error-206"),
    Error207("Error-207"),
    Error208("Error-208"),
    Error209("Error-209"),
    Error210("Error-210"),
    Error211("Error-211"),
    Error212("Error-212"),
    Error213("Error-213");

    public final String name;

    SetUpResult(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
