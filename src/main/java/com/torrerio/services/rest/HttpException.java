/*
 * Runtime exception carrying an HTTP error message and a Restlet Status. The status stays null
 * when the no-argument or message-only constructor is used, unless setErrorStatus is called.
 */
package com.torrerio.services.rest;

import org.restlet.data.Status;

public class HttpException extends RuntimeException {

    private static final long serialVersionUID = -3286032107078353210L;
    private Status errorStatus;

    /**
     * Returns the message given to the constructor, which is null for the no-argument form.
     */
    public String getErrorMsg() {
        return getMessage();
    }

    public Status getErrorStatus() {
        return this.errorStatus;
    }

    public void setErrorStatus(Status errorStatus) {
        this.errorStatus = errorStatus;
    }

    public HttpException() {
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Status errorStatus, String message) {
        super(message);
        this.errorStatus = errorStatus;
    }

    public HttpException(Status errorStatus, String message, Throwable cause) {
        super(message, cause);
        this.errorStatus = errorStatus;
    }

    /**
     * Maps a numeric code such as 404 to Restlet's Status for that code through Status.valueOf.
     */
    public HttpException(int code, String message) {
        super(message);
        this.errorStatus = Status.valueOf(code);
    }
}
