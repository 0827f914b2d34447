/*
 * Wraps an HTTP response and sends it to one of two parsers: the normal parser when the status
 * code matches the expected code, and the error parser otherwise. setExpectedResponseCode must be
 * called before parseResponse. The field starts at zero, so without it every real status would go
 * to the error parser.
 */
package com.box.restclientv2.responses;

import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.interfaces.IBoxResponse;
import com.box.restclientv2.interfaces.IBoxResponseParser;

import org.apache.http.HttpResponse;

public class DefaultBoxResponse implements IBoxResponse {

    private final HttpResponse httpResponse;
    private int expectedResponseCode;

    public DefaultBoxResponse(final HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    public int getExpectedResponseCode() {
        return expectedResponseCode;
    }

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    /**
     * Response status code
     */

    public int getResponseStatusCode() {
	return httpResponse.getStatusLine().getStatusCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.box.restclientv2.interfaces.IBoxResponse#parseResponse(com.box
     * .restclientv2.interfaces.IBoxResponseParser,
     * com.box.restclientv2.interfaces.IBoxResponseParser)
     */
    @Override
    public Object parseResponse(
            final IBoxResponseParser responseParser,
            final IBoxResponseParser errorResponseParser) throws BoxRestException {
        // Example: with an expected code of 201 and an actual status of 200, errorResponseParser
        // is chosen. Both parsers receive this wrapper, not the raw HttpResponse.
        if (getHttpResponse().getStatusLine().getStatusCode() != getExpectedResponseCode()) {
            return errorResponseParser.parse(this);
        }
        return responseParser.parse(this);
    }

    public void setExpectedResponseCode(int i) {
        this.expectedResponseCode = i;
    }
}
