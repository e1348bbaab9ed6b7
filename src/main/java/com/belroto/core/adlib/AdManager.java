/*
 * Requests ad placements from an ad server and turns its JSON answer into model objects that are
 * handed to a Listener. checkVAST builds a page-view URL carrying page, video and device details,
 * sends it asynchronously, and then reads each configured zone (banners, branding, companion,
 * masthead, postroll, preroll) into objects_, looking each zone up through the zoneIds map.
 * Postroll and preroll zones first need their VAST document parsed, so a counter holds back
 * delivery until the main pass and each started parse have reported. handleCompanion opens a
 * companion link in another app or on a store page, initialInformationRequests sends four blocking
 * device-info requests, and a lazily built static Volley queue serves requests made elsewhere.
 */
package com.belroto.core.adlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.belroto.core.adlib.model.Banner320x100;
import com.belroto.core.adlib.model.Banner320x50;
import com.belroto.core.adlib.model.Companion;
import com.belroto.core.adlib.model.ContentBranding;
import com.belroto.core.adlib.model.GoogleBanner320x100;
import com.belroto.core.adlib.model.GoogleBanner320x50;
import com.belroto.core.adlib.model.Masthead;
import com.belroto.core.adlib.model.Postroll;
import com.belroto.core.adlib.model.Preroll;
import com.belroto.core.adlib.parser.VastParser;
import com.belroto.core.adlib.task.AdvertisementInfo;
import com.belroto.core.dblib.PrefsManager;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {

	/**
	 * Results collected for the current checkVAST call. The list is cleared at the start of each
	 * call, and the same list instance is passed to Listener.onResponse.
	 */
	private ArrayList<Object> objects_;
	public static final String TAG = "AdManager";
	/**
	 * Built on first use from the static context, so it is shared by every AdManager instance.
	 */
	private static RequestQueue mRequestQueue;
	/**
	 * Static and overwritten by each constructor, so the static queue and any instance using it
	 * see the context of the most recently built AdManager.
	 */
	private static Context mContext;
	private Listener listener;
	Activity activity;
	PrefsManager localstorage;
	public AdvertisementInfo advertisementInfo;
	OkHttpClient okHttpClient;
	
	/**
	 * start and end are wall-clock milliseconds, and total is their difference, which is reported
	 * through adDataLoad.
	 */
	long start;
	long end;
	long total;
	CookieManager cookieManager;
	/**
	 * Sent as 1 or 0 in the device-info part of the page-view URL. Once set to 1, it is never
	 * reset to 0.
	 */
	int isPluggedIn = 0;
	String adId;
	String host;
	/**
	 * Static copy of the time argument of the latest checkVAST call, readable without an instance.
	 */
	public static int time;
	/**
	 * Maps logical zone names such as "Preroll" or "Banner320x50" to the keys used under "zones"
	 * in the server answer.
	 */
	HashMap<String, String> zoneIds;
	/**
	 * Pending-work counter for one checkVAST answer. completed() runs when it reaches zero.
	 */
	int vastsParsing;
	
	/**
	 * onResponse receives the collected ads, onError reports a failed VAST parse, adDataLoad gives
	 * the milliseconds until the page-view answer arrived, and onFailure covers a network failure,
	 * an answer without zones, or any exception while reading it.
	 */
	public interface Listener {
		public void onResponse(ArrayList<Object> objs);

		public void onError();

		public void adDataLoad(long total);

		public void onFailure();
	}

	public AdManager(String host, String adId, Context context, OkHttpClient client, Activity activity,
			PrefsManager prefsManager, HashMap<String, String> zoneIds) {
		mContext = context;
		objects_ = new ArrayList<>();
		// Every cookie the ad server sets is accepted and kept for later calls made through this
		// client. Because the handler is set on the client that is passed in, other users of that
		// client share these cookies.
		cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		advertisementInfo = new AdvertisementInfo(mContext);
		okHttpClient = client;
		okHttpClient.setCookieHandler(cookieManager);		
		this.activity = activity;
		localstorage = prefsManager;
		this.adId = adId;
		this.host = host;
		this.zoneIds = zoneIds;
	}

	/**
	 * Dispatches on the companion text. An "app" marker is checked first, so text containing both
	 * markers follows the app branch. For example, "app:com.example.game" gives indexOf 0, plus 4,
	 * which leaves the package "com.example.game".
	 */
	public void handleCompanion(Companion object) {
		if (object.companion != null){
			if(object.companion.contains("app")) {
				// The package name follows the "app" marker and one separator character
				String packageName = object.companion.substring(object.companion.indexOf("app")+4, object.companion.length());
				PackageManager pm = mContext.getPackageManager();
				try {
					// A non-null launch intent means the package is installed and has a launcher
					// activity, so the app is opened directly.
					Intent intent = pm.getLaunchIntentForPackage(packageName);
					if (intent != null) {
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						mContext.startActivity(intent);
					} else {
						try {
							// For a package that is not installed, the Play Store app link is
							// tried first, and the web store page is the fallback when no activity
							// handles market: links.
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
						} catch (ActivityNotFoundException e) {
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName)));
						}
					}
				} catch (ActivityNotFoundException anfe) {
					try {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
					} catch (ActivityNotFoundException e) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName)));
					}
				}
			} else if (object.companion.contains("instagram")) {
				// The user name follows the 9-letter marker and one separator, so
				// "instagram:someuser" yields "someuser".
				String userName = object.companion.substring(object.companion.indexOf("instagram")+10, object.companion.length());
				Uri uri = Uri.parse("http://instagram.com/_u/"+ userName) ;
				Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
				// Tied to the Instagram app package. If that app is absent, startActivity throws
				// and the profile opens as a plain web link instead.
				likeIng.setPackage("com.instagram.android");
				try {
					mContext.startActivity(likeIng);
				} catch (ActivityNotFoundException e) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/"+ userName)));
				}
			}
		}
	}

	/**
	 * Uses execute(), which blocks, so this must run off the Android main thread. The four
	 * requests run one after another, and an IOException in one skips those after it.
	 */
	public void initialInformationRequests() {
		String URL1 = "";
		String URL2 = "";
		String URL3 = "";
		String URL4 = "";
		try {
			URL3 = "http://ng.virgul.com/app?t=android&b=aDeviceId:"+ URLEncoder.encode(Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID), "ISO-8859-1") + "&userId=";
			URL2 = "http://ng.virgul.com/app?t=android&b=aAppNameVer:belroto_" + URLEncoder.encode(getAppVersion(),"ISO-8859-1") + "&userId=";
			// ISO-8859-1 is a charset every Java platform must support, so the catch below is not
			// expected to run.
			URL1 = "http://ng.virgul.com/app?t=android&b=aOsVer:"+ URLEncoder.encode(android.os.Build.VERSION.RELEASE,"ISO-8859-1") + "&userId=";
			URL4 = "http://ng.virgul.com/app?t=android&b=aDeviceInfo:"+ URLEncoder.encode(android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL,"ISO-8859-1") + "&userId=";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// An empty version name falls back to the bare app label, without the version suffix.
		if(getAppVersion().equals("")){
			URL2 = "http://ng.virgul.com/app?t=android&b=aAppNameVer:"+ "belroto" + "&userId=";
		}
		// When a stored user id exists, it completes each URL's trailing "userId=" parameter.
		// Otherwise the parameter is sent empty.
		if(!localstorage.getString("VIRGUL_ID","").equals("")){
			URL1 += localstorage.getString("VIRGUL_ID", "");
			URL2 += localstorage.getString("VIRGUL_ID", "");
			URL3 += localstorage.getString("VIRGUL_ID", "");
			URL4 += localstorage.getString("VIRGUL_ID", "");
		}
		Request request1 = new Request.Builder().url(URL1).build();
		Request request2 = new Request.Builder().url(URL2).build();
		Request request3 = new Request.Builder().url(URL3).build();
		Request request4 = new Request.Builder().url(URL4).build();
		Call call1 = okHttpClient.newCall(request1);
		Call call2 = okHttpClient.newCall(request2);
		Call call3 = okHttpClient.newCall(request3);
		Call call4 = okHttpClient.newCall(request4);
		try {
			// Closing each body releases its connection back to the client, since the content is
			// not read.
			call1.execute().body().close();
			call2.execute().body().close();
			call3.execute().body().close();
			call4.execute().body().close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the installed versionName, or an empty string when the package lookup fails.
	 */
	public String getAppVersion(){
		String version = "";
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return version;
	}

	/**
	 * Starts one ad load. The page-view URL is built from host, category, video id and device
	 * data, the request is sent asynchronously, and results arrive later through the listener.
	 */
	public void checkVAST(String videoID, final String category, final String wheresend, String virgulInfo, int time, final String channel_id) {
		objects_.clear();
		AdManager.time = time;
		// Marks the start of the round trip measured in onResponse.
		start = Calendar.getInstance().getTimeInMillis();

		String URL = "http://ng.virgul.com/pageview?c=app_pi_android_";
		// For the "home", "video" and "live" hosts, the v parameter is "belroto" followed by adId.
		// "home" uses a fixed page name, while the other two use the category. Any other host
		// sends videoID, or plain "belroto" when videoID is empty.
		if(host.equals("home") || host.equals("video") || host.equals("live")){
			if(host.equals("home"))
				URL += "anasayfa" + "&v=belroto" + adId +  "&r=belroto_pi_android:" + wheresend + "&cs="+ System.currentTimeMillis() + "&w=0&ref=direct"; 
			else {
				URL += category + "&v=belroto" + adId +  "&r=belroto_pi_android:" + wheresend + "&cs="+ System.currentTimeMillis() +"&w=0&ref=direct";
			}
		} else {
			if (videoID.equals("")) {
				URL += category + "&v=belroto" + "&r=belroto_pi_android:" + wheresend + "&cs="+ System.currentTimeMillis() + "&w=0&ref=direct"; 
			} else {
				URL += category + "&v=" + videoID + "&r=belroto_pi_android:" + wheresend + "&cs="+ System.currentTimeMillis() +"&w=0&ref=direct";
			}
		}

		if(virgulInfo != null)
			URL += "&info="+virgulInfo+"@"+ Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
		
		if(advertisementInfo.isPluggedIn()){
			isPluggedIn = 1;
		}
		try {
			// The et value packs carrier, battery level as an int, the plugged-in flag, internal
			// and external storage as total-available pairs, the network class and the device
			// description, separated by "@". Carrier and device text are URL-encoded.
			URL += "&et="+ URLEncoder.encode(advertisementInfo.getCarrierName(),"ISO-8859-1") + "@" + (int)advertisementInfo.getBatteryLevel() + "@" + isPluggedIn + "@" + advertisementInfo.getTotalInternalStorage()+ "-" + advertisementInfo.getAvailableInternalStorage() + ":"+ advertisementInfo.getTotalExternalStorage()+ "-" + advertisementInfo.getAvailableExternalStorage() + "@" + advertisementInfo.getNetworkClass() + "@" + URLEncoder.encode(advertisementInfo.getFullDeviceInfo(),"ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(!localstorage.getString("VIRGUL_ID","").equals(""))
			URL += "&userId=" + localstorage.getString("VIRGUL_ID", "");
		if(!channel_id.equals(""))
			URL += "&pi=" + channel_id;
		Request request = new Request.Builder().url(URL).build();
		Call call = okHttpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				e.printStackTrace();
				listener.onFailure();
			}
				@Override
			public void onResponse(Response response) throws IOException {
				// adDataLoad is reported before the body is read, so it measures the time until
				// the response headers arrived.
				end = Calendar.getInstance().getTimeInMillis();
				total = end-start;
				listener.adDataLoad(total);
				String res = response.body().string();
				// A plain substring test. An answer without "zones" anywhere goes straight to
				// onFailure without JSON parsing.
				boolean containsZones = res.contains("zones");
				try {
					if(containsZones) {
						JSONObject jObjectAd = new JSONObject(res);
						JSONObject jObjectZones = jObjectAd.getJSONObject("zones");	
						// The answer is delivered once, after it and each of its VASTs are parsed
						vastsParsing = 1;
						// Example: if both postroll and preroll have a non-empty vasts array, the
						// counter becomes 3. The decrement at the end of this pass leaves 2, and
						// each parser's onResponse removes one, so the second of them calls
						// completed(). With no vasts at all, the counter goes from 1 to 0 right
						// after this pass.
						for (String zone : new String[]{"Postroll", "Preroll"})
							if (jObjectZones.has(zoneIds.get(zone)) && jObjectZones.getJSONObject(zoneIds.get(zone)).getJSONArray("vasts").length() > 0)
								vastsParsing++;
						if(jObjectZones.has(zoneIds.get("Banner320x50"))) {
							JSONObject jBanner320x50 = jObjectZones.getJSONObject(zoneIds.get("Banner320x50"));
							Banner320x50 b320x50 = new Banner320x50();
							b320x50.url = jBanner320x50.getString("url");
							objects_.add(b320x50);
						}
						if(jObjectZones.has(zoneIds.get("Banner320x100"))) {
							JSONObject jBanner320x100 = jObjectZones.getJSONObject(zoneIds.get("Banner320x100"));
							Banner320x100 b320x100 = new Banner320x100();
							b320x100.url = jBanner320x100.getString("url");
							objects_.add(b320x100);
						}
						if(jObjectZones.has(zoneIds.get("GoogleBanner320x50"))) {
							JSONObject jGoogleBanner320x50 = jObjectZones.getJSONObject(zoneIds.get("GoogleBanner320x50"));
							GoogleBanner320x50 obj = new GoogleBanner320x50();
							 obj.click_url = jGoogleBanner320x50.getString("click");
							 obj.imp_url= jGoogleBanner320x50.getString("view");
							 obj.ad_id = jGoogleBanner320x50.getString("code");
							objects_.add(obj);
						}
						if(jObjectZones.has(zoneIds.get("GoogleBanner320x100"))) {
							JSONObject jGoogleBanner320x100 = jObjectZones.getJSONObject(zoneIds.get("GoogleBanner320x100"));
							GoogleBanner320x100 obj = new GoogleBanner320x100();
							obj.click_url = jGoogleBanner320x100.getString("click");
							obj.imp_url= jGoogleBanner320x100.getString("view");
							obj.ad_id = jGoogleBanner320x100.getString("code");
							objects_.add(obj);
						}
						if(jObjectZones.has(zoneIds.get("ContentBranding"))) {
							JSONObject jContentBranding = jObjectZones.getJSONObject(zoneIds.get("ContentBranding"));
							ContentBranding objj = new ContentBranding();
							objj.url = jContentBranding.getString("url");
							if(jContentBranding.has("close")){
								// A JSON null read with getString comes back as the text "null",
								// so it is stored as an empty string. When the key is absent,
								// close keeps the model's default value.
								if(!jContentBranding.getString("close").equals("null")){
									objj.close = jContentBranding.getString("close");
								} else {
									objj.close = "";
								}
							}
							objects_.add(objj);
						}
						if(jObjectZones.has(zoneIds.get("Companion"))) {
							JSONObject jCompanion = jObjectZones.getJSONObject(zoneIds.get("Companion"));
							Companion obj = new Companion();
							obj.url = jCompanion.getString("url");
							obj.companion = jCompanion.getString("companion");
							objects_.add(obj);
						}
						if(jObjectZones.has(zoneIds.get("Masthead"))){
							JSONObject jMasthead = jObjectZones.getJSONObject(zoneIds.get("Masthead"));
							Masthead obj = new Masthead();
							// getString throws a JSONException if any of these keys is missing,
							// which drops to the catch below and reports onFailure for the whole
							// answer.
							obj.title = jMasthead.getString("title");
							obj.duration = jMasthead.getString("duration");
							obj.count = jMasthead.getString("count");
							obj.link = jMasthead.getString("link");
							obj.click = jMasthead.getString("click");
							obj.thumbnail = jMasthead.getString("thumbnail");
							obj.vast = jMasthead.getString("vast");
							obj.video_id = jMasthead.getString("video_id");
							obj.view = jMasthead.getString("view");
						 	obj.hashtag = jMasthead.getString("hashtag");
							obj.account = jMasthead.getString("account");
							objects_.add(obj);
						}
						if(jObjectZones.has(zoneIds.get("Postroll"))){
							JSONObject jPostroll = jObjectZones.getJSONObject(zoneIds.get("Postroll"));
							 VastParser vastParser_ = new VastParser(activity,
							 okHttpClient);
							 // Only the first VAST entry is parsed. With an empty array, no parse
							 // starts and the counter was not raised for this zone.
							 JSONArray jVasts_ = jPostroll.getJSONArray("vasts");
							 if(jVasts_.length() > 0){ 
								// Restarts the timer at the parse, but total has already been
								// reported.
								start = Calendar.getInstance().getTimeInMillis();
								JSONObject jVast_ = jVasts_.getJSONObject(0);
								vastParser_.parse(jVast_.getString("vast"));
							 }
							 vastParser_.setResponseListener(new VastParser.ResponseListener() {
								 
								 @Override
								 public void onResponse(Preroll preroll) {
									// The parser yields a Preroll, so its tracking, media and
									// hashtag fields are copied across into a Postroll built on
									// the same client.
									final Postroll postroll = new Postroll(okHttpClient);
	 								postroll.clickThrough = preroll.clickThrough;
	 								postroll.clickTrackings = preroll.clickTrackings;
	 								postroll.completes = preroll.completes;
	 								postroll.duration = preroll.duration;
	 								postroll.hashtag = preroll.hashtag;
	 								postroll.firstQuartiles = preroll.firstQuartiles;
	 								postroll.iFrameResource = preroll.iFrameResource;
	 								postroll.impressions = preroll.impressions;
	 								postroll.isExtended = preroll.isExtended;
	 								postroll.mediaFile = preroll.mediaFile;
	 								postroll.midpoints = preroll.midpoints;
	 								postroll.miliDuration = preroll.miliDuration;
	 								postroll.skips = preroll.skips;
	 								postroll.skiptime = preroll.skiptime;
	 								postroll.starts = preroll.starts;
	 								postroll.thirdQuartiles = preroll.thirdQuartiles;
	 								postroll.hashtag_text = preroll.hashtag_text;
	 								postroll.hashtag_click = preroll.hashtag_click;
	 								 objects_.add(postroll);
	 								if(postroll.iFrameResource != null){

	 									// An off-screen WebView loads the iframe resource with
	 									// JavaScript enabled. It is never added to a layout.
	 									final WebView webView = new WebView(mContext);
	 									webView.getSettings().setJavaScriptEnabled(true);
	 									webView.loadUrl(postroll.iFrameResource);
	 									Log.d("Reklam", "iFrame Loaded");
	 									webView.setWebViewClient(new WebViewClient(){
	 										@Override
	 										public void onLoadResource(WebView view, String url) {
										   }
	 									});
	 								}
									// Counts this parse as done. Only the last pending piece
									// delivers the list.
									if (--vastsParsing == 0)
										completed();
								}
								@Override
								public void onError(VolleyError volleyError) {
									// A parse error is reported through error(). The counter is
									// left as it is, so no onResponse follows for this load.
									error();
									VolleyLog.d(TAG, "Error: " + volleyError.getMessage());
								}
							});
						}
						if (jObjectZones.has(zoneIds.get("Preroll"))) {
							JSONObject jPreroll = jObjectZones.getJSONObject(zoneIds.get("Preroll"));
							VastParser vastParser = new VastParser(activity, okHttpClient);
							JSONArray jVasts = jPreroll.getJSONArray("vasts");
							if (jVasts.length() > 0) {
								start = Calendar.getInstance().getTimeInMillis();
								JSONObject jVast = jVasts.getJSONObject(0);
								vastParser.parse(jVast.getString("vast"));
							}
							vastParser.setResponseListener(new VastParser.ResponseListener() {

								@Override
								public void onResponse(Preroll preroll) {
									// The parsed object is added as is.
									objects_.add(preroll);
									 if(preroll.iFrameResource != null){
										 final WebView webView = new WebView(mContext);
										 webView.getSettings().setJavaScriptEnabled(true);
										 webView.loadUrl(preroll.iFrameResource);
										 Log.d("Reklam", "iFrame Loaded");
										 webView.setWebViewClient(new WebViewClient(){
											 @Override
	 										public void onLoadResource(WebView view, String url) {
										   }
										});
									 }
									if (--vastsParsing == 0)
										completed();
								}
								@Override
								public void onError(VolleyError volleyError) {
									error();
									VolleyLog.d(TAG, "Error: " + volleyError.getMessage());
								}
							});
						}
						// Removes the slot held by this synchronous pass, so completed() cannot
						// fire before all the zones above are read.
						if (--vastsParsing == 0) {
							completed();
						}
					} else {
						listener.onFailure();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					listener.onFailure();
				}
			}
		});
	}

	/**
	 * Both completed() and error() are skipped when no listener has been set.
	 */
	public void completed() {
		if (listener != null)
			listener.onResponse(objects_);
	}

	public void error() {
		if (listener != null)
			listener.onError();
	}

	public void setRequestListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Lazily creates the shared queue on first call, using whichever context the static field
	 * holds at that time.
	 */
	public static RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(mContext);
		}
		return mRequestQueue;
	}

	public static <T> void addToRequestQueue(com.android.volley.Request<T> req) {
		// Tagging every request with TAG lets them all be cancelled together through
		// RequestQueue.cancelAll(TAG).
		req.setTag(TAG);
		getRequestQueue().add(req);
	}
}
