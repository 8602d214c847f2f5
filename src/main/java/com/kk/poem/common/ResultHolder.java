package com.kk.poem.common;

/**
 * Carries one value out of a call whose return value is used for something else.
 */
public class ResultHolder<T> {
    /**
     * Public and mutable: the callee sets it, and the caller reads it after the call returns.
     */
    public T value;

    public ResultHolder(T value) {
        this.value = value;
    }
}
