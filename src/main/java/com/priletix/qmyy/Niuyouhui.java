/*
 * Hosts the Unity player and gives the game Java methods for reading packaged assets, asking for
 * storage permission, vibrating, using the clipboard, posting notifications, WeChat login and
 * sharing, installing an APK, saving images to the gallery, opening a payment web page and
 * charging through BXPay. Asynchronous results go back to Unity as a JSON string of the form
 * {"func": name, "argv": [...]}, sent to the object "Luaer" and its method "OnJavaCallback".
 * onCreate must run before the other methods, because it sets Instance, the notification manager
 * and the WeChat SDK hookup. Three request codes link the steps: 321 for the storage permission
 * request, 123 for the return from app settings, and REQUESTCODE for a return from an external
 * payment app.
 */
package com.priletix.qmyy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bx.pay.BXPay;
import com.bx.pay.backinf.PayCallback;
import com.elrofen.niuyouhui.wxapi.WechatSDK;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.radiumsoftware.unitywebviewexample.ExtendedUnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Niuyouhui extends ExtendedUnityPlayerActivity implements WechatSDK.IWechatEvent, PayCallback {
    /**
     * Set to the running activity in onCreate, so static code can reach it. It stays null until
     * then.
     */
    public static Niuyouhui Instance = null;
    WebView m_webView;

    /**
     * Created on first use by showProgress and reused afterwards. It is not cancelable, so only
     * removeProgress closes it.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the go-to-settings dialog, so onActivityResult can dismiss it once the permission has
     * been granted in settings.
     */
    private AlertDialog dialog;
    /**
     * Request code for external scheme intents fired from the payment WebView. onActivityResult
     * closes the progress dialog only for this code.
     */
    private static final int REQUESTCODE = 1;

    /**
     * Handle returned by ReadAssertFileAnsy. A worker thread fills the fields while the caller
     * polls the getters until IsDown returns true.
     */
    public class AnsyInputStreamOperation
    {
        /**
         * The fields are volatile so that values written by the worker thread are visible to the
         * thread that polls them.
         */
        protected volatile float _Progress = 0;
        protected volatile boolean _IsDown = false;
        protected volatile String _Error = null;
        protected volatile byte[] _Data = null;

        public float GetProgress() { return _Progress; }
        public boolean IsDown() { return _IsDown; }
        public String GetError() { return _Error; }
        public byte[] GetData()  { return _Data; }
    }

    static final int RequireReadPhoneStatePermission = 111;
    NotificationManager notificationManager = null;
    Vibrator mVibrator = null;
    /**
     * Vibrator pattern in milliseconds, read as wait, on, off: wait 100, vibrate 80, then 200 of
     * silence. StartVibrator plays it once.
     */
    static long[] mVibratorParams = {100,80,200};
    /**
     * Fetched on first use on the UI thread and shared by both CopyToClipboard overloads.
     */
    ClipboardManager myClipboard = null;
    /**
     * Set by the first InitWechat call, before the SDK is initialised, so later calls skip
     * initialisation whatever the first call returned.
     */
    boolean inited = false;

    Payment mPayment = null;

    /**
     * Sets Instance first, then asks for storage permission if needed, initialises voice and
     * WeChat, caches the notification manager and starts NotifactionServer.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Instance = this;

        // Runtime permissions exist only from API 23. Below that, the manifest grant is enough and
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("QMYY", "=================获取权限=======================");

            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                startRequestPermission();
            } else {
                Log.i("QMYY", "============已经获取权限====================");
            }
        }
        GCloudVoiceEngine.getInstance().init(this.getApplicationContext(), this);
        // The activity is passed twice: as the context and as the IWechatEvent that receives
        // OnWechatLoginEvent and OnWechatShareEvent.
        WechatSDK.GetInstance().OnCreate(this, this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // StopNotifactionServer stops this service with an Intent for the same class.
        startService(new Intent(this, NotifactionServer.class));
    }

    /**
     * Does not ask for anything. It returns true below API 23 and otherwise reports whether
     * WRITE_EXTERNAL_STORAGE is granted now.
     */
    public boolean getRequest ()
    {
        Log.i("QMYY","-------获得权限-----");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Single-entry array. onActivityResult reads permissions[0] to check the grant again after the
     * return from settings.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Shown when the user refused but may still be asked. The only button asks again, and because
     * the dialog is not cancelable the user must take that path.
     */
    private void showDialogTipUserRequestPermission() {

        new AlertDialog.Builder(this)
                .setTitle("存储权限不可用")
                .setMessage("由于养鱼需要获取存储空间，为您存储个人信息；\n否则，您将无法正常使用程序！")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRequestPermission();
                    }
                }).setCancelable(false).show();
    }

    private void startRequestPermission() {
        // Request code 321. A refusal is answered in onRequestPermissionsResult with the ask-again
        // or the settings dialog; callers re-check the permission (getRequest, SaveImageToGallery).
        ActivityCompat.requestPermissions(this, permissions, 321);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Uses checkCallingOrSelfPermission, so it also answers for a binder caller. In this activity
     * it checks the app itself.
     */
    public boolean CheckPermission (String permission)
    {
        int ret = this.checkCallingOrSelfPermission (permission);
        return ret == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Results arrive in onRequestPermissionsResult, which reacts only to code 321. Any other
     * requestCode is passed to super and nothing else happens.
     */
    @SuppressLint("NewApi")
    public void RequirePermission (String permission, int requestCode)
    {
        requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Reacts only to a refused storage request (code 321). A grant, or a result with an empty
     * array (the request was interrupted), needs no action here.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because startRequestPermission asks for one
        // permission.
        if (requestCode == 321 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(permissions[0])) showDialogTipUserRequestPermission();
            else showDialogTipUserGoToAppSettting();
        }
    }

    /**
     * Shown when Android will not show the request again. "Open" sends the user to the app
     * settings with request code 123, and the negative button only closes the dialog.
     */
    private void showDialogTipUserGoToAppSettting() {

        dialog = new AlertDialog.Builder(this)
                .setTitle("存储权限不可用")
                .setMessage("请在-应用设置-权限-中，允许本软件使用存储权限来保存用户数据")
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).show();
    }

    /**
     * Opens this package's settings page. The request code 123 makes onActivityResult check the
     * permission again on return.
     */
    protected void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

    /**
     * Reads a whole asset into memory, sizing the buffer with available(). It returns null if the
     * asset cannot be opened. If reading fails after that, it returns the allocated buffer, which
     * is only partly filled.
     */
    public byte[] ReadAssertFile (String file)
    {
        byte[] buffer = null;
        InputStream in = null;
        try {
            in = this.getAssets().open(file);
            // For an asset stream, available() is used as the full length. A 0-byte asset gives an
            // empty array.
            int len = in.available();
            buffer = new byte[len];
            new DataInputStream(in).readFully(buffer);
        } catch (IOException e) {
            e.printStackTrace();

        }finally{
            if ( in != null ) try { in.close(); } catch ( IOException e) { e.printStackTrace(); }
        }
        return buffer;
    }

    /**
     * Opening the asset is the test: a missing file throws, so ret stays false. The stream is
     * closed again straight away.
     */
    public boolean ExistsAssertFile (String file)
    {
        InputStream in = null;
        boolean ret = false;
        try {
            in = this.getAssets().open(file);
            ret = in != null;
        } catch (IOException e) {
            if ( in != null ) try { in.close(); } catch ( IOException ee) {}
        }finally{
            if ( in != null ) try { in.close(); } catch ( IOException ex) {}
        }
        return ret;
    }

    /**
     * Returns the available() count of the asset, or -1 if it cannot be opened.
     */
    public int GetAssertFileSize (String file)
    {
        InputStream in = null;
        int ret = -1;
        try {
            in = this.getAssets().open(file);
            ret = in.available();
        } catch (IOException e) {
            e.printStackTrace();

        }finally{
            if ( in != null ) try { in.close(); } catch ( IOException e) { e.printStackTrace(); }
        }
        return ret;
    }

    /**
     * Reads an asset on a new thread in chunks of maxReadLength bytes, updating progress after
     * each chunk, and returns the handle at once. Example: totalLen 250, maxReadLength 100 reads
     * 100, 100 and 50 bytes, with progress 0.4, 0.8 and 1.0.
     */
    public AnsyInputStreamOperation ReadAssertFileAnsy (final String file, final int maxReadLength)
    {
        final AnsyInputStreamOperation op = new AnsyInputStreamOperation();
        new Thread() {
            public void run() {
                InputStream in = null;
                try {
                    in = Niuyouhui.this.getAssets().open(file);
                    int totalLen = in.available();
                    int startPos = 0;
                    int endPos = startPos + maxReadLength;
                    // The full-size array is allocated before any chunk is read, so GetData is
                    // non-null while the read is still running and holds the data copied so far.
                    op._Data = new byte[totalLen];

                    do {
                        if ( endPos > totalLen )
                            endPos = totalLen;
                        byte[] tmp = new byte[endPos - startPos];
                        new DataInputStream(in).readFully(tmp);
                        // Progress is set before the chunk is copied into _Data. A reader that
                        // sees 1.0 should still wait for IsDown before using the data.
                        op._Progress = (endPos + 0.0f) / totalLen;
                        System.arraycopy(tmp, 0, op._Data, startPos, tmp.length);

                        startPos = endPos;
                        endPos = startPos + maxReadLength;
                    }
                    while (startPos < totalLen);
                } catch (IOException e) {
                    e.printStackTrace();
                    op._Error = e.getMessage();
                } finally {
                    if (in != null) try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Set in finally, so IsDown turns true on success and on error alike. Check
                    // GetError to tell them apart.
                    op._IsDown = true;
                }
            }
        }.start();
        return op;
    }

    /**
     * Gets the Vibrator only if VIBRATE is granted. Without it, nothing is cached and each call
     * checks again and logs.
     */
    public void StartVibrator ()
    {
        if ( mVibrator == null) {
            if (CheckPermission(Manifest.permission.VIBRATE)) mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            else Log.i("Niuniu", "not have android.permission.VIBRATE permission");
        }
        if( mVibrator != null )mVibrator.vibrate(mVibratorParams, -1);
        else Log.i("Niuniu", "mVibrator == null");
    }

    /**
     * Clipboard access is posted to the UI thread, so the call returns before the copy happens.
     * The clip label is the fixed text "Label".
     */
    public void CopyToClipboard (final String content)
    {
        this.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (myClipboard == null) {
                    myClipboard = (ClipboardManager) getSystemService(Service.CLIPBOARD_SERVICE);
                }
                ClipData myClip = ClipData.newPlainText("Label", content);
                myClipboard.setPrimaryClip(myClip);
            }
        });
    }

    public void CopyToClipboard (final String label, final String content)
    {
        this.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (myClipboard == null) {
                    myClipboard = (ClipboardManager) getSystemService(Service.CLIPBOARD_SERVICE);
                }
                ClipData myClip = ClipData.newPlainText(label, content);
                myClipboard.setPrimaryClip(myClip);
            }
        });
    }

    /**
     * Exposes the resource id so callers can pass it as a share thumbnail or icon.
     */
    public static int GetAppIconId ()
    {
        return R.drawable.app_icon;
    }

    /**
     * flag is the notification id: sending again with the same flag replaces the earlier
     * notification. This depends on notificationManager having been set in onCreate.
     */
    public void SendNotification (String ticker, String title, String message, int flag)
    {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setClass(this, Niuyouhui.class);

        // Every notification uses request code 10086 and the same intent, so they share one
        // PendingIntent. Tapping any of them opens this activity, and auto-cancel removes the
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 10086, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent).setAutoCancel(true);

        Notification notify = builder.build();
        notificationManager.notify( flag, notify);
    }

    /**
     * Return codes: 0 ok, -1 InitSDK failed, -2 HasInstallWechat gave -1, -3 it gave 0. Only the
     * first call does any work, and every later call returns 0.
     */
    public int InitWechat (String appId)
    {
        int result = 0;
        // Because inited is set before the checks run, a failed first attempt is not retried. A
        // second call returns 0.
        if ( !inited ) {
            inited = true;
            boolean ret = WechatSDK.GetInstance().InitSDK(appId);
            if (ret == false) result = -1;
            else {
                int state = WechatSDK.GetInstance().HasInstallWechat();
                if (state == -1) result = -2;
                else if (state == 0) result = -3;
            }
        }
        return result;
    }

    /**
     * Adds -4 for a failed Login to InitWechat's codes. Any nonzero init code is returned without
     * trying to log in. The login result arrives later in OnWechatLoginEvent.
     */
    public int LoginWechat (String appId)
    {
        int ret = InitWechat( appId );
        if ( ret == 0 )
        {
            boolean result = WechatSDK.GetInstance().Login();
            if (result == false) ret = -4;
            else ret = 0;
        }
        return ret;
    }


    /**
     * Forwards the WeChat login result to Unity. Example: errCode 0 and code "abc" send
     * {"func":"onRequestLoginResult","argv":[0,"abc"]}.
     */
    @Override
    public void OnWechatLoginEvent(int errCode, String code) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("func", "onRequestLoginResult");
            JSONArray argv = new JSONArray();
            // argv is put into obj before it is filled. obj keeps the same array object, so the
            // later puts still show up in toString.
            obj.put("argv", argv);
            argv.put(errCode);
            argv.put(code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("Luaer", "OnJavaCallback", obj.toString());
    }

    /**
     * Same message form as the login event, with only errCode in argv, for example
     * {"func":"onRequestShareResult","argv":[-2]}.
     */
    @Override
    public void OnWechatShareEvent(int errCode) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("func", "onRequestShareResult");
            JSONArray argv = new JSONArray();
            obj.put("argv", argv);
            argv.put(errCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("Luaer", "OnJavaCallback", obj.toString());
    }

    /**
     * These overloads pass straight through to WechatSDK. The int form gives a thumbnail resource
     * id, such as GetAppIconId, and the String form a thumbnail path.
     */
    public void ShareToWechatSession (final String url, final String title, final String desc)
    {
        WechatSDK.GetInstance().ShareToSession(url, title, desc);
    }

    public void ShareToWechatSession (final String url, final String title, final String desc, final int imgid)
    {
        WechatSDK.GetInstance().ShareToSession(url, title, desc, imgid);
    }

    public void ShareToWechatSession (final String url, final String title, final String desc, final String imgpath)
    {
        WechatSDK.GetInstance().ShareToSession(url, title, desc, imgpath);
    }

    public void ShareToWechatTimeline (final String url, final String title, final String desc)
    {
        WechatSDK.GetInstance().ShareToTimeline(url, title, desc);
    }

    public void ShareToWechatTimeline (final String url, final String title, final String desc, final int imgid)
    {
        WechatSDK.GetInstance().ShareToTimeline(url, title, desc, imgid);
    }

    public void ShareToWechatTimeline (final String url, final String title, final String desc, final String imgpath)
    {
        WechatSDK.GetInstance().ShareToTimeline(url, title, desc, imgpath);
    }

    /**
     * Returns WechatSDK's int result unchanged. imgpath is the picture to share, and the last
     * argument, when present, selects the thumbnail.
     */
    public int ShareImageToWechatSession (final String imgpath, final String title, final String desc)
    {
        return WechatSDK.GetInstance().ShareImageToSession(imgpath, title, desc);
    }

    public int ShareImageToWechatSession (final String imgpath, final String title, final String desc, final int imgid)
    {
        return WechatSDK.GetInstance().ShareImageToSession(imgpath, title, desc, imgid);
    }

    public int ShareImageToWechatSession (final String imgpath, final String title, final String desc, final String thumpath)
    {
        return WechatSDK.GetInstance().ShareImageToSession(imgpath, title, desc, thumpath);
    }

    public int ShareImageToWechatTimeline (final String imgpath, final String title, final String desc)
    {
        return WechatSDK.GetInstance().ShareImageToTimeline(imgpath, title, desc);
    }

    public int ShareImageToWechatTimeline (final String imgpath, final String title, final String desc, final int imgid)
    {
        return WechatSDK.GetInstance().ShareImageToTimeline(imgpath, title, desc, imgid);
    }

    public int ShareImageToWechatTimeline (final String imgpath, final String title, final String desc, final String thumpath)
    {
        return WechatSDK.GetInstance().ShareImageToTimeline(imgpath, title, desc, thumpath);
    }

    /**
     * Returns null unless external storage is mounted, so callers must check for null before
     * building paths.
     */
    public String GetSDCardPath()
    {
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    /**
     * Returns false without doing anything if the file is missing. Otherwise it starts the package
     * installer with a file URI and returns true, even if the install is later cancelled.
     */
    public boolean InstallNewApk ( String path )
    {
        boolean ret = false;
        File f = new File(path);
        if ( f.exists() == true) {
            ret = true;

            // The directory is made readable and executable for all, and the file readable for
            // all, so that the installer, a separate app, can reach the file by its plain file
            // path.
            File pf = f.getParentFile();
            pf.setWritable(true,true);
            pf.setReadable(true, false);
            pf.setExecutable(true, false);

            f.setWritable( true, true );
            f.setReadable(true,false);
            f.setExecutable(true, false);

            Intent in = new Intent();
            in.setAction("android.intent.action.VIEW");
            in.addCategory("android.intent.category.DEFAULT");
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            startActivity(in);
        }
        return ret;
    }

    /**
     * Copies the share images s1 to s4 from assets into the external Share folder if they are not
     * already there, then starts WeChat's timeline share screen with them and msg. It returns
     * false for a null msg, a Share folder that cannot be created, or a start failure.
     */
    public boolean ShareToWechatTimeline (final String msg)
    {
        if ( msg == null ) return false;
        String filePath = this.getExternalFilesDir(null) + "/Share/root.png";
        File f = new File(filePath);
        // root.png is looked for in the external files dir first, then in internal files. dir
        // follows whichever path was chosen.
        if (!f.exists())
            f = new File( this.getFilesDir() + "/Share/root.png" );

        File dir = f.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // s1 to s4 are always copied to the external Share directory.
        new File(this.getExternalFilesDir(null) + "/Share").mkdirs();

        // If the directory still does not exist after mkdirs, nothing is shared and the method
        // returns false.
        if (dir.exists()) {
            dir.setWritable(true, true);
            dir.setReadable(true, false);
            dir.setExecutable(true, false);

            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            String s1 = this.getExternalFilesDir(null) + "/Share/s1.jpg";
            File s1file = new File(s1);
            if (!s1file.exists()) {
                try (InputStream assetsShareImage = this.getAssets().open("Share/s1.jpg");
                     FileOutputStream out = new FileOutputStream(s1file)) {
                    // The first read uses a 100 KB buffer and later reads use 10 KB. Each read
                    // writes only len bytes, so the buffer size does not change the copied
                    // content.
                    byte[] data = new byte[100 * 1024];
                    int len = assetsShareImage.read(data, 0, data.length);
                    while (len > 0) {
                        out.write(data, 0, len);
                        data = new byte[10 * 1024];
                        len = assetsShareImage.read(data, 0, data.length);
                    }
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A copy that fails midway is deleted, so the next call tries again instead of
                    // sharing a truncated image.
                    if (s1file.exists()) {
                        s1file.delete();
                    }
                }
            }

            if (s1file.exists()) {
                s1file.setWritable(true, true);
                // Made readable by all because the receiving app gets a file URI.
                s1file.setReadable(true, false);
                imageUris.add(Uri.fromFile(s1file));
            }

            // The URI order is s1, root.png (when present), s2, s3, s4. A missing image is left
            // out and the rest are still shared.
            if (f.exists()) {
                f.setWritable(true, true);
                f.setReadable(true, false);
                imageUris.add(Uri.fromFile(f));
            }

            String s2 = this.getExternalFilesDir(null) + "/Share/s2.jpg";
            File s2file = new File(s2);

            if (!s2file.exists()) {
                try (InputStream assetsShareImage = this.getAssets().open("Share/s2.jpg");
                     FileOutputStream out = new FileOutputStream(s2file)) {
                    byte[] data = new byte[100 * 1024];
                    int len = assetsShareImage.read(data, 0, data.length);
                    while (len > 0) {
                        out.write(data, 0, len);
                        data = new byte[10 * 1024];
                        len = assetsShareImage.read(data, 0, data.length);
                    }
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (s2file.exists()) {
                        s2file.delete();
                    }
                }
            }
            if (s2file.exists()) {
                s2file.setWritable(true, true);
                s2file.setReadable(true, false);
                imageUris.add(Uri.fromFile(s2file));
            }

            String s3 = this.getExternalFilesDir(null) + "/Share/s3.jpg";
            File s3file = new File(s3);

            if (!s3file.exists()) {
                try (InputStream assetsShareImage = this.getAssets().open("Share/s3.jpg");
                     FileOutputStream out = new FileOutputStream(s3file)) {
                    byte[] data = new byte[100 * 1024];
                    int len = assetsShareImage.read(data, 0, data.length);
                    while (len > 0) {
                        out.write(data, 0, len);
                        data = new byte[10 * 1024];
                        len = assetsShareImage.read(data, 0, data.length);
                    }
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (s3file.exists()) {
                        s3file.delete();
                    }
                }
            }
            if (s3file.exists()) {
                s3file.setWritable(true, true);
                s3file.setReadable(true, false);
                imageUris.add(Uri.fromFile(s3file));
            }

            String s4 = this.getExternalFilesDir(null) + "/Share/s4.jpg";
            File s4file = new File(s4);

            if (!s4file.exists()) {
                try (InputStream assetsShareImage = this.getAssets().open("Share/s4.jpg");
                     FileOutputStream out = new FileOutputStream(s4file)) {
                    byte[] data = new byte[100 * 1024];
                    int len = assetsShareImage.read(data, 0, data.length);
                    while (len > 0) {
                        out.write(data, 0, len);
                        data = new byte[10 * 1024];
                        len = assetsShareImage.read(data, 0, data.length);
                    }
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (s4file.exists()) {
                        s4file.delete();
                    }
                }
            }
            if (s4file.exists()) {
                s4file.setWritable(true, true);
                s4file.setReadable(true, false);
                imageUris.add(Uri.fromFile(s4file));
            }

            // The share goes straight to the named component in com.tencent.mm. msg travels in the
            // extra "Kdescription", and the images in EXTRA_STREAM.
            try {
                Intent intent = new Intent();
                ComponentName comp = new ComponentName(
                        "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                intent.putExtra("Kdescription", msg);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                startActivity(intent);
                // true only means the activity started. Whether the share completes is not
                // reported.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public void StopNotifactionServer()
    {
        Intent i = new Intent(this, NotifactionServer.class);
        this.stopService(i);
    }

    /**
     * Returns silently on API 23 and above if storage permission is missing. The caller gets no
     * result either way.
     */
    public void SaveImageToGallery (String path)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("QMYY", "=================获取权限=======================");

            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        Class<?> m_ClassUnityPlayer;
        try {
            // Reads the static UnityPlayer.currentActivity by reflection. The argument to get is
            // ignored for a static field.
            m_ClassUnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field m_CurrentActivityFieldUnityPlayer = m_ClassUnityPlayer.getField("currentActivity");

            Activity unityPlayer = (Activity) m_CurrentActivityFieldUnityPlayer.get(m_ClassUnityPlayer);
            File imageFile = new File(path);

            Log.i("SaveImageToGallery", imageFile.getPath() + "--" + imageFile.length());
            try {
                // insertImage copies the file into the media store under its file name. A missing
                // file is caught here, and the broadcast below still runs.
                MediaStore.Images.Media.insertImage(unityPlayer.getContentResolver(), imageFile.getAbsolutePath(), imageFile.getName(), null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Log.i("SaveImageToGallery", imageFile.getPath() + "--" + imageFile.length());
            // Asks the media scanner to index the file by its file URI.
            unityPlayer.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imageFile.getPath())));
        }catch (Exception e){
            Log.e("SaveImageToGallery", e.getMessage());
        }
    }

    /**
     * On the UI thread, shows a progress dialog and loads url into a new WebView whose client
     * sends payment and other app schemes to the system. CloseWebViewByWeChat destroys it.
     */
    public void OpenWebViewByWeChat(  String url ){//跳轉到微信
        Log.i("QMYY", "===============openView==============="+url);
        final String URL = url;
        runOnUiThread(new Runnable() {
            @Override //异步
            public void run() {
                showProgress("正在抵达安全支付……");

                // A new WebView replaces the earlier one in m_webView each time. JavaScript is
                // enabled for the payment page.
                m_webView = new WebView(Niuyouhui.this);//实例
                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.getSettings().setBlockNetworkImage(false);

                m_webView.getSettings().setBuiltInZoomControls(true);//允许伸缩
                m_webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.i("QMYY", "===============内置浏览器==============="+url);
                        if(url != null)
                        {
                            // Any URL that contains "weixin" anywhere, for example an https link
                            // with "weixin" in its path, is also handed to the system, not just
                            // the listed schemes.
                            try {
                                // 支付等外部协议交给系统打开
                                if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("mailto://") || url.startsWith("tel://") || url.startsWith("gateway://") || url.startsWith("zhifuka://") || url.startsWith("weixin://wap/pay?") || url.indexOf("weixin") > -1) {
                                    Log.i("qmyy","---------------------");
                                    // Started for a result with REQUESTCODE, so a cancel in the
                                    // other app closes the progress dialog in onActivityResult.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivityForResult(intent, REQUESTCODE);
                                    return true;
                                }
                            } catch (Exception e) {
                                // If no app can handle the scheme, false lets the WebView try to
                                // load it itself.
                                return false;
                            }
                            // Ordinary links are loaded in the same WebView, so they stay inside
                            // it.
                            view.loadUrl(url);
                            return true;
                        }

                        return false;
                    }

                });
                m_webView.loadUrl(URL);//開始加載
            }
        });
    }

    /**
     * Handles two returns: from app settings (123), where the permission is checked again, and
     * from an external payment app (REQUESTCODE), where a cancel closes the progress dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("QMYY", "  callback  requestCode ："+requestCode + "   " + resultCode + "   " + data);
        // Dismisses the settings dialog and shows a toast only if the permission is now granted.
        // If it is still refused, the dialog stays up.
        if (requestCode == 123)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                int permissionCheck = ContextCompat.checkSelfPermission(this, permissions[0]);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    if( dialog != null && dialog.isShowing() ){
                        dialog.dismiss();
                    }
                    Toast.makeText(this, "权限获取成功", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Only RESULT_CANCELED closes the progress dialog. Any other result leaves it showing.
        if( resultCode == RESULT_CANCELED && requestCode == REQUESTCODE ){
            removeProgress();
        }
    }

    /**
     * 显示进度
     *@param message
     */
    public void showProgress(String message){
        // Creates the dialog once. Later calls only change its message, and show it again if it
        // was closed.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, 0);
            progressDialog.setCancelable(false);
        }
        if (progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        } else {
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }
    /**
     *关闭进度
     */
    public void removeProgress() {
        // Safe to call when no dialog exists or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * m_webView must first be created by OpenWebViewByWeChat. Like opening, this runs on the UI
     * thread. The field still refers to the destroyed view afterwards.
     */
    public void CloseWebViewByWeChat()//摧毁当前窗口
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView.removeAllViews();
                m_webView.destroy();
            }
        });
    }

    /**
     * Holds the same strings that Charge takes as parameters.
     */
    class Payment
    {
        public String orderId;
        public String itemId;
        public String itemName;
        public String itemType;
        public String amount;
        public String uuid;
    }

    /**
     * Starts a BXPay payment for itemId. The outcome arrives later in pay(Map), which passes it on
     * to Unity.
     */
    public void Charge( String orderId, String itemId, String itemName, String itemType, String amount, String uuid )
    {
        Log.i("QMYY", "charge:"+orderId + " " + itemId + " " + itemName +  " " + amount + " " + uuid);
        BXPay pay = new BXPay(this);
        Map<String,String> productInfo = new HashMap<String,String>();
        // orderId, uuid and itemType are attached only when non-null, while itemId is always put.
        // itemName and amount are only logged.
        if ( orderId != null ) productInfo.put("orderId",orderId);
        if ( uuid != null ) productInfo.put("uuid",uuid);
        if ( itemType != null ) productInfo.put("itemType",itemType);
        productInfo.put("itemId",itemId);
        pay.setDevPrivate(productInfo);
        // This activity is the PayCallback, so the result comes back through pay(Map) below.
        pay.pay(itemId,this);
    }

    /**
     * Reads six string fields from the result map and forwards them to Unity in that order as argv
     * of "onChargeCallback".
     */
    @Override
    public void pay(Map resultInfo){
        String result = (String) resultInfo.get("result");
        String payType = (String) resultInfo.get("payType");
        String payCode = (String) resultInfo.get("payCode");
        String price = (String) resultInfo.get("price");
        String logCode = (String) resultInfo.get("logCode");
        String showMsg = (String) resultInfo.get("showMsg");
        Log.i("Niuyouhui", "pay:" + result + " " + payType + " " + payCode + " " + price + " " + logCode + " " + showMsg);
        // An "error" result while READ_PHONE_STATE is not granted is reported as "permission".
        // Example: result "error" without the grant sends argv ["permission", ...].
        if (!CheckPermission(Manifest.permission.READ_PHONE_STATE) && result.equals("error")) { // report a missing READ_PHONE_STATE permission
            result = "permission";
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("func", "onChargeCallback");
            JSONArray argv = new JSONArray();
            obj.put("argv", argv);
            argv.put(result);
            argv.put(payType);
            argv.put(payCode);
            argv.put(price);
            argv.put(logCode);
            argv.put(showMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Delivered to the same Unity receiver as the WeChat events. The func field tells them
        // apart.
        UnityPlayer.UnitySendMessage("Luaer", "OnJavaCallback", obj.toString());
    }
}
