/*
 * Callback that receives an outcome as a status code and a payload.
 */
package com.evsadex.fortmonitor.backend;

public interface ResultHandler<T> {
    void handle(int code, T data);
}
