/*
 * Hands runnables to one Handler on the main looper, so they run later on the main thread in
 * posted order.
 */
package tellebex.common.util_lib.thread;

import android.os.Handler;
import android.os.Looper;

public class RunnablePost {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * 在主线程执行
     */
    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
