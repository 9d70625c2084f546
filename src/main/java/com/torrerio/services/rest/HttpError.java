/*
 * Carries a failed REST request's HTTP status code and error message as a serializable bean with a
 * no-argument constructor and getters and setters.
 */
package com.torrerio.services.rest;

import java.io.Serializable;

/**
 * 失败的 REST 请求的错误信息：HTTP 状态码和错误消息。
 */
public class HttpError implements Serializable {
    private static final long serialVersionUID = 1L;
    private int code;
    private String errorMsg;

    public HttpError() {
    }

    /**
     * Stores code exactly as given; nothing checks that it is a real HTTP status.
     */
    public HttpError(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
