/*
 * One static check that treats a null, finishing or already destroyed activity as not active.
 */
package br.com.ixdaro.target.app.android.storage;

import android.app.Activity;

public final class ActivityUtil {

    /**
     * true enquanto a activity existe e não está sendo encerrada.
     */
    public static boolean isActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
