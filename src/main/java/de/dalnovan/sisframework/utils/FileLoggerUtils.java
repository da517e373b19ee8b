package de.dalnovan.sisframework.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import de.dalnovan.sisframework.LibraryInterface;
import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Utils for logging SFL libraries transaction in a particular directory
 */

public class FileLoggerUtils {

    /**
     * name of the home directory to store the results of the SFL libraries transactions
     */
    private static final String HOME_DIRECTORY = "SIS";

    /**
     * method to serialize SFL data to a file
     *
     * @param library  the SFL library requesting the serialized information
     * @param fileName name of the file to store the serialized object
     * @param data     the object to be serialized
     * @return true if successful, false otherwise
     */
    public static boolean serializeUploadSessionsDataToFile(LibraryInterface library, String fileName, Object data) {
        return serializeUploadSessionsDataToFile(library, null, fileName, data);
    }

    /**
     * method to serialize SFL data to a file
     *
     * @param library           the SFL library requesting the serialized information
     * @param directoryName     name of the target directory under the SIS home dir where the object will be persisted
     * @param fileName          name of the file to store the serialized object
     * @param data              the object to be serialized
     * @return true if successful, false otherwise
     */

    public static boolean serializeUploadSessionsDataToFile(LibraryInterface library, String directoryName, String fileName, Object data) {
        if (isExternalStorageWritable()) {
            try {
                // get the external storage directory
                String mExternalStorageDir = System.getenv("EXTERNAL_STORAGE");
                File root = new File(mExternalStorageDir);

                String targetDirPath = mExternalStorageDir + "/" + HOME_DIRECTORY + "/" +
                        (library.getName() + (directoryName == null ? "" : "/" + directoryName));
                File dirTarget = new File(targetDirPath);
                if (!dirTarget.exists()) {
                    if (!dirTarget.mkdirs()) {
                        SISLog.e(FileLoggerUtils.class.getSimpleName(), "Directory not created, Do you have necessary permissions??");
                        return false;
                    }
                }
                String serializedData = new Gson().toJson(data); // SERIALIZATION OF THE DATA
                File serializedFile = new File(dirTarget.getPath(), fileName);
                double totalSpace = (FileLoggerUtils.getTotalSpace(root));
                double percentageFreeSpace = (FileLoggerUtils.getFreeSpace(root)/totalSpace);
                if(percentageFreeSpace < 0.10){
                    SISLog.e(FileLoggerUtils.class.getSimpleName(), "Please free up more space, less than 10% available");
                    return false;
                } else {
                    FileWriter sessionsOut = new FileWriter(serializedFile);
                    try {
                        sessionsOut.write(serializedData);
                    } finally {
                        sessionsOut.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            SISLog.e(FileLoggerUtils.class.getSimpleName(), "Please, ensure the SD card is connected");
            return false;
        }
    }

    /**
     * method to verify external storage state
     * @return true if writable, false otherwise
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    /**
     * method to verify external storage state
     * @return true if readable, false otherwise
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * method to get the free space of the partition holding the given file
     * @param file
     * @return free space in bytes
     */
    public static long getFreeSpace(File file){
        return file.getFreeSpace();
    }

    /**
     * method to get the total space of the partition holding the given file
     * @param file
     * @return total space in bytes
     */
    public static long getTotalSpace(File file){
        return file.getTotalSpace();
    }

    /**
     * method to verify application permissions on the external storage
     * @param context
     * @return true if given permissions, false otherwise
     */
    public static boolean hasSDWritePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
