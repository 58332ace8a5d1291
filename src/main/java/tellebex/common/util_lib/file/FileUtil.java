/*
 * Checks that a path names an existing regular file, so a directory gives false.
 */
package tellebex.common.util_lib.file;

import java.io.File;

public class FileUtil {

    /**
     * 路径上是否有文件; null 或空路径为 false
     */
    public static boolean isFileExist(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }
}
