/*
 * Callback through which an asynchronous request delivers its single Result.
 */
package com.base.async.task.result;

import common.base.lib.app.data.Result;

/**
 * Receives the result of an asynchronous request.
 */
public interface ResultCallback<V, C> {
    void onResult(Result<V, C> result);
}
