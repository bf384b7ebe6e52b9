/*
 * Reads a whole file into memory and returns it as one unwrapped Base64 string, ready to sit in a
 * JSON field.
 */
package cn.com.fendeLia.utils;

import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Base64Utils
{
    /** The file's bytes, Base64-encoded; null when it can't be read. */
    public static String getImageStr(String path)
    {
        File file = new File(path);
        // The buffer is sized from the length at this moment; a missing file gives length 0, and
        // the open below then fails, so null is returned.
        byte[] bytes = new byte[(int) file.length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            Log.e("Base64Utils", "can't read " + path, e);
            return null;
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
