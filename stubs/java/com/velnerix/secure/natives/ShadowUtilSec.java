/*
 * Stand-in for the native library wxsec_base behind UtilSec (can't be had), as a Robolectric shadow
 * (registered in src/test/resources/robolectric.properties). UtilSec's own class initializer runs
 * as written; only its last step, System.loadLibrary("wxsec_base"), finds no library here and is
 * passed over. native_digMD5_appkey answers with an empty key, because the library's app key is
 * not known and none is made up. Signatures are still computed over the parameters; the backend
 * stand-in ignores them.
 */
package com.velnerix.secure.natives;

import com.velnerix.secure.base.UtilSec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@Implements(UtilSec.class)
public class ShadowUtilSec {

    /** Runs UtilSec's real static initializer (kept by Robolectric under this name). */
    @Implementation
    protected static void __staticInitializer__() {
        try {
            Method init = UtilSec.class.getDeclaredMethod("__staticInitializer__");
            init.setAccessible(true);
            init.invoke(null);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof UnsatisfiedLinkError)) {
                throw new IllegalStateException(e.getCause());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static byte[] native_digMD5_appkey(String key1, String key2) {
        return new byte[0];
    }
}
