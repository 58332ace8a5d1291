/*
 * Shows the wiring a host activity needs: the picker is created with the activity, gets its
 * listener in onCreate, receives every activity result and is released in onDestroy. The picked
 * path is kept in photoPath for the tests to read, and failure messages go to a toast.
 */
package tellebex.common.picker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import tellebex.common.util_lib.ToastUtil;

/**
 * Example host: the part an app writes to use the library.
 */
public class ExampleHostActivity extends FragmentActivity implements TakeListener {

    final PhotoPicker picker = PhotoPicker.create(this);
    String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastUtil.init(this);
        picker.setTakeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        picker.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Releasing before super means a result that finishes later is dropped, as
        // releaseDropsLateResult checks.
        picker.release();
        super.onDestroy();
    }

    @Override
    public void onTakeSuccess(String path) {
        photoPath = path;
    }

    @Override
    public void onTakeFailure(String msg) {
        ToastUtil.showToast(msg);
    }
}
