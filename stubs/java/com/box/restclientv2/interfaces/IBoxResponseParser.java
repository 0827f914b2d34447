package com.box.restclientv2.interfaces;

import com.box.restclientv2.exceptions.BoxRestException;

/** Stand-in for the older Box REST client (not served): turns a response into an object. */
public interface IBoxResponseParser {
    Object parse(IBoxResponse response) throws BoxRestException;
}
