package tellebex.common.picker;

import android.support.v4.content.FileProvider;

/**
 * 选择图片文件提供者
 */

public class PickerFileProvider extends FileProvider{
}
