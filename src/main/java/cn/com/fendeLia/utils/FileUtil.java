/*
 * Keeps the paths of three photo files in one folder and does the image steps around them: writing
 * a bitmap as the raw JPEG, reading its EXIF orientation and turning a bitmap upright. Each getter
 * creates the folder before building its File, so a caller may write to the returned file at once.
 * readPictureDegree and rotaingImageView are static and used as a pair, the degree from one
 * feeding the other.
 */
package cn.com.fendeLia.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The photo cache: one folder holding the temp (cropped), raw (taken) and wallpaper files. */
public class FileUtil
{
    static final String TAG = FileUtil.class.getSimpleName();

    private final String dir;
    private final String tempName;
    private final String rawName;
    private final String wallpaperName;

    public FileUtil(String dir, String tempName, String rawName, String wallpaperName)
    {
        this.dir = dir;
        this.tempName = tempName;
        this.rawName = rawName;
        this.wallpaperName = wallpaperName;
    }

    /** The folder, created when missing. */
    public String getHeadPhotoDir()
    {
        // Called by every getter, so a deleted folder comes back; the false that mkdirs gives for
        // an existing folder is ignored.
        Utils2File.mkdirs(dir);
        return dir;
    }

    public File getHeadPhotoFileRaw()
    {
        return new File(getHeadPhotoDir(), rawName);
    }

    public File getHeadPhotoFileTemp()
    {
        return new File(getHeadPhotoDir(), tempName);
    }

    public File getWallPaperFile()
    {
        return new File(getHeadPhotoDir(), wallpaperName);
    }

    /** Writes the bitmap as a JPEG to the raw file. */
    public void saveCutBitmapForCache(Bitmap bitmap)
    {
        try {
            // Truncates any earlier raw file; a failed open or close is only logged, so callers
            // learn nothing of it.
            FileOutputStream out = new FileOutputStream(getHeadPhotoFileRaw());
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "can't save " + rawName, e);
        }
    }

    /** The image's EXIF orientation in degrees: 0, 90, 180 or 270. */
    public static int readPictureDegree(String path)
    {
        try {
            // A file without the tag reads as normal and gives 0; the mirrored and transposed
            // values also fall to 0, so only plain turns are undone.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
        catch (IOException e) {
            Log.e(TAG, "can't read " + path, e);
            return 0;
        }
    }

    /** The bitmap turned clockwise by degree. */
    public static Bitmap rotaingImageView(int degree, Bitmap bitmap)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Example: an 80x40 bitmap with degree 90 comes out 40x80; the last argument asks for
        // filtering while resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
