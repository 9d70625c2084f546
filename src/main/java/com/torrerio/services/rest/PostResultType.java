package com.torrerio.services.rest;

/**
 * POST 请求的结果类型。
 */
public enum PostResultType {
    /**
     * Creating a child is the only POST result type defined.
     */
    CreateChild
}
