/*
 * Wraps the WeChat Open SDK for one Android activity: it finds the app's WeChat credentials,
 * registers the app, and offers sharing, mini-program launch and OAuth login. init scans XML
 * assets for an app ID and also starts initGetWXInfo, which applies a cached or downloaded config
 * XML through a three-state initState machine with queued listeners. Share methods check
 * readiness, hop to the UI thread and store a single shareCallback that onResp_SendMessage answers
 * later. login either reuses an unexpired token, refreshes it, or asks WeChat for fresh
 * authorization, and onResp_SendAuth plus two AsyncTasks complete that flow into the single stored
 * loginResult. init must run first, because most methods use the stored activity and wxApi.
 */
package com.ralbeFen.WeChat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.dmservice.Base64;
import com.google.extra.platform.Utils;
import com.ralbeFen.Util;
import com.libVigame.base.HttpUtil;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class WeChatApi {

	/**
	 * These credentials are static and get overwritten by init's asset scan and by applyConfigXml.
	 * The share, mini-program and auth requests register with whatever APP_ID holds at the moment
	 * they are sent.
	 */
	public static String APP_ID     = "";  // 微信开放平台 AppID
	public static String APP_SECRET = "";  // 微信开放平台 AppSecret
	/**
	 * These three are filled only from a config accepted by applyConfigXml.
	 */
	public static String MCH_ID     = "";
	public static String API_KEY    = "";
	public static String NOTIFYURL  = "";
	
	private final static String TAG = "WeChatApi";

	/**
	 * Created lazily by getInstance; checkShareAvailable and login also reach the instance through
	 * it.
	 */
	private static WeChatApi instance = null;
	/**
	 * Created again on every init call from the stored activity.
	 */
	private IWXAPI wxApi;

	/**
	 * The last successful login. It is replaced only when a token task ends with retCode 1, and it
	 * is read by isLogined, login and updateUserInfo2.
	 */
	private WeChatLoginResult loginResult            = null;
	private WeChatUserInfo userInfo                  = null;
	/**
	 * Only one login callback and one share callback are kept at a time, so a newer request
	 * replaces the earlier callback and WeChat's answer goes to the latest caller.
	 */
	private WeChatLoginCallback loginCallback        = null;
	private WeChatShareCallback shareCallback        = null;
	private Activity activity                        = null;
	private boolean inited                           = false;
	/**
	 * 0 means no config fetch is running, 1 means a fetch is in progress, and 2 means a config has
	 * been applied. It is changed only under the instance lock.
	 */
	private int initState                            = 0;
	/**
	 * Listeners waiting for the config fetch. They are drained on the UI thread, with true by
	 * applyConfigXml or with false by failPendingInit.
	 */
	private List<InitListener> pendingInitCallbacks  = new ArrayList<InitListener>();
	
	public static WeChatApi getInstance() {
		if (instance == null) {
			instance = new WeChatApi();
		}
		return instance;
	}

	public IWXAPI getIWXAPI() {
		return wxApi;
	}
	
	public String getAppid(){
		return APP_ID;
	}
	
	/**
	 * Returns true only when the app ships a class named <package>.wxapi.WXEntryActivity, which is
	 * looked up through the stored activity's class loader, so init must have run first.
	 */
	public boolean isSupportCommon() {
		boolean bret = false;
		ClassLoader loader = activity.getClassLoader();
		
		try {
			loader.loadClass(activity.getPackageName() + ".wxapi.WXEntryActivity");
			bret = true;
		} catch(ClassNotFoundException e) {
			// Key activity not found
		}
		
		return bret;
	}
	
	/**
	 * Same lookup as isSupportCommon, but for <package>.wxapi.WXPayEntryActivity.
	 */
	public boolean isSupportPay() {
		boolean bret = false;
		ClassLoader loader = activity.getClassLoader();
		
		try {
			loader.loadClass(activity.getPackageName() + ".wxapi.WXPayEntryActivity");
			bret = true;
		} catch(ClassNotFoundException e) {
			// Key activity not found
		}
		
		return bret;
	}
	
	public void init(Activity activity) {
		init(activity, null);
	}

	public void init(Activity activity, final InitCallback initCallback, boolean hadLocalConfig) {
		this.activity = activity;
		boolean bWxInfoFound = false;
		
		// Created without an app ID; registration happens later in initWXInfo.
		wxApi = WXAPIFactory.createWXAPI(this.activity, null);

		// The asset scan is skipped once initWXInfo has registered an ID, so later init calls keep
		// the ID registered first.
		if (!appRegistered) {
			// The catches sit outside the loop, so one unreadable or malformed file ends the whole
			// scan, while IDs taken from earlier files stay in place.
			try {
				final String pkgName = Utils.get_package_name();

				String[] files = activity.getAssets().list("wxids");
				if (files != null && files.length > 0) {
					for (String filename : files) {
						if (!filename.endsWith(".xml")) continue;

						Element root;
						// try-with-resources closes each asset stream even when parsing throws.
						try (InputStream inputStream = activity.getAssets().open("wxids/" + filename)) {
							root = DocumentBuilderFactory.newInstance()
									.newDocumentBuilder()
									.parse(inputStream)
									.getDocumentElement();
						}
						
						if (root == null) continue;
						
						final Element pkg = (Element)root.getElementsByTagName("package").item(0);
						if (pkg == null) continue;
						
						// getTextContent keeps surrounding whitespace, so a package element with
						// padded text never matches the package name.
						if (!pkg.getTextContent().equalsIgnoreCase(pkgName)) continue;
						
						final Element appid = (Element)root.getElementsByTagName("appid").item(0);
						if (appid == null) continue;

						// The loop does not stop at a match, so when several files name this
						// package, the last one listed supplies APP_ID and APP_SECRET.
						APP_ID = appid.getTextContent();
						final Element appkey = (Element)root.getElementsByTagName("appkey").item(0);
						if (appkey != null) {
							APP_SECRET = appkey.getTextContent();
						}
						bWxInfoFound = true;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		// When the asset scan found an ID, the app registers and reports success at once. The
		// remote config fetch below still runs either way, but its listener reports to
		// initCallback only when no asset ID was found.
		if (!inited) {
			if (bWxInfoFound && initWXInfo()) {
				inited = true;
				if (initCallback != null) {
					initCallback.onInitFinish(true);
				}
			}
			final boolean finalWxInfoFound = bWxInfoFound;
			initGetWXInfo(new InitListener() {
				@Override
				public void onInitFinish(boolean success) {
					if (success) {
						inited = true;
						// initWXInfo here registers the APP_ID that applyConfigXml has just
						// replaced.
						if (!finalWxInfoFound && initWXInfo()) {
							if (initCallback != null) {
								initCallback.onInitFinish(true);
							}
						}
					} else if (!finalWxInfoFound && initCallback != null) {
						initCallback.onInitFinish(false);
					}
				}
			});
		} else {
			// A repeated init after success reports true right away without fetching anything.
			if (initCallback != null) {
				initCallback.onInitFinish(true);
			}
		}
	}
	public void init(Activity activity, final InitCallback initCallback) {
		init(activity, initCallback, false);
	}
	
	public boolean isInited() {
		return inited;
	}
	
	private boolean appRegistered = false;
	
	/**
	 * Registers APP_ID with the SDK only while appRegistered is false and always returns true.
	 * appRegistered gates isWXAppInstalled, isWXAppSupportAPI and login.
	 */
	public boolean initWXInfo() {
		if (!appRegistered) {
			wxApi.registerApp(APP_ID);
		}
		appRegistered = true;
		return true;
	}

	private static final String PREFS_NAME = "ralbeFenPrefsFile";

	/**
	 * Returns the raw config XML saved by the last fetch, or the stored default when nothing was
	 * saved, which initGetWXInfo treats as having no cache because of its length check.
	 */
	protected String readCachedConfig(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString("WeChatApi", "");
	}

	protected void saveCachedConfig(Context context, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("WeChatApi", value);
		// commit writes synchronously; callers reach this through runOnUiThread.
		edit.commit();
	}

	/**
	 * Accepts the config only if Util.decodeXml gives a map whose resultCode parses to 0 and which
	 * holds all five keys: appid, mchid, apikey, appsecret and notifyurl. Any other case returns
	 * false and leaves the fields and initState unchanged. A non-numeric resultCode makes parseInt
	 * throw NumberFormatException out of this method.
	 */
	private boolean applyConfigXml(String xml) {
		Map<String, String> map = Util.decodeXml(xml);

		if (map == null) {
			return false;
		}

		String strRetCode = map.get("resultCode");
		if (strRetCode == null) {
			return false;
		}
		int retCode = Integer.parseInt(strRetCode);
		if (retCode != 0) {
			return false;
		}

		String  appid = map.get("appid");
		String  mchid = map.get("mchid");
		String  apikey = map.get("apikey");
		String  appsecret = map.get("appsecret");
		String  notifyurl = map.get("notifyurl");
		if (appid == null || mchid == null || apikey == null || appsecret == null || notifyurl == null) {
			return false;
		}

		// Publishes the fields and state 2 together under the lock that initGetWXInfo reads, so a
		// caller that sees state 2 also sees the new credentials.
		synchronized (this) {
			APP_ID = appid;
			MCH_ID = mchid;
			API_KEY = apikey;
			APP_SECRET = appsecret;
			NOTIFYURL = notifyurl;
			initState = 2;
		}

		// Removing each listener as it runs means every queued listener fires only once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				for (Iterator<InitListener> it = pendingInitCallbacks.iterator(); it.hasNext();) {
					InitListener listener = it.next();
					if (listener != null) {
						listener.onInitFinish(true);
					}
					it.remove();
				}
			}
		});
		return true;
	}

	/**
	 * Resets initState to 0 so that the next initGetWXInfo call starts a new fetch, then tells
	 * every queued listener false on the UI thread.
	 */
	private void failPendingInit() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (WeChatApi.this) {
					initState = 0;
				}
				for (Iterator<InitListener> it = pendingInitCallbacks.iterator(); it.hasNext();) {
					InitListener listener = it.next();
					if (listener != null) {
						listener.onInitFinish(false);
					}
					it.remove();
				}
			}
		});
	}

	/**
	 * Example: the first call in state 0 moves the state to 1, queues its listener and starts the
	 * work. A second call during the fetch only queues its listener, and both are answered
	 * together. A call in state 2 gets true synchronously on the caller's thread.
	 */
	public void initGetWXInfo(InitListener initListener) {

		boolean needRun = false;
		synchronized (this) {
			if (initState == 2) {
				initListener.onInitFinish(true);
			} else if (initState == 1) {
				pendingInitCallbacks.add(initListener);
			} else if (initState == 0) {
				needRun = true;
				initState = 1;
				pendingInitCallbacks.add(initListener);
			}
		}

		// Only the caller that moved initState from 0 to 1 does the work. A valid cached config is
		// applied first, so queued listeners can succeed before the network answers.
		if (needRun) {
			String cached = readCachedConfig(activity);
			boolean cachedParsed = false;
			if (cached != null && cached.length() > 0) {
				Log.d(TAG, "read success");
				cachedParsed = applyConfigXml(cached);
			}

			// The device and project identifiers come from Utils and are joined into one query
			// string, which is then Base64-encoded as a single value parameter.
			String params = "pid=" + Utils.get_prjid()
					+ "&lsn=" + Utils.get_lsn()
					+ "&imsi=" + Utils.get_imsi()
					+ "&chlid=" + Utils.get_mmid()
					+ "&appid=" + Utils.get_appid()
					+ "&imei=" + Utils.get_imei()
					+ "&package=" + Utils.get_package_name();
			final boolean alreadyParsed = cachedParsed;
			// The HTTP request runs on a plain background thread, because HttpUtil.get is called
			// synchronously.
			new Thread() {
				public void run() {
					String param = "value=" + Base64.encode(params.getBytes());
					String url = "https://config.example:8998/getWxApp?" + param;
					String retXml = HttpUtil.get(url);
					// An empty or missing response fails the queued listeners only if the cached
					// config was not already applied.
					if (retXml == null || retXml.length() == 0){
						if (!alreadyParsed) {
							failPendingInit();
						}
						return;
					}

					Log.d(TAG, url);
					// Once the cache has succeeded, the fresh response is not applied now. It is
					// only saved, so it takes effect on a later run after the process restarts.
					if (!alreadyParsed && !applyConfigXml(retXml)) {
						failPendingInit();
					}
					// Any non-empty response is cached, whether or not it was applied.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							saveCachedConfig(activity, retXml);
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Returns false until initWXInfo has registered an ID, without asking the SDK.
	 */
	public boolean isWXAppInstalled() {
		if (!appRegistered) return false;
		
		return wxApi.isWXAppInstalled();
	}

	public boolean isWXAppSupportAPI() {
		if (!appRegistered) return false;
		
		// Compares the API level that the installed WeChat supports with the SDK's Build.SDK_INT.
		return wxApi.getWXAppSupportAPI() >= Build.SDK_INT;
	}


	// ========================================================================
	// 微信分享 
	// ========================================================================

	private boolean checkShareAvailable(WeChatShareCallback cb) {
		// The first failing check wins, in this order: not inited, WeChat not installed, WeChat
		// too old. A failure is reported to cb with retCode 0 and a reason. When the method
		// returns true, no callback fires here.
		boolean bAvailable = false;
		WeChatShareResult result = new WeChatShareResult();
		result.setRetCode(0);
		
		if (!inited) {
			result.setReason("微信分享失败，尚未初始化完成，请稍后再试！");
		} else if (!getInstance().isWXAppInstalled()) {
			result.setReason("微信尚未安装，无法分享！");
		} else if (!getInstance().isWXAppSupportAPI()) {
			result.setReason("微信版本过低，无法分享，请升级微信版本！");
		} else {
			bAvailable = true;
		}

		if (!bAvailable && (null != cb)) {
			cb.onResult(result);
		}
		
		return bAvailable;
	}

	/**
	 * Checks readiness on the caller's thread, then waits 100 ms on a worker thread before doing
	 * the send on the UI thread.
	 */
	public void shareText(final String title, final String description, final int scene, final WeChatShareCallback cb) {
		if (!checkShareAvailable(cb)) {
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// Set just before sending, so that onResp_SendMessage reports to this
							// caller.
							shareCallback = cb;
							String text = description;
							// An empty description makes the title the shared text; for example,
							// title "Hi" with description "" sends the text "Hi".
							if (description.length() <= 0) {
								text =  title;
							}
							WXTextObject textObj = new WXTextObject(text);

							sendMediaMessage(title, description, scene, null, textObj);
						}

					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * Same flow as shareText, with the URL wrapped in a WXWebpageObject and thumb as the optional
	 * thumbnail.
	 */
	public void shareWebpage(final String webpageUrl, final String title, final String description, final int scene, final Bitmap thumb, final WeChatShareCallback cb) {
		if (!checkShareAvailable(cb)) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							shareCallback = cb;
							WXWebpageObject webpage = new WXWebpageObject(webpageUrl);
							
							sendMediaMessage(title, description, scene, thumb, webpage);
						}

					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * The same thumb bitmap is used both as the shared image and, compressed, as the message
	 * thumbnail.
	 */
	public void shareImage(final String title, final String description, final int scene, final Bitmap thumb, final WeChatShareCallback cb) {
		
		if (!checkShareAvailable(cb)) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							shareCallback = cb;
							WXImageObject image = new WXImageObject(thumb);
							
							sendMediaMessage(title, description, scene, thumb, image);
						}

					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * Same flow as the other share methods; the mini program is always targeted as the release
	 * type.
	 */
	public void shareMiniProgram(final String webpageUrl, final String userName, final String path, final String title, final String description, int scene, final Bitmap thumb, final WeChatShareCallback cb) {
		
		if (!checkShareAvailable(cb)) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							shareCallback = cb;
							WXMiniProgramObject program = new WXMiniProgramObject();
							program.webpageUrl           = webpageUrl;
							program.miniprogramType      = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
							program.userName             = userName;
							program.path                 = path;
							
							sendMediaMessage(title, description, scene, thumb, program);
						}

					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}).start();
	}
	
	/**
	 * Builds the media message, attaches a compressed thumbnail when one is given, and sends it. A
	 * later share overwrites shareCallback, but this request is still sent.
	 */
	private void sendMediaMessage(String title, String description, int scene, Bitmap thumb, WXMediaMessage.IMediaObject mediaObject) {

		WXMediaMessage msg = new WXMediaMessage(mediaObject);
		msg.title          = title;
		msg.description    = description;
		if (null != thumb) {
			Bitmap thumbBmp = BitmapUtil.bmpCompress(thumb);
			msg.thumbData   = Util.bmpToByteArray(thumbBmp, true);
			Log.d(TAG, "msg.thumbData.length = " + msg.thumbData.length);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message       = msg;
		req.scene         = scene;
		// The transaction tag is the media type, an underscore and the current milliseconds, so
		// repeated shares carry different tags.
		req.transaction   = (null == mediaObject)?String.valueOf(System.currentTimeMillis()):mediaObject.type()+"_"+System.currentTimeMillis();
		// Registers again before each send, so the APP_ID in use is whatever applyConfigXml or
		// init left most recently.
		wxApi.registerApp(APP_ID);
		wxApi.sendReq(req);
	}
	
	/**
	 * Sends straight to WeChat without the readiness checks the share methods make.
	 */
	protected void launchMiniProgram(String userName, String path) {
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = userName;
		req.path = path;
		req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
		wxApi.registerApp(APP_ID);
		wxApi.sendReq(req);
	}
	
	// ========================================================================
	// 微信登录 
	// ========================================================================
	
	public boolean isLogined() {
		// Example: expiresIn 7200 and a login 3,000,000 ms ago gives 3,000,000 < 7,200,000, so the
		// result is true; at 8,000,000 ms ago it is false.
		boolean bLogined = false;
		
		do {
			if (null == loginResult) {
				bLogined = false;
				break;
			}
			
			WeChatLoginAccessTokenResult accessTokenResult = loginResult.getWeChatLoginAccessTokenResult();
			if (accessTokenResult.getRetCode() != 1) {
				bLogined = false;
				break;
			}
			
			if ((System.currentTimeMillis() - accessTokenResult.loginTimeMillis) < (accessTokenResult.expiresIn * 1000)) {
				bLogined = true;
				break;
			}
			
			bLogined = false;
		} while (false);
		
		return bLogined;
	}
	
	public WeChatLoginResult getLoginResult() {
		// Returns null instead of an expired or failed result.
		return isLogined()?loginResult:null;
	}
	
	public WeChatUserInfo getUserInfo() {
		return userInfo;
	}
	
	public void updateUserInfo(final WeChatUserInfoCallback cb) {
		// With no usable login it logs in first and fetches the profile only after a result whose
		// retCode is not 0; otherwise it reports a failed WeChatUserInfo to cb.
		if (null == loginResult || loginResult.getRetCode() == 0) {
			login(new WeChatLoginCallback() {
				@Override
				public void onResult(WeChatLoginResult result) {
					if (null == result || result.getRetCode() == 0) {
						WeChatUserInfo userInfoResult = new WeChatUserInfo();
						userInfoResult.setRetCode(0);
						userInfoResult.setReason("更新用户信息错误，登录失败");
						cb.onResult(userInfoResult);
						return;
					}
					updateUserInfo2(cb);
				}
			});
			return;
		}
		updateUserInfo2(cb);
	}

	/**
	 * Fetches the profile on a worker thread with the stored token and openid, so loginResult must
	 * be non-null. userInfo changes only when parse succeeds, but cb always gets the result on the
	 * UI thread.
	 */
	public void updateUserInfo2(final WeChatUserInfoCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String userinfoUrl = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", 
						loginResult.getWeChatLoginAccessTokenResult().accessToken,
						loginResult.getWeChatLoginAccessTokenResult().openid);
				
				Log.d(TAG, "request userinfo");
		        String content  = HttpUtil.get(userinfoUrl);
		        final WeChatUserInfo result = new WeChatUserInfo();
		        if (result.parse(content)) {
		        	userInfo = result;
		        }
		        
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cb.onResult(result);
					}
				});
			}
		}).start();
	}
	
	public void login(WeChatLoginCallback cb) {
		login(false, cb);
	}
	
	public void login(boolean forceAuth, WeChatLoginCallback cb) {
		WeChatActivityHandler.mWeChatActivityHandlerCallback = null;
		loginCallback = cb;
		// Reusing the stored result lets its token state choose the path below, and a refresh
		// updates that same object in place.
		WeChatLoginResult wxLoginResult = (null == loginResult)?(new WeChatLoginResult()):loginResult;
		
		boolean bOK = true;
		
		if (!appRegistered) {
			wxLoginResult.setRetCode(0);
			wxLoginResult.setReason("登录微信失败，尚未初始化完成，请稍后再试！");
			bOK = false;
		} else if (!getInstance().isWXAppInstalled()) {
			wxLoginResult.setRetCode(0);
			wxLoginResult.setReason("微信登录授权失败，尚未安装微信！");
			bOK = false;
		} else if (!getInstance().isWXAppSupportAPI()) {
			wxLoginResult.setRetCode(0);
			wxLoginResult.setReason("微信登录授权失败，版本过低，请升级微信版本！");
			bOK = false;
		}
		
		// The first failing check supplies the reason, and cb gets it at once with retCode 0.
		if (!bOK) {
			if (cb != null) {
				cb.onResult(wxLoginResult);
			}
			return;
		}
		
		if (forceAuth) {
			requestAuth();
			return;
		}
		
		WeChatLoginAccessTokenResult accessTokenResult = wxLoginResult.getWeChatLoginAccessTokenResult();
		if (accessTokenResult.getRetCode() != 1) {
			requestAuth();
			return;
		}
		
		long curTimeMillis = System.currentTimeMillis();
		// The token is still within expiresIn seconds, so the stored result is returned without
		// any network call.
		if ((curTimeMillis - accessTokenResult.loginTimeMillis) < (accessTokenResult.expiresIn * 1000)) {
			cb.onResult(wxLoginResult);
			return;
		}
		
		// The token has expired but is less than 2,592,000,000 ms (30 days) old, so it is
		// refreshed. The result carries retCode 0 and a progress reason while the task runs.
		if ((curTimeMillis - accessTokenResult.loginTimeMillis) < 2592000000L) {
			wxLoginResult.setRetCode(0);
			wxLoginResult.setReason("正在更新微信登录信息...");
			new UpdateLoginAccessTokenTask(wxLoginResult).execute();
			return;
		}
		
		requestAuth();
		return;
	}
	
	/**
	 * Waits 100 ms on a worker thread, then sends a userinfo-scope auth request from the UI
	 * thread. WeChat's answer arrives through onResp_SendAuth.
	 */
	private void requestAuth() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final SendAuth.Req req = new SendAuth.Req();
							req.scope = "snsapi_userinfo";
							req.state = "wechat_sdk_demo_test";
							wxApi.registerApp(APP_ID);
							wxApi.sendReq(req);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void onResp_SendAuth(BaseResp resp) {
		// A response that arrives after no login was started is dropped.
		if (loginCallback == null) {
			return;
		}

		// Each response builds a fresh result, so the stored loginResult changes only when the
		// token task succeeds.
		WeChatLoginResult result = new WeChatLoginResult();
		WeChatLoginAuthResult authResult = result.getWeChatLoginAuthResult();
		if (!(resp instanceof SendAuth.Resp)) {
			authResult.setRetCode(0);
			result.setRetCode(0);
			result.setReason("授权登录发生错误");
			loginCallback.onResult(result);
			return;
		}
		SendAuth.Resp newResp = (SendAuth.Resp) resp;
		//获取微信传回的code
		if (!TextUtils.isEmpty(newResp.code)) {
			Log.d(TAG, "resp code received");
			authResult.code = newResp.code;
		}

		authResult.state = newResp.state;
		authResult.url = newResp.url;
		authResult.lang = newResp.lang;
		authResult.country = newResp.country;

		// Cancel maps to 2 and an error maps to 0, and both are reported at once. Success marks
		// only the auth part as 1; the overall result stays 0 until the token exchange finishes.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			authResult.setRetCode(2);
			result.setRetCode(2);
			result.setReason("授权登录取消");
			loginCallback.onResult(result);
			break;
		case BaseResp.ErrCode.ERR_OK:
			authResult.setRetCode(1);
			result.setRetCode(0);
			result.setReason("授权登录成功，加载微信用户参数");
			new GetLoginAccessTokenTask(result).execute();
			break;
		default:
			authResult.setRetCode(0);
			result.setRetCode(0);
			result.setReason("授权登录失败");
			loginCallback.onResult(result);
			break;
		}
	}
	
	/**
	 * Exchanges the auth code for an access token using APP_ID and APP_SECRET, while a progress
	 * dialog is shown. loginCallback is called in onPostExecute on the UI thread whether the
	 * exchange succeeded or failed.
	 */
	public class GetLoginAccessTokenTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog = null;
		WeChatLoginResult loginResult = null;
		
		public GetLoginAccessTokenTask(WeChatLoginResult loginResult) {
			this.loginResult = loginResult;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "提示", "正在登录中...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			WeChatLoginAuthResult weChatLoginAuthResult           = loginResult.getWeChatLoginAuthResult();
			WeChatLoginAccessTokenResult accessTokenResult        = loginResult.getWeChatLoginAccessTokenResult();
			
			String getAccessTokenUrl = String.format(
					"https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
					APP_ID, APP_SECRET, weChatLoginAuthResult.code);
			
			Log.d(TAG, "get access token");
	        String content  = HttpUtil.get(getAccessTokenUrl);
	        if (content == null || content.length() == 0){
	        	accessTokenResult.localRetCode = WeChatLoginAccessTokenResult.LocalRetCode.ERR_HTTP;
	        	accessTokenResult.setRetCode(0);
	        	loginResult.setRetCode(0);
	        	loginResult.setReason("登录微信失败，获取授权信息错误");
	    		return null;
	        }
	        
	        // parseFrom sets localRetCode, and any value other than ERR_OK is reported with its
	        // enum name in the reason.
	        accessTokenResult.parseFrom(content);
	        if (accessTokenResult.localRetCode != WeChatLoginAccessTokenResult.LocalRetCode.ERR_OK) {
	        	accessTokenResult.setRetCode(0);
	        	loginResult.setRetCode(0);
	        	loginResult.setReason("登录微信失败，原因" + accessTokenResult.localRetCode.name());
	    		return null;
	        }
	        
	        Log.d(TAG, "onPostExecute, accessToken received");
	        
	        accessTokenResult.setRetCode(1);
        	loginResult.setRetCode(1);
        	loginResult.setReason("登录微信成功");
        	// Only a successful exchange replaces the outer loginResult, which makes isLogined
        	// true.
        	WeChatApi.this.loginResult = loginResult;
    		
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			loginCallback.onResult(loginResult);
		}
	}

	/**
	 * Uses the stored refresh token to get a new access token. On failure the token retCode is set
	 * to 0 in place; when the result is the stored one, the retry through login then falls through
	 * to requestAuth.
	 */
	private class UpdateLoginAccessTokenTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog = null;
		WeChatLoginResult loginResult = null;
		
		public UpdateLoginAccessTokenTask(WeChatLoginResult loginResult) {
			this.loginResult = loginResult;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "提示", "正在更新微信登录信息...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			WeChatLoginAccessTokenResult accessTokenResult        = loginResult.getWeChatLoginAccessTokenResult();
			String refresh_token =  accessTokenResult.refreshToken;
			String refreshAccessTokenUrl = String.format(
					"https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&refresh_token=%s&grant_type=refresh_token",
					APP_ID, refresh_token);
			
			Log.d(TAG, "refresh access token");
	        String content  = HttpUtil.get(refreshAccessTokenUrl);
	        if (content == null || content.length() == 0){
	        	accessTokenResult.localRetCode = WeChatLoginAccessTokenResult.LocalRetCode.ERR_HTTP;
	        	accessTokenResult.setRetCode(0);
	        	loginResult.setRetCode(0);
	        	loginResult.setReason("登录微信失败，更新微信参数错误");
	    		return null;
	        }
	        
	        accessTokenResult.parseFrom(content);
	        if (accessTokenResult.localRetCode != WeChatLoginAccessTokenResult.LocalRetCode.ERR_OK) {
	        	accessTokenResult.setRetCode(0);
	        	loginResult.setRetCode(0);
	        	loginResult.setReason("登录微信失败，原因" + accessTokenResult.localRetCode.name());
	    		return null;
	        }
	        
	        Log.d(TAG, "onPostExecute, accessToken received");
	        
	        accessTokenResult.setRetCode(1);
        	loginResult.setRetCode(1);
        	loginResult.setReason("登录微信成功");
        	WeChatApi.this.loginResult = loginResult;
    		
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if (loginResult.getRetCode() == 1) {
				loginCallback.onResult(loginResult);
			} else {
				// A failed refresh does not report to the callback directly; it calls login again.
				login(loginCallback);
			}
		}
	}
	
	public void onResp_SendMessage(BaseResp resp) {

		WeChatShareResult wxShareResult = new WeChatShareResult();
		wxShareResult.setRetCode(0);
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			wxShareResult.setRetCode(1);
			wxShareResult.setReason("分享成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			wxShareResult.setRetCode(2);
			wxShareResult.setReason("分享取消");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			wxShareResult.setRetCode(0);
			wxShareResult.setReason("分享被拒绝");
			break;
		default:
			wxShareResult.setRetCode(0);
			wxShareResult.setReason("分享失败");
			break;
		}
		
		if (shareCallback != null) {
			shareCallback.onResult(wxShareResult);
		}
	}
	
	// ========================================================================
	// 微信Callback
	// ========================================================================
	
	public interface WeChatShareCallback {
		/**
		 * In all the result types, retCode 1 means success, 2 means cancelled by the user, and 0
		 * means failure with a reason.
		 */
		public void onResult(WeChatShareResult result);
	}
	
	public interface WeChatLoginCallback {
		public void onResult(WeChatLoginResult result);
	}
	
	public interface WeChatUserInfoCallback {
		public void onResult(WeChatUserInfo result);
	}

	/**
	 * Reports the overall result of init to its caller.
	 */
	public interface InitCallback {
		public void onInitFinish(boolean success);
	}
	/**
	 * Queued by initGetWXInfo and answered once when the config fetch succeeds or fails.
	 */
	public interface InitListener {
		void onInitFinish(boolean success);
	}

}
