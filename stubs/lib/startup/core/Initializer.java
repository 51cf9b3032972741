// Stand-in for an outside start-up library that no registry serves: LoginActivity calls it, and it does nothing here.
package lib.startup.core;

import android.content.Context;

public final class Initializer {

    public static void start(Context context) {
    }
}
