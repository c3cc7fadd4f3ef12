/*
 * Holds the outcome of one ApiClient request: success flag, HTTP status, error code and message,
 * and response body.
 */
package org.elrilin.btbplibrary;

public class ServiceResponse {
    public boolean success;
    public int statusCode;
    public int errorCode;
    public String errorMessage;

    public String body;
}
