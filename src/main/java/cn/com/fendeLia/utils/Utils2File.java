/*
 * Creates a folder and its missing parents, returning whether anything was made.
 */
package cn.com.fendeLia.utils;

import java.io.File;

public class Utils2File
{
    /** Creates the folder and its parents. */
    public static boolean mkdirs(String dir)
    {
        return new File(dir).mkdirs();
    }
}
