/*
 * Tests the take_pic flow end to end with real JPEG files in the cache folder. Each test begins
 * with the popup open; its three buttons lead to the album pick, the camera capture and cancel,
 * and the album and camera results both lead to a crop written into the temp file. The crop result
 * is sent to the page as Base64, and the page's ok reply, like cancel, must close the popup and
 * delete both cached files. MediaScanner answers the provider call made on the camera path with a
 * content Uri and records the path it was given.
 */
package cn.com.fendeLia.activity;

import static cn.com.fendeLia.activity.ToumiEntryActivityTest.commandFromPage;
import static cn.com.fendeLia.activity.ToumiEntryActivityTest.fromPage;
import static cn.com.fendeLia.activity.ToumiEntryActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** take_pic: the popup, album, camera, upload and cancel, on real image files. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest
{
    /** The device's media provider, as far as a camera Intent asks it: it names the output file by a content Uri. */
    public static class MediaScanner extends ContentProvider
    {
        /**
         * The arg of the last call, the file path the camera path asked about; static, so it keeps
         * its value across tests.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras)
        {
            scanned = arg;
            Bundle out = new Bundle();
            // Always the same Uri, which the capture intent must carry as its output.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * Only call matters here; the other operations answer with empty defaults.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    ToumiEntryActivity activity;

    @Before
    public void takePic() throws Exception
    {
        // Mounts external storage before the screen opens, then sends take_pic so every test
        // starts with the popup shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = open(false); // no view holds the focus
        commandFromPage(activity, "{\"cmd\":\"take_pic\"}");
    }

    TextView button(int index)
    {
        // Children of the popup's content view in order: 0 album, 1 camera, 2 cancel, as the first
        // test checks.
        return (TextView) ((ViewGroup) activity.popupWindow.getContentView()).getChildAt(index);
    }

    File cached(String name)
    {
        return activity.getHeadPhotoFileTemp(name);
    }

    static void writeJpeg(File file, int width, int height) throws Exception
    {
        // Writes a blank bitmap of the given size as a JPEG of quality 90, enough for size and
        // EXIF checks.
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void takePicHidesTheKeyboardAndOffersAlbumCameraCancel() throws Exception
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Gives the web view focus and the keyboard, so the second take_pic must hide the keyboard
        // before showing the popup.
        shadowOf(activity).setCurrentFocus(activity.mWebView); // the tap on the page's field
        imm.showSoftInput(activity.mWebView, 0);
        commandFromPage(activity, "{\"cmd\":\"take_pic\"}");
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertTrue(activity.popupWindow.isShowing());
        assertEquals("相册", button(0).getText().toString());
        assertEquals("拍照", button(1).getText().toString());
        assertEquals("取消", button(2).getText().toString());
    }

    @Test
    public void albumPickGoesToTheCrop()
    {
        button(0).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A result without a data Uri must end in the invalid-image toast.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals("图片无效，请重试", ShadowToast.getTextOfLatestToast());

        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(image, crop.getData());
        // Aspect 214:135 with output 856x540, the same ratio four times over, written to the temp
        // file through EXTRA_OUTPUT.
        assertEquals(214, crop.getIntExtra("aspectX", 0));
        assertEquals(135, crop.getIntExtra("aspectY", 0));
        assertEquals(856, crop.getIntExtra("outputX", 0));
        assertEquals(540, crop.getIntExtra("outputY", 0));
        assertEquals(Uri.fromFile(cached(ToumiEntryActivity.mTempFace)), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void cameraPhotoIsTurnedUprightAndCropped() throws Exception
    {
        button(1).performClick();
        // Without the camera feature the button only shows a toast and starts nothing.
        assertEquals("未发现您的摄像头，请确认您的设备存在摄像头再使用此功能", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Registers MediaScanner under the media authority so the camera path's provider call is
        // answered.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        button(1).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File raw = cached("face_raw.jpg");
        // The raw file's path is what the camera path hands the provider, and the provider's Uri
        // is what the camera writes to.
        assertEquals(raw.getPath(), MediaScanner.scanned);
        assertEquals("content://media/external/images/media/1", capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

        // An 80x40 photo tagged as turned by 90 degrees, as a camera would leave it in the raw
        // file.
        writeJpeg(raw, 80, 40); // the camera's photo through that Uri, taken turned by 90 degrees
        ExifInterface exif = new ExifInterface(raw.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Decodes only the bounds; the raw file comes back 20x40, portrait after the turn and half
        // each side of the turned 40x80.
        BitmapFactory.decodeFile(raw.getPath(), bounds);
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The upright raw file itself goes to the crop.
        assertEquals(Uri.fromFile(raw), crop.getData());
    }

    @Test
    public void cameraPhotoIsCroppedWhenTheScreenWasRecreatedForTheResult() throws Exception
    {
        activity = open(false); // the process was killed while the camera ran
        writeJpeg(cached("face_raw.jpg"), 80, 40);
        // The camera result alone must still crop, so the raw and temp paths depend on nothing
        // kept from before.
        activity.onActivityResult(ToumiEntryActivity.ACTIVITY_CAMERA_REQUESTCODE, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(cached("face_raw.jpg")), crop.getData());
        assertEquals(Uri.fromFile(cached(ToumiEntryActivity.mTempFace)), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void croppedPhotoGoesToThePageAndItsOkClearsTheCache() throws Exception
    {
        button(0).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The crop output path is taken from the crop intent, so the test writes where the
        // activity will read.
        File temp = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeJpeg(temp, 856, 540); // the crop's output
        writeJpeg(cached("face_raw.jpg"), 10, 10);

        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The photo goes out through send, so its JSON arrives as the string in data, with a
        // callbackId for the reply.
        JSONObject message = PageCommandsTest.toPage(activity);
        JSONObject data = new JSONObject(message.getString("data"));
        assertEquals("take_pic", data.getString("cmd"));
        assertTrue(data.getString("time").matches("\\d+"));
        // img must equal the unwrapped Base64 of the crop output, byte for byte.
        assertEquals(Base64.encodeToString(Files.readAllBytes(temp.toPath()), Base64.NO_WRAP),
                data.getJSONObject("data").getString("img"));

        // Replying ok to that callbackId is what closes the popup and deletes both files.
        fromPage(activity, new JSONObject().put("responseId", message.getString("callbackId"))
                .put("responseData", "{\"cmd\":\"ok\"}").toString());
        assertNull(activity.popupWindow);
        assertFalse(temp.exists());
        assertFalse(cached("face_raw.jpg").exists());
    }

    @Test
    public void cancelClosesThePopupAndClearsTheCache() throws Exception
    {
        // Both cached files exist before cancel, so their removal shows that cancel deletes them.
        writeJpeg(cached(ToumiEntryActivity.mTempFace), 10, 10);
        writeJpeg(cached("face_raw.jpg"), 10, 10);
        button(2).performClick();
        assertNull(activity.popupWindow);
        assertFalse(cached(ToumiEntryActivity.mTempFace).exists());
        assertFalse(cached("face_raw.jpg").exists());
    }
}
