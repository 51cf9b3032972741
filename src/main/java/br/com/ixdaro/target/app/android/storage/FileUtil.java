/*
 * Thin wrapper over commons-io deleteQuietly: it never throws and reports any failure, including a
 * null argument, as false.
 */
package br.com.ixdaro.target.app.android.storage;

import org.apache.commons.io.FileUtils;

import java.io.File;

public final class FileUtil {

    /**
     * Apaga o arquivo ou a pasta com tudo o que ela contém; true quando conseguiu.
     */
    public static boolean deleteRecursive(File file) {
        return FileUtils.deleteQuietly(file);
    }
}
