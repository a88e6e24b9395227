/*
 * Supplies a user token for a context; stored via MagicsdkManager.setMiguInterface.
 */
package com.velnerix.dynamicload.internal;

import android.content.Context;

public interface MiguInterface {
    String getUserToken(Context context);
}
