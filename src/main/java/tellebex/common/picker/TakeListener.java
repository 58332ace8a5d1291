/*
 * Receives PhotoPicker's outcome: a stored image path or a failure message.
 */
package tellebex.common.picker;

/**
 * 拍照和从相册选取图片的回调
 */
public interface TakeListener {

    void onTakeSuccess(String path);

    void onTakeFailure(String msg);

}
