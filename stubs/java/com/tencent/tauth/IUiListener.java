/*
 * Stand-in for the Tencent QQ SDK (not available): the callback of a QQ login or share.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
