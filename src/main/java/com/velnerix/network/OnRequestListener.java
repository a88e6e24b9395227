/*
 * Typed result callbacks: a parsed object on success, or the throwable on error.
 */
package com.velnerix.network;

public interface OnRequestListener<T> {
    void loadDataSuccess(T t);

    void loadDataError(Throwable t);
}
