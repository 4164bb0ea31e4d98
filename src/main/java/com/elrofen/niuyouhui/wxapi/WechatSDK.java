/*
 * Wraps the WeChat OpenSDK IWXAPI behind a singleton: the host calls OnCreate with an Activity and
 * a listener, then InitSDK to create and register the api object, after which login and share
 * calls build SDK request objects and hand them to api.sendReq. Each share variant builds a
 * WXMediaMessage holding either a web page or a local image file, attaches a thumbnail scaled from
 * an asset, a file, a drawable resource or the app icon, tags it with a timestamped transaction
 * string and picks the chat or timeline scene. OnLoginResp and OnShareResp are the inbound path,
 * logging result codes and forwarding them to the stored IWechatEvent. Login, the install checks
 * and every share method test api first, so calling them before InitSDK sends nothing.
 */
package com.elrofen.niuyouhui.wxapi;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.priletix.qmyy.Niuyouhui;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class WechatSDK {
	/**
	 * Created by the first GetInstance call and returned by every later call.
	 */
	static WechatSDK instance = null;
	/**
	 * Source of the context used for the api, assets, resources and package manager; it must be
	 * set by OnCreate before InitSDK, which returns false while it is null.
	 */
	Activity mActivity = null;
	/**
	 * Receives login and share results; while null, OnLoginResp and OnShareResp only log.
	 */
	IWechatEvent mIWechatEvent = null;

	private WechatSDK()
	{
	}

	public static WechatSDK GetInstance()
	{
		if(instance == null)
			instance = new WechatSDK();

		return instance;
	}

	/**
	 * Must run before InitSDK. Calling it again replaces both references but does not recreate
	 * api.
	 */
	public void OnCreate(Activity act,IWechatEvent iWechatEvent)
	{
		mActivity = act;
		mIWechatEvent = iWechatEvent;
	}

	/**
	 * Both callbacks get errCode exactly as passed to OnLoginResp or OnShareResp; the login code
	 * argument may be null.
	 */
	public interface IWechatEvent{
		void OnWechatLoginEvent(int errCode,String code);
		void OnWechatShareEvent(int errCode);
	}

	/**
	 * Assigned by InitSDK whenever an Activity is present, even if registerApp then returns false;
	 * the other methods treat null as not initialised.
	 */
	private IWXAPI api = null;
	public IWXAPI GetApi() {
		return api;
	}

	public boolean InitSDK(String appid)
	{
		// Stays false when no Activity is set; otherwise the result mirrors registerApp.
		boolean bRet = false;
		if(mActivity != null)
		{
			api = WXAPIFactory.createWXAPI(mActivity, appid , true);
			bRet = api.registerApp(appid);
		}
		return bRet;
	}

	/**
	 * The returned flag only says whether sendReq accepted the auth request; the outcome and code
	 * arrive later through OnLoginResp.
	 */
	public boolean Login()
	{
		boolean bRet = false;
		if(api != null) {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// The state string travels with the request so the response can be matched to it.
			req.state = "login";
			bRet = api.sendReq(req);
		}
		return bRet;
	}

	public int HasInstallWechat()
	{
		// Three-way result: -1 when api is null, 1 when the app is installed, 0 when it is not.
		int nRet = -1;
		if(api != null)
			nRet = (api.isWXAppInstalled() ? 1 : 0);
		return nRet;
	}

	public int IsSupportWechatApi()
	{
		int nRet = -1;
		// Compares the API level reported by the installed app with the SDK's Build.SDK_INT; a
		// value equal to or above it gives 1, anything lower gives 0.
		if(api != null)
			nRet = (api.getWXAppSupportAPI() >= Build.SDK_INT ? 1 : 0);
		return nRet;
	}

	static String TAG = "WechatSDK";
	protected void OnLoginResp(int errCode,String code)
	{
		// Only whether code is null is logged, never its value.
		Log.i(TAG, "OnLoginResp:" + errCode + "code == null: " + (code == null));
		if(mIWechatEvent != null)
		{
			mIWechatEvent.OnWechatLoginEvent(errCode, code);
		}
	}

	protected void OnShareResp(int errCode)
	{
		Log.i(TAG, "OnShareResp:" + errCode);
		if(mIWechatEvent != null)
		{
			mIWechatEvent.OnWechatShareEvent(errCode);
		}
	}


	/**
	 * Sends a web page link to a chat. The thumbnail is read from the assets folder; if the asset
	 * cannot be opened, the stack trace is printed and the message is still sent without
	 * thumbData.
	 */
	public void ShareToSession(String urlStr,String title,String description,String iconAssetsPath){
		if(api != null){
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = urlStr;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			InputStream is = null;
			try {
				is = mActivity.getAssets().open(iconAssetsPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(is != null){
				Bitmap bmp = BitmapFactory.decodeStream(is);
				// Scaled to 120 by 120 whatever the source aspect ratio, so a 240 by 120 icon is
				// squeezed to half its width.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				// The full-size decoded bitmap is released once the scaled copy exists; the scaled
				// copy is handed to Util.bmpToByteArray.
				bmp.recycle();
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// Produces "webpage" followed by the current milliseconds, for example "webpage12345".
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
		}
	}

	/**
	 * Same flow as the asset-based ShareToSession, but the request targets the timeline scene.
	 */
	public void ShareToTimeline(String urlStr,String title,String description,String iconAssetsPath){
		if(api != null){
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = urlStr;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;
			InputStream is = null;
			try {
				is = mActivity.getAssets().open(iconAssetsPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(is != null){
				Bitmap bmp = BitmapFactory.decodeStream(is);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				bmp.recycle();
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
		}
	}

	/**
	 * Thumbnail comes from a drawable resource decoded through the Activity's Resources instead of
	 * an asset stream, so there is no stream to close.
	 */
	public void ShareToSession(String urlStr,String title,String description,int iconResId){
		if(api != null){
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = urlStr;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;

			Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), iconResId);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			bmp.recycle();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
		}
	}

	/**
	 * Resource-thumbnail variant of the timeline web page share.
	 */
	public void ShareToTimeline(String urlStr,String title,String description,int iconResId){
		if(api != null){
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = urlStr;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;

			Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), iconResId);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			bmp.recycle();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
		}
	}
	
	/**
	 * Static cache filled by getAppPackageName; it stays null if the lookup throws, so the next
	 * call tries again.
	 */
	static String appPackageName = null;
	String getAppPackageName(){
		if(appPackageName == null){
			PackageManager packageManager = null;  
	        ApplicationInfo applicationInfo = null;  
	        try {  
	            packageManager = mActivity.getPackageManager();  
	            // Looks up the ApplicationInfo for this Activity's own package name and caches the
	            // packageName it reports.
	            applicationInfo = packageManager.getApplicationInfo(mActivity.getPackageName(), 0);  
	            appPackageName = applicationInfo.packageName;  
	        } catch (PackageManager.NameNotFoundException e) {  
	            e.printStackTrace();  
	        }
		}
		return appPackageName;
	}
	
	/**
	 * Thumbnail is the resource whose id Niuyouhui.GetAppIconId() returns; otherwise the same as
	 * the other chat web page shares.
	 */
	public void ShareToSession(String urlStr,String title,String description){
		if(api != null){
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = urlStr;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;

			Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), Niuyouhui.GetAppIconId());
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			bmp.recycle();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
		}
	}

	/**
	 * App-icon thumbnail variant of the timeline web page share.
	 */
	public void ShareToTimeline(String urlStr,String title,String description){
		if(api != null){
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = urlStr;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;

			Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), Niuyouhui.GetAppIconId());
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			bmp.recycle();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
		}
	}
	
	/**
	 *
	 * @param imgFilePath	分享图片的路径
	 * @param title			分享后显示的标题
	 * @param description	分享后显示的简介
	 * @param iconFilePath	分享后显示的图片-文件路径或者Asset路径
	 * @return
	 *
	 *       0 = 成功<br/>
	 -1: 未初始化开启<br/>
	 -2: 文件不存在<br/>
	 */
	public int ShareImageToSession(String imgFilePath,String title,String description,String iconFilePath){
		Log.i("WechatSDK","ShareImageToTimeline:"+imgFilePath);
		// Starts at -1 so a null api falls straight through to the return. The do-while(false)
		// lets the missing-file check break out with -2 before any message is built.
		int nRet = -1;
		if(api != null){
			do {
				File f = new File(imgFilePath);
				if(!f.exists()){
					nRet = -2;
					break;
				}
				WXImageObject imgObj = new WXImageObject();
				// The image is referenced by its path rather than loaded into memory here.
				imgObj.setImagePath(imgFilePath);
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				msg.title = title;
				msg.description = description;

				InputStream is = null;
				try {
					// iconFilePath is tried first as a filesystem path and only when no such file
					// exists as an asset path; a failure either way leaves is null and the message
					// goes out without a thumbnail.
					f = new File(iconFilePath);
					if(f != null && f.exists()){
						try {
							is = new FileInputStream(f);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}else{
						is = mActivity.getAssets().open(iconFilePath);
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				if(is != null){
					Bitmap bmp = BitmapFactory.decodeStream(is);
					// This variant scales the thumbnail to 127 wide by 72 high; the other image
					// shares use 120 by 120.
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 127, 72, true);
					msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
					bmp.recycle();
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
				// 0 means the request reached sendReq; its boolean result is not checked.
				nRet = 0;
			} while (false);
		}
		return nRet;
	}

	/**
	 * Same flow and return codes as the file-or-asset ShareImageToSession, but scaled to 120 by
	 * 120 and sent to the timeline scene.
	 */
	public int ShareImageToTimeline(String imgFilePath,String title,String description,String iconFilePath){
		Log.i("WechatSDK","ShareImageToTimeline:"+imgFilePath);
		int nRet = -1;
		if(api != null){
			do {
				File f = new File(imgFilePath);
				if(!f.exists()){
					nRet = -2;
					break;
				}
				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(imgFilePath);
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				msg.title = title;
				msg.description = description;

				InputStream is = null;
				try {
					f = new File(iconFilePath);
					if(f != null && f.exists()){
						try {
							is = new FileInputStream(f);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}else{
						is = mActivity.getAssets().open(iconFilePath);
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(is != null){
					Bitmap bmp = BitmapFactory.decodeStream(is);
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
					msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
					bmp.recycle();
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
				nRet = 0;
			} while (false);
		}
		return nRet;
	}

	/**
	 * Image share to a chat with a drawable resource as thumbnail; returns -1 without api, -2 when
	 * imgFilePath does not exist, otherwise 0.
	 */
	public int ShareImageToSession(String imgFilePath,String title,String description,int iconResId){
		Log.i("WechatSDK","ShareImageToTimeline:"+imgFilePath);
		int nRet = -1;
		if(api != null){
			do {
				File f = new File(imgFilePath);
				if(!f.exists()){
					nRet = -2;
					break;
				}
				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(imgFilePath);
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				msg.title = title;
				msg.description = description;

				// Decoded only after the image file check passes, so a missing file returns -2
				// without touching resources.
				Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), iconResId);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				bmp.recycle();

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
				nRet = 0;
			} while (false);
		}
		return nRet;
	}

	/**
	 * Resource-thumbnail image share to the timeline, with the same -1, -2 and 0 codes.
	 */
	public int ShareImageToTimeline(String imgFilePath,String title,String description,int iconResId){
		Log.i("WechatSDK","ShareImageToTimeline:"+imgFilePath);
		int nRet = -1;
		if(api != null){
			do {
				File f = new File(imgFilePath);
				if(!f.exists()){
					nRet = -2;
					break;
				}
				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(imgFilePath);
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				msg.title = title;
				msg.description = description;

				Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), iconResId);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				bmp.recycle();

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
				nRet = 0;
			} while (false);
		}
		return nRet;
	}

	/**
	 * Image share to a chat using the app icon from Niuyouhui.GetAppIconId() as thumbnail; same
	 * return codes as the other image shares.
	 */
	public int ShareImageToSession(String imgFilePath,String title,String description){
		Log.i("WechatSDK","ShareImageToTimeline:"+imgFilePath);
		int nRet = -1;
		if(api != null){
			do {
				File f = new File(imgFilePath);
				if(!f.exists()){
					nRet = -2;
					break;
				}
				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(imgFilePath);
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				msg.title = title;
				msg.description = description;

				Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), Niuyouhui.GetAppIconId());
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				bmp.recycle();

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
				nRet = 0;
			} while (false);
		}
		return nRet;
	}

	/**
	 * App-icon image share to the timeline; same return codes as the other image shares.
	 */
	public int ShareImageToTimeline(String imgFilePath,String title,String description){
		Log.i("WechatSDK","ShareImageToTimeline:"+imgFilePath);
		int nRet = -1;
		if(api != null)
		{
			do {
				File f = new File(imgFilePath);
				if(!f.exists()){
					nRet = -2;
					break;
				}
				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(imgFilePath);
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				msg.title = title;
				msg.description = description;

				Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), Niuyouhui.GetAppIconId());
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
				msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
				bmp.recycle();

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
				nRet = 0;
			} while (false);
		}
		return nRet;
	}

	private String buildTransaction(final String type) {
		// Appends the current milliseconds to type, so "img" at 12345 ms gives "img12345" and a
		// null type gives just "12345". Two calls with the same type in the same millisecond
		// produce equal strings.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

}
