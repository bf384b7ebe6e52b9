/*
 * Hosts a bridge-enabled WebView that loads the URL given in the launching Intent, optionally
 * under a native title bar, and runs JSON commands sent by the page. onCreate reads the extras,
 * builds the layout, configures the WebView and loads the URL. Messages from the page reach
 * handleMessageFromJS, which can close or go back, open a nested copy of this activity with a
 * title bar, open a store listing, open the dialer or start the photo flow. In the photo flow, a
 * bottom popup offers album or camera; the picked or taken image goes through the system cropper
 * into a temp file under mPath, and uploadImageToWeb sends it Base64-encoded back to the page.
 * When the page answers "ok", the popup closes and the cached files are deleted. fileUtil, the
 * static mTempFace, popupWindow, showTitlebar and exitTime are shared across these steps, so
 * take_pic must run before the popup buttons are used.
 */
package cn.com.fendeLia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fendeLia.utils.Base64Utils;
import cn.com.fendeLia.utils.FileUtil;
import cn.com.fendeLia.utils.Utils2File;
import cn.com.fendeLia.utils.WebPageUtils;
import cn.com.myjsbridge.BridgeHandler;
import cn.com.myjsbridge.BridgeWebView;
import cn.com.myjsbridge.BridgeWebViewClient;
import cn.com.myjsbridge.CallBackFunction;
import cn.com.myjsbridge.DefaultHandler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ToumiEntryActivity extends Activity implements View.OnClickListener
{

    /**
     * Log tag shared by the bridge message and upload-callback logs.
     */
    static final String                TAG                         = ToumiEntryActivity.class.getSimpleName();

    public static final String         ENTRY_URL                   = "entry_url";
    public static final String         SHOW_TITLE_BAR              = "show_title_bar";                                         // 是否显示头部标题
    public static final String         TITLEBAR_LEFT               = "titlebar_left";                                          // 头部标题左汉字
    public static final String         TITLEBAR_MIDDLE             = "titlebar_middle";                                        // 头部标题中间汉字

    /**
     * Built once when the class loads, from the external storage root plus a fixed folder name,
     * and always ends with a separator so names can be appended directly.
     */
    public static final String         APP_DATA_PATH               = Environment.getExternalStorageDirectory().getPath()
                                                                           + File.separator + "toumiRAH5Sdk"
                                                                           + File.separator;
    // 打开系统相册的请求码
    public static final int            ACTIVITY_ALBUM_REQUESTCODE  = 2000;
    // 打开系统照相的请求码
    public static final int            ACTIVITY_CAMERA_REQUESTCODE = 2001;
    // 打开系统裁剪图片的请求码
    public static final int            ACTIVITY_MODIFY_PHOTO_REQUESTCODE = 2002;

    // 剪切后图像的宽（单位px）
    private int                        outputX                     = 856;
    // 剪切后图像的高（单位px）
    private int                        outputY                     = 540;
    /**
     * 214:135 is 856:540 divided by 4, so the crop frame has the same shape as the output size and
     * the cropper need not stretch the image.
     */
    private int                        aspectX                     = 214;
    private int                        aspectY                     = 135;

    private FileUtil                   fileUtil;

    /**
     * Directory for every cached photo; both FileUtil and getHeadPhotoDir build paths from it, so
     * the crop output and the file read back afterwards land in the same folder.
     */
    private String                     mPath                       = APP_DATA_PATH + "imageCache" + "/";
    private String                     WALLPAPER                   = "wallpaper.jpg";
    /**
     * Static, so every instance of this activity, including nested ones opened by addTitlebar,
     * shares one name; take_pic replaces it with a timestamped name on each run.
     */
    public static String                    mTempFace                   = "face_temp.jpg";          // 裁剪后输出圖片文件
    private String                     mRawFace                    = "face_raw.jpg";

    private LinearLayout               linearLayout;
    ProgressBar                        progressbar;

    protected BridgeWebView            mWebView                    = null;
    private String                     url;
    private boolean                    showTitlebar                = false;
    private String                     left_titlebar               = "返回";
    private String                     middle_titlebar             = "入金";

    private TextView                   viewAlbum, viewCamera, viewCancel;
    // 弹出窗口
    PopupWindow                        popupWindow;

    TextView                           middleText, leftText;

    /**
     * Every bridge message that reaches the default handler is routed here, so handleMessageFromJS
     * is the single entry point for page commands.
     */
    private BridgeHandler mDefaultBridgeHandler = new DefaultHandler() {
        @Override
        public void handler(String data, CallBackFunction function)
        {
            handleMessageFromJS(data, function);
        }
    };

    /**
     * Time of the last back press that showed the exit toast; 0 at start, so the first press
     * always shows the toast.
     */
    private long exitTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // init must run before setMainView, because setMainView reads showTitlebar and the title
        // texts that init fills in.
        super.onCreate(savedInstanceState);
        init();
        // ADJUST_RESIZE shrinks the content, and so the WebView, when the keyboard opens, so page
        // inputs stay visible; STATE_HIDDEN keeps the keyboard closed on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Has to come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setMainView();
        // Relies on setMainView having created mWebView; otherwise the null check returns without
        // applying any settings.
        setWebSettings();
        setContentView(linearLayout);

        // Loaded only after the view is attached, with whatever ENTRY_URL carried.
        mWebView.loadUrl(url);

    }

    private void init()
    {

        Intent intent = getIntent();
        if (intent != null) {
            // Each extra that is missing yields the method's default: null for strings and false
            // for the flag.
            url = intent.getStringExtra(ENTRY_URL);
            showTitlebar = intent.getBooleanExtra(SHOW_TITLE_BAR, false);
            left_titlebar = intent.getStringExtra(TITLEBAR_LEFT);
            middle_titlebar = intent.getStringExtra(TITLEBAR_MIDDLE);
        }
    }

    private void setMainView()
    {

        // One MATCH_PARENT params object is shared by the root layout and the WebView.
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(p);
        linearLayout.setGravity(Gravity.TOP);

        // Added first so the bar sits at the very top, above the optional title bar and the
        // WebView.
        setProgressbar(linearLayout);
        if (showTitlebar) {
            setTitleBar(linearLayout, left_titlebar, middle_titlebar);
        }

        mWebView = new BridgeWebView(this);
        mWebView.setLayoutParams(p);
        mWebView.setDefaultHandler(mDefaultBridgeHandler);
        // The bridge client is created with the same WebView it serves.
        mWebView.setWebViewClient(new BridgeWebViewClient(mWebView));

        // Resolves to the nested WebChromeClient below, which shadows the framework class of that
        // name and drives the progress bar.
        mWebView.setWebChromeClient(new WebChromeClient());
        linearLayout.addView(mWebView);

    }

    private void setWebSettings()
    {

        if (mWebView == null) return;

        WebSettings ws = mWebView.getSettings();

        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(false);
        ws.setDomStorageEnabled(true);

        // The contents-debugging switch exists only from API 19, so it is gated on versions above
        // JELLY_BEAN_MR2 and on the app's FLAG_DEBUGGABLE bit, and release builds skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            BridgeWebView.setWebContentsDebuggingEnabled(true);
        }

        // Called after the earlier setSupportZoom(false), so zoom ends up enabled.
        ws.setSupportZoom(true);// 是否支持手势识别缩放
        ws.setBuiltInZoomControls(true);// 设置支持缩放
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
        // Every load goes to the network instead of reusing cached content.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不加载缓存内容
    }

    /**
     * 根据手机的分辨率从 dp的单位 转成为 px(像素)
     */
    private int dip2px(Context context, float dpValue)
    {
        // density is the dp-to-px factor; adding 0.5 before the int cast rounds to nearest, e.g.
        // 48dp at density 3.0 gives 48*3+0.5=144.5, which becomes 144.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    @SuppressWarnings("unused")
    private int px2dip(Context context, float pxValue)
    {
        // Inverse of dip2px with the same round-to-nearest step, e.g. 144px at density 3.0 gives
        // 48.5, which becomes 48.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    private void setTitleBar(View v, String left_text, String middle_text)
    {
        // Only a ViewGroup can take the bar as a child; any other view leaves the layout
        // unchanged.
        if (v == null || !(v instanceof ViewGroup)) return;

        LinearLayout titleBar = new LinearLayout(this);
        // Height is 48dp converted to pixels, so the bar keeps the same physical size at any
        // density.
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(this, 48)));
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setBackgroundColor(Color.rgb(0, 141, 254)); // (r,g,b) = (0, 141,
                                                             // 254), #008DFE
        // 设置左边的标题
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftParams.gravity = Gravity.CENTER_VERTICAL;
        leftParams.setMargins(dip2px(this, 20), 0, 0, 0);
        leftText = new TextView(this);
        leftText.setText(left_text);
        leftText.setTextSize(16);
        leftText.setTextColor(Color.WHITE);
        leftText.setLayoutParams(leftParams);
        // A tap on the left text is handled in onClick: web history goes back first, and the
        // activity finishes only when no history is left.
        leftText.setOnClickListener(this);

        // 设置中间的标题
        LinearLayout.LayoutParams middleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // In a horizontal LinearLayout only the vertical part of CENTER takes effect, so the
        // middle text's horizontal place comes from the fixed 120dp margin after the left text.
        middleParams.gravity = Gravity.CENTER;
        middleParams.setMargins(dip2px(this, 120), 0, 0, 0);
        middleText = new TextView(this);
        middleText.setText(middle_text);
        middleText.setTextSize(16);
        middleText.setTextColor(Color.WHITE);
        middleText.setLayoutParams(middleParams);
        middleText.setOnClickListener(this);

        titleBar.addView(leftText);
        titleBar.addView(middleText);

        ((ViewGroup) v).addView(titleBar);
    }

    private void setProgressbar(View v)
    {
        if (v == null || !(v instanceof ViewGroup)) return;

        // Uses the horizontal style so setProgress draws a filling bar rather than a spinner.
        progressbar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The height of 6 is raw pixels, not dp, so the bar looks thinner on denser screens.
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 6);
        progressbar.setLayoutParams(pbParams);
        // Starts hidden; the nested WebChromeClient shows it while a page loads and hides it again
        // at 100.
        progressbar.setVisibility(View.GONE);
        progressbar.setProgress(0);
        ((ViewGroup) v).addView(progressbar);
    }

    protected void handleMessageFromJS(String data, CallBackFunction function)
    {
        Log.w(TAG, "handleMessageFromJS data: " + data);
        // Empty messages are ignored; anything else must be a JSON object with a "cmd" string, and
        // a missing cmd throws the JSONException caught below, so the message does nothing.
        if (!TextUtils.isEmpty(data)) {

            try {
                JSONObject res = new JSONObject(data);
                if (res == null) return;
                if (res.getString("cmd").equals("close")) {
                    finish();
                }
                else if (res.getString("cmd").equals("back")) {
                    back();
                }
                else if (res.getString("cmd").equals("take_pic")) {
                    // A fresh timestamped name per request means each crop result goes to its own
                    // file, and FileUtil is rebuilt so its temp-file path matches this name.
                    mTempFace = "toumisdk" + System.currentTimeMillis() + ".jpg";
                    fileUtil = new FileUtil(mPath, mTempFace, mRawFace, WALLPAPER);
                    // 拍照前先隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the popup opens so it does not cover the
                    // bottom popup.
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    showPopwindow();
                }
                else if (res.getString("cmd").equals("addTitlebar")) {
                    Intent intent = new Intent(this, ToumiEntryActivity.class);
                    // Expects data.dwURL, optional data.leftText and required data.middleText;
                    // e.g. {"cmd":"addTitlebar","data":{"dwURL":"u","middleText":"m"}} opens a new
                    // instance of this activity on u with a title bar reading the default left
                    // text and "m".
                    JSONObject titlebarData = res.getJSONObject("data");
                    if (titlebarData == null) return;
                    String url = titlebarData.getString("dwURL");
                    if (TextUtils.isEmpty(url)) return;
                    intent.putExtra(ENTRY_URL, url);
                    intent.putExtra(SHOW_TITLE_BAR, true);
                    if ( !TextUtils.isEmpty(titlebarData.optString("leftText"))) {
                        intent.putExtra(TITLEBAR_LEFT, titlebarData.getString("leftText"));
                    }
                    else {
                        intent.putExtra(TITLEBAR_LEFT, "返回");
                    }
                    // getString throws when middleText is absent, so the new screen is not started
                    // in that case.
                    intent.putExtra(TITLEBAR_MIDDLE, titlebarData.getString("middleText"));
                    startActivity(intent);
                }
                else if (res.getString("cmd").equals("openAppStore")) {
                    try {
                        Uri uri = Uri.parse("market://details?id=com.example.app");
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        // Required when starting an activity outside the current task's normal
                        // flow; the catch below covers devices with no activity that handles the
                        // market URI, where only a toast appears.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it);
                    }
                    catch (Exception e) {
                        Toast.makeText(this, "未找到应用商店", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (res.getString("cmd").equals("dial")) {
                    JSONObject dialData = res.getJSONObject("data");
                    if (dialData == null) return;
                    String dial_number = dialData.getString("dial_number");
                    if ( !TextUtils.isEmpty(dial_number)) {
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still has to place the call.
                        Intent it = new Intent(Intent.ACTION_DIAL);
                        it.setData(Uri.parse("tel:" + dial_number));
                        startActivity(it);
                    }
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onBackPressed()
    {
        // Hardware back and the page's "back" command share one path.
        back();
    }

    /**
     * 退出
     */
    private void back()
    {
        // A screen without a title bar needs two presses within two seconds to exit; a nested
        // title-bar screen finishes on the first press.
        if ( !showTitlebar) {
            exitBy2Click();
        }
        else {
            showTitlebar = false;
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilt from the current mPath and mTempFace so the result handlers below always have a
        // FileUtil to read paths from.
        if (fileUtil == null) { // 拍照或选图时进程被回收，界面重建后再取结果
            fileUtil = new FileUtil(mPath, mTempFace, mRawFace, WALLPAPER);
        }

        switch (requestCode) {

            case ACTIVITY_ALBUM_REQUESTCODE:
                if (resultCode == RESULT_OK) {
                    // Only an OK result with a picked image URI goes on to cropping; a cancelled
                    // pick does nothing.
                    if (data.getData() == null) {
                        Toast.makeText(this, "图片无效，请重试", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        cutPhoto(data.getData(), true);
                    }
                }

                break;
            case ACTIVITY_CAMERA_REQUESTCODE:
                if (resultCode == RESULT_OK) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at half width and half height, a quarter of the pixels, e.g. a
                    // 4000x3000 photo becomes 2000x1500, to limit memory use.
                    options.inSampleSize = 2;

                    // The raw photo is read back, rotated by the degree FileUtil.readPictureDegree
                    // reports for it, and saved through FileUtil before the raw file's URI is
                    // passed to the cropper.
                    int degree = FileUtil.readPictureDegree(fileUtil.getHeadPhotoDir() + mRawFace);
                    Bitmap rotateBitmap = FileUtil.rotaingImageView(degree, BitmapFactory.decodeFile(fileUtil.getHeadPhotoDir() + mRawFace, options));
                    fileUtil.saveCutBitmapForCache(rotateBitmap);
                    // 拍照图片保存在 mRawFace 文件中，通过Uri.fromFile方法拿到这个文件的Uri.
                    cutPhoto(Uri.fromFile(fileUtil.getHeadPhotoFileRaw()), true);

                }
                break;
            // The crop result code is not checked; whether the temp file exists is what decides if
            // there is anything to upload, so a cancelled crop that wrote nothing sends nothing.
            case ACTIVITY_MODIFY_PHOTO_REQUESTCODE:
                // 读取裁剪后的临时文件并上传到网页
                File tempFile = getHeadPhotoFileTemp(mTempFace);
                if (tempFile.exists()) {
                    uploadImageToWeb(tempFile.toString());
                }
                break;
            default:
                break;
        }

    }

    /**
     * 获取缓存目录下的指定文件.
     */
    public File getHeadPhotoFileTemp(String fileName)
    {
        // Uses the activity's own directory logic, which must resolve to the same folder FileUtil
        // used as the crop output, or the cropped file would not be found.
        return new File(getHeadPhotoDir() + fileName);
    }

    public String getHeadPhotoDir()
    {
        // With external media removed, the empty result turns every path built from it into a bare
        // file name.
        if (Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        else {
            // The directory is created on every call, so callers never see a missing folder.
            String head_img_dir = mPath;
            // 文件夹不存在，要创建它
            Utils2File.mkdirs(head_img_dir);
            return head_img_dir;
        }
    }

    /**
     * 调用系统的裁剪
     *
     * @param imgUri 需要裁切的图片的Uri地址
     */
    private void cutPhoto(Uri imgUri, boolean cropOne)
    {
        // 调用系统的裁剪功能
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Sent as a generic crop action; whichever installed app handles it writes into
        // EXTRA_OUTPUT, and the result returns with ACTIVITY_MODIFY_PHOTO_REQUESTCODE.
        intent.setDataAndType(imgUri, "image/*");
        intent.putExtra("crop", "true");
        if (cropOne) { // 如果是用来剪裁用户头像
            // 设置宽高比例
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
            // 设置裁剪图片宽高
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
            // Lets the cropper scale the selected region up or down to exactly outputX by outputY.
            intent.putExtra("scale", true);
            // 设值为false，是拿不到data的
            intent.putExtra("return-data", false);
            // 设置图片存放的路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileUtil.getHeadPhotoFileTemp()));
            // Requests PNG output while the temp file name ends in .jpg; the upload reads the file
            // by path, whatever its format.
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
        }
        else {
            // The other branch sets no aspect or size, so any crop shape is kept, and it writes to
            // the wallpaper file instead of the temp file.
            intent.putExtra("scale", "true");
            // 设置图片存放的路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileUtil.getWallPaperFile()));
        }
        // 启动这个截图的intent
        startActivityForResult(intent, ACTIVITY_MODIFY_PHOTO_REQUESTCODE); // 设定修改头像
    }

    private void uploadImageToWeb(String imagePath)
    {
        // The whole cropped image is Base64-encoded in memory and nested as {"img": ...} inside a
        // take_pic message tagged with the current time.
        String imageStr = Base64Utils.getImageStr(imagePath);
        String imgStr = WebPageUtils.getJsonString("img", imageStr);
        String strJson = WebPageUtils.getJsonString("take_pic", Long.toString(System.currentTimeMillis()), imgStr);
        try {
            // Parsing the built string first means a malformed message throws here and nothing is
            // sent to the page.
            JSONObject message = new JSONObject(strJson);
            mWebView.send(message.toString(), new CallBackFunction() {
                @Override
                public void onCallBack(String data)
                {
                    Log.w(TAG, "upload image, back data from js: " + data);
                    if (TextUtils.isEmpty(data)) return;

                    try {
                        JSONObject jsonObj = new JSONObject(data);
                        // Only an "ok" cmd from the page closes the popup and deletes the cached
                        // files; any other reply leaves both in place.
                        if (jsonObj.getString("cmd").equals("ok")) {
                            closePopupWindow();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPopwindow()
    {
        // 创建弹出窗口的视图
        LinearLayout viewGroup = new LinearLayout(this);
        viewGroup.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // These setTop/setBottom/setLeft/setRight calls set positions directly and do not act as
        // layout params or margins.
        viewGroup.setTop(10);
        viewGroup.setOrientation(LinearLayout.VERTICAL);

        // 弹出窗口视图的相册按钮
        viewAlbum = new Button(this);
        viewAlbum.setOnClickListener(this);
        viewAlbum.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        viewAlbum.setText("相册");
        viewAlbum.setTop(100);
        viewAlbum.setBottom(10);
        viewAlbum.setLeft(200);
        viewAlbum.setRight(20);

        // 弹出窗口视图的照相按钮
        viewCamera = new Button(this);
        viewCamera.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        viewCamera.setText("拍照");
        viewCamera.setTop(10);
        viewCamera.setOnClickListener(this);

        // 弹出窗口视图的取消按钮
        viewCancel = new Button(this);
        // 设置布局参数
        viewCancel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        viewCancel.setText("取消");
        viewCancel.setTop(10);
        viewCancel.setOnClickListener(this);

        // 将创建的视图加到LinearLayout中
        viewGroup.addView(viewAlbum);
        viewGroup.addView(viewCamera);
        viewGroup.addView(viewCancel);

        // 创建弹出窗体
        popupWindow = new PopupWindow(viewGroup, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, together with the background drawable set below, let a
        // touch outside the popup or the back key dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();

        // The ARGB value gives the popup a partly transparent dark backdrop.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        popupWindow.setBackgroundDrawable(dw);
        // 显示在屏幕底部
        popupWindow.showAtLocation(progressbar, Gravity.BOTTOM, 0, 0);
    }

    public void onClick(View v)
    {
        // The popup buttons and leftText are compared by identity, since all of them share this
        // one listener.
        if (v == viewAlbum) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            // Picks from external image storage; the chosen URI comes back in onActivityResult
            // under ACTIVITY_ALBUM_REQUESTCODE.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, ACTIVITY_ALBUM_REQUESTCODE);
        }
        else if (v == viewCamera) {
            // 如果有相机
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 下面这句指定调用相机拍照后的照片存储的路径
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileUtil.getHeadPhotoFileRaw()));
                // 防止拍照照片旋转
                intent.putExtra("orientation", 0);
                // Because EXTRA_OUTPUT is set, the camera writes the full photo to the raw file,
                // and the result handler reads that file rather than any bitmap in the returned
                // Intent.
                startActivityForResult(intent, ACTIVITY_CAMERA_REQUESTCODE);
            }
            else {
                Toast.makeText(this, "未发现您的摄像头，请确认您的设备存在摄像头再使用此功能", Toast.LENGTH_SHORT).show();
            }
        }
        else if (v == viewCancel) {
            closePopupWindow();
        }
        else if (v == leftText) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
            else {
                finish();
            }
        }

    }

    /**
     * popupWindow is set to null so a later call does not dismiss it twice; the cached files are
     * deleted even when no popup is showing.
     */
    final void closePopupWindow()
    {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        deleteData();
    }

    private void deleteData()
    {
        // 删除缓存图片
        // mTempFace文件
        File tempFile = getHeadPhotoFileTemp(mTempFace);
        // Only the temp and raw files in mPath are removed; the wallpaper file is left in place.
        if (tempFile.exists()) {
            tempFile.delete();
        }
        // 删除raw文件
        File rawFile = getHeadPhotoFileTemp(mRawFace);
        if (rawFile.exists()) {
            rawFile.delete();
        }
    }

    private void exitBy2Click()
    {
        // 判断2次点击事件时间
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次退出投米RA", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        }
        else {
            finish();
        }
    }

    // 根据网页加载进度显示或隐藏进度条
    public class WebChromeClient extends android.webkit.WebChromeClient
    {

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Progress reaches 100 once a load completes; any lower value makes the bar visible
            // again, so each new navigation shows it from its first progress event.
            if (newProgress == 100) {
                if (progressbar != null) {
                    progressbar.setVisibility(View.GONE);
                }
            }
            else {
                if (progressbar != null) {
                    if (progressbar.getVisibility() == View.GONE)
                        progressbar.setVisibility(View.VISIBLE);
                    progressbar.setProgress(newProgress);
                }
            }
            super.onProgressChanged(view, newProgress);
        }

    }
}
