package com.box.restclientv2.interfaces;

import com.box.restclientv2.exceptions.BoxRestException;

/** Stand-in for the older Box REST client (not served): a response of the service. */
public interface IBoxResponse {
    Object parseResponse(IBoxResponseParser responseParser, IBoxResponseParser errorResponseParser)
            throws BoxRestException;
}
