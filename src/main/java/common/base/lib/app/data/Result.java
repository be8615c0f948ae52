/*
 * Outcome holder filled by one of two constructors. The value constructor leaves error null, and
 * the error constructor leaves value null. isError tests only the error field, so a success with a
 * null value still counts as success, and an error Result built with a null exception reads as
 * success.
 */
package common.base.lib.app.data;

/**
 * The outcome of an asynchronous request: either a value or an error with its detail, and in both
 * cases the continuation the request was made with.
 */
public class Result<V, C> {
    private final V value;
    private final Exception error;
    private final Object errorDetail;
    private final C continuation;

    public Result(V value, C continuation) {
        this.value = value;
        this.error = null;
        this.errorDetail = null;
        this.continuation = continuation;
    }

    public Result(Exception error, Object errorDetail, C continuation) {
        this.value = null;
        this.error = error;
        this.errorDetail = errorDetail;
        this.continuation = continuation;
    }

    public boolean isError() {
        return error != null;
    }

    public Exception getError() {
        return error;
    }

    public Object getErrorDetail() {
        return errorDetail;
    }

    public V getValue() {
        return value;
    }

    public C getContinuation() {
        return continuation;
    }
}
