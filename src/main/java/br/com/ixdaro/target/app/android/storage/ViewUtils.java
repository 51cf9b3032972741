/*
 * Static null test, equivalent to comparing the object with null.
 */
package br.com.ixdaro.target.app.android.storage;

public final class ViewUtils {

    public static boolean isNotNull(Object object) {
        return object != null;
    }
}
