/*
 * Shows short toasts through a stored application context, so init has to run before showToast, as
 * the example host does in onCreate.
 */
package tellebex.common.util_lib;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具, 宿主先调用一次 init
 */
public class ToastUtil {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void showToast(String text) {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }
}
