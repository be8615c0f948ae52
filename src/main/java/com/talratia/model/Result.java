package com.talratia.model;

/**
 * Contains the result of an operation.  The contained value may be an 
 * exception, or simply the value. 
 */
public class Result<T> {
	
	private Exception exception;
	private T value;
	
	/**
	 * Holds either an exception or a value, and the other field stays null.
	 */
	public Result(Exception exception) {
		this.exception = exception;
	}
	
	public Result(T value) {
		this.value = value;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public T getValue() {
		return value;
	}
}
