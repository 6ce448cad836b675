/*
 * Requests an ad from a JSON ad server and turns the reply into WebServiceDO result objects for an
 * AdManageListener. It also holds helpers for fire-and-forget tracking calls and for uploading
 * exception logs. AdRequest first reads the advertising ID on a background thread. Its
 * onPostExecute then builds a GET URL from the placement, that ID and DeviceInfo values, and
 * passes it to sendRequest. sendRequest's nested task fetches the body and, back on the main
 * thread, parses it with parseResult or parseThirdPartyItem depending on the request type. Network
 * failures become error-tracking URLs sent to listener.onMessage, and several exception kinds are
 * also uploaded as stack traces through uploadExceptionLog. AdRequest keeps the application
 * context and the last response body in static fields shared by every instance.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velvozo.ad.Listener.AdManageListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdRequest and feebackURL create a throwaway AdManage each time they need uploadExceptionLog, so
 * an instance has to be constructible with no arguments.
 */
public class AdManage {

    private String lastAdId = "0";
    private String lastPlacementId = "0";
    private String lastSlotId = "0";

    /**
     * Returns true only when both tests pass: the configuration reports a large or extra-large
     * screen, and the display density is one of the listed buckets.
     */
    public static boolean isLargeScreen(Context c) {
        // Masking screenLayout leaves the size class, where 3 is SCREENLAYOUT_SIZE_LARGE and 4 is
        // SCREENLAYOUT_SIZE_XLARGE, so ">= 3" accepts both.
        boolean xlarge = ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager w = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getMetrics(dm);
        // Only exact densityDpi matches count: a large tablet reporting 420 dpi or 360 dpi is not
        // in the list and makes the method return false. DENSITY_DEFAULT and DENSITY_MEDIUM are
        // both 160, and the leading false only lets every bucket line start with "||".
        boolean densityBucketOkay = (false
                || dm.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                || dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                || dm.densityDpi == DisplayMetrics.DENSITY_TV
                || dm.densityDpi == DisplayMetrics.DENSITY_HIGH
                || dm.densityDpi == DisplayMetrics.DENSITY_280
                || dm.densityDpi == DisplayMetrics.DENSITY_XHIGH
                || dm.densityDpi == DisplayMetrics.DENSITY_400
                || dm.densityDpi == DisplayMetrics.DENSITY_560
                || dm.densityDpi == DisplayMetrics.DENSITY_XXHIGH
                || dm.densityDpi == DisplayMetrics.DENSITY_XXXHIGH);
        return xlarge && densityBucketOkay;
    }

    /**
     * Produces a lowercase hex SHA-256 digest of the UTF-8 bytes of the input, cut to its first 36
     * hex characters.
     */
    public static String hashSha256(String toHash) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            // Hashing the UTF-8 encoding keeps the result independent of the platform's default
            // charset.
            byte[] bytes = toHash.getBytes("utf8");
            digest.update(bytes);
            // The signum 1 makes BigInteger treat the digest as positive, so no minus sign
            // appears. "%064x" left-pads with zeros, so a digest starting with byte 0x0a still
            // yields "0a..." and the string is always 64 characters.
            hash = String.format("%064x", new BigInteger(1, digest.digest()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 36 of the 64 hex characters keep the first 144 bits of the digest.
        return hash.substring(0, 36);
    }

    /**
     * One-shot task: execute() fetches the advertising ID off the main thread, and onPostExecute
     * then builds the ad URL and starts sendRequest with request type 1. Call the setters before
     * execute(), because buildRequestUrl and the error paths read placementId and the listener.
     */
    public static class AdRequest extends AsyncTask<Void, Void, String> {
        /**
         * Static, so every new AdRequest overwrites the context seen by all instances. It is the
         * one used by the advertising ID lookup and by buildRequestUrl.
         */
        public static Context context;
        /**
         * Static, holding the body of the most recently finished sendRequest for any instance. It
         * is overwritten on each completion and then parsed from this field.
         */
        public static String responseBody;
        String placementId;
        String pId;
        /**
         * Receives onResult, onThirdPartyItem and onMessage callbacks. Every call site checks it
         * for null, so leaving it unset silently drops results.
         */
        AdManageListener listener;
        /**
         * Set in onPostExecute to the advertising ID, or "" when none was obtained. The error
         * handlers replace "" with "0" before reporting.
         */
        String adId;
        final String failRequestUrl = "requestURLFail";
        final String failJsonValue = "jsonValueFali";

        /**
         * Only the application context is kept, so the static field does not pin an Activity.
         */
        public AdRequest(Context context) {
            AdRequest.context = context.getApplicationContext();
        }

        public void setPlacementId(String placementId) {
            this.placementId = placementId;
        }

        public void setListener(AdManageListener listener) {
            this.listener = listener;
        }

        public void setPId(String pId) {
            this.pId = pId;
        }

        /**
         * Builds the ad request URL: host and path, "z=" with the placement ID, "adid=" with the
         * ad ID, then thirteen DeviceInfo values.
         */
        private String buildRequestUrl(Context context, String adId) {
            String RequestUrl;
            String adIdLine = "adid=";
            // A null ad ID becomes "0". Both branches build the same
            // "...app.json?z=<placementId>&adid=<adId>" prefix, so only the null case differs.
            if (adId == null) {
                adId = "0";
                RequestUrl = "https://ad.adserver.example/adserver/app.json?z=" + placementId + "&"
                        + String.format("%s%s", adIdLine, adId);
            } else {
                RequestUrl = "https://ad.adserver.example/adserver/app.json?z=" + placementId
                        + "&" + String.format("%s%s", adIdLine, adId);
            }

            // Each value is read from its own collectDeviceInfo(context) call on one DeviceInfo
            // instance, and the fields are used as returned without further checks.
            DeviceInfo deviceInfo = new DeviceInfo();
            String Carrier = deviceInfo.collectDeviceInfo(context).carrier;
            String MCC = deviceInfo.collectDeviceInfo(context).mcc;
            String MNC = deviceInfo.collectDeviceInfo(context).mnc;
            String Brand = deviceInfo.collectDeviceInfo(context).brand;
            String Os = deviceInfo.collectDeviceInfo(context).os;
            String Osver = deviceInfo.collectDeviceInfo(context).osVersion;
            String DeviceId = deviceInfo.collectDeviceInfo(context).deviceId;
            String Resolution = deviceInfo.collectDeviceInfo(context).resolution;
            String Screen_Size = deviceInfo.collectDeviceInfo(context).screenSize;
            String Dpi = deviceInfo.collectDeviceInfo(context).dpi;
            String AdId = deviceInfo.collectDeviceInfo(context).adId;
            String osLocal = deviceInfo.collectDeviceInfo(context).osLocal;
            String SDK_Version = deviceInfo.collectDeviceInfo(context).sdkVersion;
            // Appends the thirteen values verbatim, each preceded by "&", with no URL encoding
            // here. With z=123 and adid=0 the result starts "...app.json?z=123&adid=0&" followed
            // by the carrier value and the rest in this order.
            RequestUrl = String.format("%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",
                    RequestUrl, Carrier, MCC, MNC, Brand, Os, Osver,
                    DeviceId, Resolution, Screen_Size, Dpi, AdId, osLocal, SDK_Version);

            return RequestUrl;
        }

        /**
         * Maps the ad server's JSON reply onto a ResultDO. It returns null when the body is not a
         * JSON object, and a ResultDO with a null item when there is no "item" object.
         */
        private static WebServiceDO.ResultDO parseResult(String result) {
            WebServiceDO.ResultDO resultDO = new WebServiceDO().new ResultDO();
            JSONObject obj = null;
            try {
                // A parse failure is only logged; obj stays null and the method returns null
                // below.
                obj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (obj == null)
                return null;
            // optString yields "" for absent keys, so these fields are never null after parsing.
            resultDO.result = obj.optString("result");
            resultDO.errorMsg = obj.optString("error_msg");
            // The top-level placement echo is read from lowercase "p"; the item's copy further
            // down comes from uppercase "P".
            resultDO.pId = obj.optString("p");

            // optJSONObject returns null if "item" is missing or is not an object, and then all
            // item parsing is skipped.
            JSONObject itemjson = obj.optJSONObject("item");
            if (itemjson != null) {
                resultDO.item = new WebServiceDO().new ItemDO();
                resultDO.item.bannerUrlType = itemjson.optString("bannerUrlType");
                resultDO.item.bannerUrl = itemjson.optString("bannerUrl");
                resultDO.item.mediaType = itemjson.optString("mediaType");
                // The JSON key is read exactly as spelled, "impTarck", into the impTrack field.
                resultDO.item.impTrack = itemjson.optString("impTarck");
                resultDO.item.icon = itemjson.optString("icon");
                resultDO.item.iconDisplay = itemjson.optString("iconDisplay");
                resultDO.item.iconUrl = itemjson.optString("iconUrl");
                // optInt returns 0 when "bannerType" is absent or not numeric, which matches none
                // of the special cases below and lands in the final else branch.
                resultDO.item.bannerType = itemjson.optInt("bannerType");
                resultDO.item.sizeId = itemjson.optString("sizeId");

                // these banner types carry an interstitial zone setting
                if (    (resultDO.item.bannerType == 4)
                        || (resultDO.item.bannerType == 5)
                        || (resultDO.item.bannerType == 6)
                        || (resultDO.item.bannerType == 9) ) {
                    // Only banner types 4, 5, 6 and 9 read "zone.interstitial_ad"; for the others
                    // interstitialAd keeps its default value.
                    JSONObject zonejson = itemjson.optJSONObject("zone");
                    if (zonejson != null) {
                        resultDO.item.interstitialAd = zonejson.optString("interstitial_ad");
                    }
                }

                // The banner type decides how "bannerContent" is read: as an object with
                // type-specific keys for 6, 9, 11, 12 and 15, or as a plain string for 8 and every
                // other value.
                int btype = resultDO.item.bannerType;
                if (btype == 6) {
                    JSONObject bcjson = itemjson.optJSONObject("bannerContent");
                    // When "bannerContent" is missing or is a string rather than an object, an
                    // empty object stands in, so every field below becomes "" instead of throwing.
                    if (bcjson == null) bcjson = new JSONObject();
                    resultDO.item.bannerContent = bcjson.optString("background");
                    resultDO.item.viewableVideo = bcjson.optString("video");
                    resultDO.item.lBtnImg = bcjson.optString("lBtnImg");
                    resultDO.item.rBtnImg = bcjson.optString("rBtnImg");
                    resultDO.item.lBtnUrl = bcjson.optString("lBtnUrl");
                    resultDO.item.rBtnUrl = bcjson.optString("rBtnUrl");
                    resultDO.item.topUrl = bcjson.optString("topUrl");
                    resultDO.item.vTrack = bcjson.optString("vTrack");
                    // For type 6 the banner click target is replaced by the content's "topUrl",
                    // discarding the "bannerUrl" read earlier.
                    resultDO.item.bannerUrl = resultDO.item.topUrl;
                }
                else if (btype == 8) {
                    // Type 8 keeps "bannerContent" as a raw string in textContent, leaving
                    // bannerContent at its default value.
                    resultDO.item.textContent = itemjson.optString("bannerContent");
                }
                else if (btype == 9) {
                    // Type 9 fills the native-ad fields (title, body, advertiser, button text and
                    // image) from the content object.
                    JSONObject bcjson = itemjson.optJSONObject("bannerContent");
                    if (bcjson == null) bcjson = new JSONObject();
                    resultDO.item.title = bcjson.optString("title");
                    resultDO.item.content = bcjson.optString("content");
                    resultDO.item.advertiser = bcjson.optString("advertiser");
                    resultDO.item.buttonText = bcjson.optString("button_text");
                    resultDO.item.nativeImage = bcjson.optString("image");
                }
                else if (   btype == 11
                        || btype == 12){
                    // Types 11 and 12 share one layout holding only a video and its image.
                    JSONObject bcjson = itemjson.optJSONObject("bannerContent");
                    if (bcjson == null) bcjson = new JSONObject();
                    resultDO.item.nativeVideo = bcjson.optString("video");
                    resultDO.item.nativeVideoImage = bcjson.optString("image");
                }
                else if(btype == 15){
                    // Type 15 fills the separate link-video fields, including its own top and
                    // bottom URLs and view tracker.
                    JSONObject bcjson = itemjson.optJSONObject("bannerContent");
                    if (bcjson == null) bcjson = new JSONObject();
                    resultDO.item.linkVideo = bcjson.optString("video");
                    resultDO.item.linkImage = bcjson.optString("image");
                    resultDO.item.linkTopUrl = bcjson.optString("topUrl");
                    resultDO.item.linkBottomUrl = bcjson.optString("bottomUrl");
                    resultDO.item.linkVTrack = bcjson.optString("vTrack");
                }

                else {
                    // Every other type, including 0 from a missing bannerType, stores
                    // "bannerContent" as a string.
                    resultDO.item.bannerContent = itemjson.optString("bannerContent");
                }

                resultDO.item.hasTrack = itemjson.optString("hasTrack");
                resultDO.item.trackUrl = itemjson.optString("trackUrl");
                resultDO.item.thirdPartyTrack = itemjson.optString("thirdPartyTrack");
                resultDO.item.thirdPartyTrackUrl = itemjson.optString("thirdPartyTrackUrl");
                resultDO.item.bluekaiValue = itemjson.optString("bluekaiValue");
                resultDO.item.clickMarco = itemjson.optString("clickMarco");
                // Each parsed item starts with status "0" whatever the server sent.
                resultDO.item.status = "0";
                resultDO.item.pId = itemjson.optString("P");

            }

            return resultDO;
        }

        /**
         * Parses a third-party reply with "imp" and "click" string arrays into a thirdPartyItem.
         * On a parse failure it uploads a report prefixed with a device summary and still returns
         * the item.
         */
        private WebServiceDO.thirdPartyItem parseThirdPartyItem(String result) {

            WebServiceDO.thirdPartyItem item = new WebServiceDO().new thirdPartyItem();

            String AdID = adId;

            String P = pId;

            // The device name and OS release feed only the diagnostic text below; null is replaced
            // by "No Data".
            String model = DeviceInfo.getDeviceName();
            if (model == null) {
                model = "No Data";
            } else if (model.length() < 0) {
                model = "No Data";
            }

            String osVersion = Build.VERSION.RELEASE;
            if (osVersion == null) {
                osVersion = "No Data";
            } else if (osVersion.length() < 0) {
                osVersion = "No Data";
            }

            // Builds a newline-separated header (ADID, P, SDK version, device, OS, then a dashed
            // separator) that is prepended to the stack trace in any report.
            String deviceInfo = "";
            deviceInfo = deviceInfo + String.format("ADID=%s\n", AdID);
            deviceInfo = deviceInfo + String.format("P=%s\n", P);
            deviceInfo = deviceInfo + String.format("SDK=%s\n", "3.11.0");
            deviceInfo = deviceInfo + String.format("Device=%s\n", model);
            deviceInfo = deviceInfo + String.format("OS=%s\n", osVersion);
            deviceInfo = deviceInfo + "<-------------------->\n";

            try {
                JSONObject obj = new JSONObject(result);
                // getJSONArray throws when the key is missing or is not an array, so either catch
                // clause below runs.
                JSONArray impArray = obj.getJSONArray("imp");
                ArrayList<String> impList = new ArrayList<String>();
                for ( int i = 0; i < impArray.length(); i++ ) {
                    impList.add(impArray.getString(i));
                }
                // The impression list is stored before "click" is read. A reply with a valid "imp"
                // but no "click" therefore returns an item that has its impression list set and
                // its click list unset.
                item.setImpList(impList);

                JSONArray clickArray = obj.getJSONArray("click");
                ArrayList<String> clickList = new ArrayList<String>();
                for ( int i = 0; i < clickArray.length(); i++ ) {
                    clickList.add(clickArray.getString(i));
                }
                item.setClickList(clickList);

            } catch (JSONException e) {
                // The stack trace is captured into a string through a CharArrayWriter so it can be
                // uploaded as text.
                CharArrayWriter caw = new CharArrayWriter();
                PrintWriter pw = new PrintWriter(caw);
                e.printStackTrace(pw);
                pw.close();
                String myStacktrace = caw.toString();

                String errorCause = String.format("%s\n%s", deviceInfo, myStacktrace);

                // The report uses the request's placement ID and the ad ID captured above, tagged
                // "JSONException".
                reportException(placementId, AdID, errorCause, "JSONException");
            } catch (Exception e) {
                CharArrayWriter caw = new CharArrayWriter();
                PrintWriter pw = new PrintWriter(caw);
                e.printStackTrace(pw);
                pw.close();
                String myStacktrace = caw.toString();

                String errorCause = String.format("%s\n%s", deviceInfo, myStacktrace);
                // Any non-JSON failure in the parsing block is reported the same way but tagged
                // "JSONException-01".
                reportException(placementId, AdID, errorCause, "JSONException-01");
            }

            return item;
        }

        /**
         * Each call uploads through a new AdManage, so the upload runs as its own AsyncTask
         * independent of this request.
         */
        private void reportException(String placementId, String adId, String errorCauseString, String exceptionEnum) {
            AdManage adManage = new AdManage();
            adManage.uploadExceptionLog(placementId, adId, errorCauseString, exceptionEnum);
        }

        /**
         * Fetches the advertising ID on the worker thread, which AdvertisingIdClient requires
         * because it blocks, and returns "0" whenever no ID can be obtained.
         */
        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                // If Play services is missing, needs repair or the call fails with IOException,
                // the exception is logged and adInfo stays null.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AdRequest.context);

            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String adId = "0";
            try {
                // When adInfo is null this throws NullPointerException, which is caught so adId
                // keeps its "0" default.
                adId = adInfo.getId();

            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

            if (adId == null) {
                adId = "0";
            }

            return adId;
        }

        @Override
        protected void onPostExecute(String adId) {
            // Runs on the main thread with the ID from doInBackground. It records the ID on the
            // instance, with "" for a null or empty value, before any error handler can read it.
            this.adId = "";
            if (null != adId && !"".equals(adId)) {
                this.adId = adId;
            }
            // The raw argument, not this.adId, goes into the URL; buildRequestUrl turns null into
            // "0".
            String url = buildRequestUrl(AdRequest.context, adId);
            if (false == "".equals(url) && url.length() > 0) {
                // Request type 1 makes the nested task parse the reply with parseResult and
                // deliver it through onResult.
                sendRequest(url, 1);
            }
        }

        /**
         * Starts a new AsyncTask that GETs msgURL. On the main thread afterwards it hands the
         * parsed body to the listener: requestType 1 uses parseResult and onResult, 2 uses
         * parseThirdPartyItem and onThirdPartyItem, and any other value delivers nothing on
         * success.
         */
        public void sendRequest(final String msgURL, final int requestType) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... strings) {

                    InputStream stream = null;
                    InputStreamReader isReader = null;
                    BufferedReader reader = null;
                    HttpURLConnection connection = null;
                    // Stays -1 in error reports when the failure happens before a status code is
                    // read.
                    int responseCode = -1;

                    StringBuilder builder = new StringBuilder();
                    // A progress marker advanced after each step (1 after the URL is parsed up to
                    // 5 after the status is read) and sent as "lineNum" in error URLs, so a report
                    // shows how far the request got.
                    int line = 0;
                    try {
                        // A null or empty URL returns "" at once, and onPostExecute then reports
                        // it as an empty reply.
                        if (strings[0] == null || strings[0].length() < 1) {
                            return "";
                        }
                        URL url = new URL(strings[0]);
                        line = 1;
                        connection = (HttpURLConnection) url.openConnection();
                        line = 2;
                        connection.setDoInput(true);
                        // Connect and read each time out after 3 seconds, which raises
                        // SocketTimeoutException.
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(3000);
                        line = 3;
                        connection.connect();
                        line = 4;
                        responseCode = connection.getResponseCode();
                        line = 5;

                        // Only 200 reads a body. Other codes below 400 (for example 204 or a 3xx)
                        // fall through every branch and return an empty string.
                        if (responseCode == 200) {
                            stream = connection.getInputStream();
                            isReader = new InputStreamReader(stream);
                            reader = new BufferedReader(isReader);

                            String inputLine = reader.readLine();
                            while (inputLine != null) {
                                // Lines are joined without separators, so the newlines in the
                                // reply are dropped; a JSON body is unaffected.
                                builder.append(inputLine);
                                inputLine = reader.readLine();
                            }
                        } else if (responseCode >= 400 && responseCode < 500) {
                            new DeviceInfo();
                            String errorReportUrl = "";
                            String errorUrl = "https://t.adserver.example/e?p={0}&errorType={1}";
                            String pIdString = "0";
                            // Error type 4 marks client errors (400 to 499); type 5 below marks
                            // 500 and above.
                            String errorType = "4";
                            errorReportUrl = MessageFormat.format(errorUrl, pIdString, errorType);
                            errorReportUrl = errorReportUrl + "&statusCode=" + responseCode;

                            AdManageListener listener;
                            listener = AdRequest.this.listener;
                            if (listener != null) {
                                // This onMessage call runs on the background thread. Because the
                                // body stays empty, onPostExecute later calls onMessage("") again
                                // on the main thread.
                                listener.onMessage(errorReportUrl);
                            }

                        } else if (responseCode >= 500) {
                            new DeviceInfo();
                            String errorUrl = "https://t.adserver.example/e?p={0}&errorType={1}";
                            String pIdString = "0";
                            // Same URL shape as the 4xx branch but with errorType 5; a 503 gives
                            // "...e?p=0&errorType=5&statusCode=503".
                            String errorType = "5";
                            String errorReportUrl = "";
                            errorReportUrl = MessageFormat.format(errorUrl, pIdString, errorType);
                            errorReportUrl = errorReportUrl + "&statusCode=" + responseCode;
                            AdManageListener listener;
                            listener = AdRequest.this.listener;
                            if (listener != null) {
                                listener.onMessage(errorReportUrl);
                            }
                        }
                    } catch (SSLHandshakeException ssl) {
                        // The body becomes "error", or "error1" when part of a reply had already
                        // been read. onPostExecute treats both as failure markers, and the value
                        // also goes into the error URL as "catch".
                        if (builder.length() == 0) {
                            builder.append("error");
                        } else {
                            builder.setLength(0);
                            builder.append("error1");
                        }
                        // Every exception branch uses errorType 6 and differs only in its
                        // "exception" name. SSLHandshakeException and the other IOException
                        // subclasses have to be caught before IOException itself, or the code does
                        // not compile.
                        String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "6");
                        errorUrl = errorUrl
                                + "&statusCode=" + responseCode
                                + "&catch=" + builder.toString()
                                + "&lineNum=" + line
                                + "&exception=SSLHandshake";

                        // These writes change the AdRequest's own fields, so later reports from
                        // the same instance also see "0".
                        if (AdRequest.this.placementId.length() < 1) {
                            AdRequest.this.placementId = "0";
                        }
                        if (AdRequest.this.adId.length() < 1) {
                            AdRequest.this.adId = "0";
                        }
                        CharArrayWriter caw = new CharArrayWriter();
                        PrintWriter pw = new PrintWriter(caw);
                        ssl.printStackTrace(pw);
                        pw.close();
                        String myStacktrace = caw.toString();

                        // The SSL failure is uploaded as a stack trace and also announced to the
                        // listener with the error URL.
                        reportException(AdRequest.this.placementId, AdRequest.this.adId, myStacktrace, "SSLHandshake");

                        AdManageListener listener;
                        listener = AdRequest.this.listener;
                        if (listener != null) {
                            listener.onMessage(errorUrl);
                        }

                    } catch (IllegalStateException illegalStateException) {
                        // IllegalStateException comes before RuntimeException because it is a
                        // subclass of it; the branch is tagged "IllegalState".
                        illegalStateException.printStackTrace();
                        if (builder.length() == 0) {
                            builder.append("error");
                        } else {
                            builder.setLength(0);
                            builder.append("error1");
                        }
                        String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "6");
                        errorUrl = errorUrl
                                + "&statusCode=" + responseCode
                                + "&catch=" + builder.toString()
                                + "&lineNum=" + line
                                + "&exception=IllegalState";
                        if (AdRequest.this.placementId.length() < 1) {
                            AdRequest.this.placementId = "0";
                        }
                        if (AdRequest.this.adId.length() < 1) {
                            AdRequest.this.adId = "0";
                        }
                        CharArrayWriter caw = new CharArrayWriter();
                        PrintWriter pw = new PrintWriter(caw);
                        illegalStateException.printStackTrace(pw);
                        pw.close();
                        String myStacktrace = caw.toString();

                        reportException(AdRequest.this.placementId, AdRequest.this.adId, myStacktrace, "IllegalState");

                        AdManageListener listener;
                        listener = AdRequest.this.listener;
                        if (listener != null) {
                            listener.onMessage(errorUrl);
                        }

                    } catch (SocketTimeoutException socketTimeout) {
                        // SocketTimeoutException is an IOException subclass, so this clause must
                        // stay above the IOException catch; timeouts from the 3-second limits land
                        // here.
                        if (builder.length() == 0) {
                            builder.append("error");
                        } else {
                            builder.setLength(0);
                            builder.append("error1");
                        }
                        String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "6");

                        errorUrl = errorUrl
                                + "&statusCode=" + responseCode
                                + "&catch=" + builder.toString()
                                + "&lineNum=" + line
                                + "&exception=SocketTimeout";

                        if (AdRequest.this.placementId.length() < 1) {
                            AdRequest.this.placementId = "0";
                        }
                        if (AdRequest.this.adId.length() < 1) {
                            AdRequest.this.adId = "0";
                        }
                        CharArrayWriter caw = new CharArrayWriter();
                        PrintWriter pw = new PrintWriter(caw);
                        socketTimeout.printStackTrace(pw);
                        pw.close();
                        String myStacktrace = caw.toString();
                        // This branch only sends the error URL to the listener; it does not call
                        // reportException.
                        AdManageListener listener;
                        listener = AdRequest.this.listener;
                        if (listener != null) {
                            listener.onMessage(errorUrl);
                        }

                    } catch (SecurityException secrity) {
                        // SecurityException is a RuntimeException subclass and has to precede that
                        // catch; it is tagged "Security" and uploaded.
                        if (builder.length() == 0) {
                            builder.append("error");
                        } else {
                            builder.setLength(0);
                            builder.append("error1");
                        }
                        String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "6");
                        errorUrl = errorUrl
                                + "&statusCode=" + responseCode
                                + "&catch=" + builder.toString()
                                + "&lineNum=" + line
                                + "&exception=Security";
                        if (AdRequest.this.placementId.length() < 1) {
                            AdRequest.this.placementId = "0";
                        }
                        if (AdRequest.this.adId.length() < 1) {
                            AdRequest.this.adId = "0";
                        }
                        CharArrayWriter caw = new CharArrayWriter();
                        PrintWriter pw = new PrintWriter(caw);
                        secrity.printStackTrace(pw);
                        pw.close();
                        String myStacktrace = caw.toString();
                        reportException(AdRequest.this.placementId, AdRequest.this.adId, myStacktrace, "Security");

                        AdManageListener listener;
                        listener = AdRequest.this.listener;
                        if (listener != null) {
                            listener.onMessage(errorUrl);
                        }

                    } catch (ProtocolException protocolexception) {
                        // ProtocolException is another IOException subclass handled before
                        // IOException; like the timeout branch, it only notifies the listener.
                        if (builder.length() == 0) {
                            builder.append("error");
                        } else {
                            builder.setLength(0);
                            builder.append("error1");
                        }
                        String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "6");
                        errorUrl = errorUrl
                                + "&statusCode=" + responseCode
                                + "&catch=" + builder.toString()
                                + "&lineNum=" + line
                                + "&exception=Protocol";
                        if (AdRequest.this.placementId.length() < 1) {
                            AdRequest.this.placementId = "0";
                        }
                        if (AdRequest.this.adId.length() < 1) {
                            AdRequest.this.adId = "0";
                        }

                        CharArrayWriter caw = new CharArrayWriter();
                        PrintWriter pw = new PrintWriter(caw);
                        protocolexception.printStackTrace(pw);
                        pw.close();
                        String myStacktrace = caw.toString();

                        AdManageListener listener;
                        listener = AdRequest.this.listener;
                        if (listener != null) {
                            listener.onMessage(errorUrl);
                        }

                    } catch (HttpRetryException retryException) {
                        // HttpRetryException is handled ahead of IOException and is both uploaded
                        // and sent to the listener.
                        if (builder.length() == 0) {
                            builder.append("error");
                        } else {
                            builder.setLength(0);
                            builder.append("error1");
                        }
                        String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "6");
                        errorUrl = errorUrl
                                + "&statusCode=" + responseCode
                                + "&catch=" + builder.toString()
                                + "&lineNum=" + line
                                + "&exception=HttpRetry";
                        if (AdRequest.this.placementId.length() < 1) {
                            AdRequest.this.placementId = "0";
                        }
                        if (AdRequest.this.adId.length() < 1) {
                            AdRequest.this.adId = "0";
                        }

                        CharArrayWriter caw = new CharArrayWriter();
                        PrintWriter pw = new PrintWriter(caw);
                        retryException.printStackTrace(pw);
                        pw.close();
                        String myStackTrace = caw.toString();

                        reportException(AdRequest.this.placementId, AdRequest.this.adId, myStackTrace, "HttpRetry");

                        AdManageListener listener;
                        listener = AdRequest.this.listener;
                        if (listener != null) {
                            listener.onMessage(errorUrl);
                        }

                    } catch (RuntimeException runtimeException) {
                        // Catches any runtime failure not matched above; this branch only notifies
                        // the listener.
                        if (builder.length() == 0) {
                            builder.append("error");
                        } else {
                            builder.setLength(0);
                            builder.append("error1");
                        }
                        String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "6");
                        errorUrl = errorUrl
                                + "&statusCode=" + responseCode
                                + "&catch=" + builder.toString()
                                + "&lineNum=" + line
                                + "&exception=Runtime";
                        if (AdRequest.this.placementId.length() < 1) {
                            AdRequest.this.placementId = "0";
                        }
                        if (AdRequest.this.adId.length() < 1) {
                            AdRequest.this.adId = "0";
                        }

                        CharArrayWriter caw = new CharArrayWriter();
                        PrintWriter pw = new PrintWriter(caw);
                        runtimeException.printStackTrace(pw);
                        pw.close();
                        String myStackTrace = caw.toString();

                        AdManageListener listener;
                        listener = AdRequest.this.listener;
                        if (listener != null) {
                            listener.onMessage(errorUrl);
                        }

                    } catch (IOException e) {
                        // Remaining I/O failures, such as a refused connection or an unknown host,
                        // end here and are uploaded before the listener is notified.
                        if (builder.length() == 0) {
                            builder.append("error");
                        } else {
                            builder.setLength(0);
                            builder.append("error1");
                        }
                        if (AdRequest.this.placementId.length() < 1) {
                            AdRequest.this.placementId = "0";
                        }
                        if (AdRequest.this.adId.length() < 1) {
                            AdRequest.this.adId = "0";
                        }
                        CharArrayWriter caw = new CharArrayWriter();
                        PrintWriter pw = new PrintWriter(caw);
                        e.printStackTrace(pw);
                        pw.close();
                        String myStacktrace = caw.toString();

                        reportException(AdRequest.this.placementId, AdRequest.this.adId, myStacktrace, "IO");
                        String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "6");

                        errorUrl = errorUrl + "&statusCode=" + responseCode
                                + "&catch=" + builder.toString()
                                + "&lineNum=" + line
                                + "&exception=IO";

                        AdManageListener listener;
                        listener = AdRequest.this.listener;
                        if (listener != null) {
                            listener.onMessage(errorUrl);
                        }
                        // Returns "end" rather than the builder, and onPostExecute treats "end" as
                        // a failure; the finally block still disconnects.
                        return "end";
                    } catch (Exception e) {
                        // Catches only checked exceptions not caught above, for example a
                        // MalformedURLException from an invalid URL string. The result falls
                        // through to return "error" or "error1".
                        if (builder.length() == 0) {
                            builder.append("error");
                        } else {
                            builder.setLength(0);
                            builder.append("error1");
                        }
                        String errorReportUrl = "";
                        String errorUrl = MessageFormat.format("https://t.adserver.example/e?p={0}&errorType={1}", "0", "6");
                        errorReportUrl = errorUrl
                                + "&statusCode=" + responseCode
                                + "&catch=" + builder.toString()
                                + "&lineNum=" + line
                                + "&exception=Exception";

                        if (AdRequest.this.placementId.length() < 1) {
                            AdRequest.this.placementId = "0";
                        }
                        if (AdRequest.this.adId.length() < 1) {
                            AdRequest.this.adId = "0";
                        }
                        CharArrayWriter caw = new CharArrayWriter();
                        PrintWriter pw = new PrintWriter(caw);
                        e.printStackTrace(pw);
                        pw.close();
                        String myStacktrace = caw.toString();

                        reportException(AdRequest.this.placementId, AdRequest.this.adId, myStacktrace, "Exception");

                        AdManageListener listener;
                        listener = AdRequest.this.listener;
                        if (listener != null) {
                            listener.onMessage(errorReportUrl);
                        }
                    } finally {
                        // Runs on every exit, including the early returns, so the connection is
                        // always released.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // The successful body, "" for unread or non-200 replies, or the
                    // "error"/"error1" marker from a catch clause.
                    return builder.toString();
                }

                @Override
                protected void onPostExecute(final String result) {

                    // Stored in the shared static field before the checks, so the last reply stays
                    // readable even if parsing fails.
                    AdRequest.responseBody = result;

                    // "", "error", "error1" and "end" all mean there is no usable body, and the
                    // listener then gets an empty onMessage instead of a result.
                    if ("".equals(AdRequest.responseBody) || AdRequest.responseBody.length() <= 0 || "error".equals(AdRequest.responseBody) || "error1".equals(AdRequest.responseBody) || "end".equals(AdRequest.responseBody)){
                        if (null != listener) {
                            listener.onMessage("");
                        }
                    } else {
                        if (null != listener) {
                            if (requestType == 1) {
                                // parseResult can return null for a body that is not a JSON
                                // object, so onResult must accept a null result; the ad ID passed
                                // is "" when none was obtained.
                                listener.onResult(parseResult(AdRequest.responseBody), AdRequest.this.adId);
                            } else if (requestType == 2) {
                                // Request type 2 is never chosen by onPostExecute above; it
                                // applies only when a caller passes 2 to sendRequest directly.
                                listener.onThirdPartyItem(parseThirdPartyItem(AdRequest.responseBody));
                            }
                        }
                    }
                }
            }.execute(msgURL);
        }
    }

    /**
     * Fires a single GET at the URL passed to execute() and returns its status code, or 0 when the
     * URL is empty or the request fails. Failures are uploaded with the placement and ad IDs set
     * through the setters.
     */
    public static class feebackURL extends AsyncTask<String, Integer, Integer> {
        /**
         * Both IDs default to "0" and are replaced by "0" again if set to an empty string before a
         * report.
         */
        private String placementId = "0";
        private String adId = "0";

        public void setPlacementId(String pId) {
            this.placementId = pId;
        }

        public void setAdId(String adid) {
            this.adId = adid;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... strings) {

            HttpURLConnection connection = null;
            try {
                // An empty or null URL returns 0 without any network call or report.
                if (strings[0] == null || strings[0].length() < 1) {
                    return 0;
                }
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                // URLs on the error-tracking endpoint get 1.5-second connect and read limits. Any
                // other URL gets a 10-second connect timeout and no read timeout set here.
                if (strings[0].contains("t.adserver.example/e")) {
                    connection.setConnectTimeout(1500);
                    // set timeout no more than 1.5secs for error tracking
                    connection.setReadTimeout(1500);
                } else {
                    connection.setConnectTimeout(10000);
                }
                // Sends the platform's default HTTP agent string as the User-Agent.
                String userAgent = System.getProperty("http.agent");
                connection.setRequestProperty("User-Agent", userAgent);

                connection.connect();

                // getResponseCode completes the request; the code is returned as is, so a 404
                // returns 404 and not 0.
                return Integer.valueOf(connection.getResponseCode());
            } catch (IOException io) {
                // On an I/O failure the stack trace is uploaded tagged "IOException", and the
                // method falls through to return 0.
                if (placementId.length() < 1) {
                    placementId = "0";
                }
                if (adId.length() < 1) {
                    adId = "0";
                }
                CharArrayWriter caw = new CharArrayWriter();
                PrintWriter pw = new PrintWriter(caw);
                io.printStackTrace(pw);
                pw.close();
                String myStacktrace = caw.toString();

                reportException(placementId, adId, myStacktrace, "IOException");
            } catch (Exception e) {
              if (placementId.length() < 1) {
                  placementId = "0";
              }
              if (adId.length() < 1) {
                  adId = "0";
              }
              CharArrayWriter caw = new CharArrayWriter();
              PrintWriter pw = new PrintWriter(caw);
              e.printStackTrace(pw);
              pw.close();
              String myStacktrace = caw.toString();
              reportException(placementId, adId, myStacktrace, "Exception");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached only after a caught exception, so a failure and an empty URL both yield 0.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result.intValue() != 200 && (result.intValue() < 400 || result.intValue() >= 500)) {
                result.intValue();
            }
        }

        /**
         * Public wrapper that uploads through a new AdManage; every call starts its own upload
         * task.
         */
        public void reportException(String placementId, String adId, String errorCauseString, String exceptionEnum) {
            AdManage adManage = new AdManage();
            adManage.uploadExceptionLog(placementId, adId, errorCauseString, exceptionEnum);
        }
    }

    /**
     * POSTs errorCauseString as plain text to the exception-log service in a fire-and-forget
     * AsyncTask. The storage path is derived from the current date, the IDs, the error type and a
     * unique suffix; the status code, or null on failure, is not read by any caller shown.
     */
    public void uploadExceptionLog(final String placementId, final String adId, final String errorCauseString, final String exceptionEnum) {
        // Sent as the "bucket" query parameter of every upload.
        final String BUCKET_NAME = "cf-sdk-exception";

        new AsyncTask <String, Void, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(String... strings) {
                HttpURLConnection connection = null;
                try{
                    Date now = new Date();
                    // Both formats use the device's default time zone, so the day folder follows
                    // local time, not UTC.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    String todayString = df.format(now);

                    DateFormat monthDateFormat = new SimpleDateFormat("yyyy-MM");
                    String monthString = monthDateFormat.format(now);

                    String pId = placementId;
                    String ADid = adId;
                    String errorType = exceptionEnum;
                    // Seconds since the epoch plus a random UUID make each file name unique, even
                    // for two uploads within the same second.
                    UUID uniqueId = UUID.randomUUID();
                    long unixTime = System.currentTimeMillis() / 1000L;
                    String timeString = ""+unixTime;
                    String uniqueString = timeString + "-" + uniqueId.toString();

                    // "%2F" is an encoded slash, so the whole path travels as a single query
                    // value. Placement "123", type "IO" and ad ID "0" give
                    // "<yyyy-MM>%2F<yyyy-MM-dd>%2F123%2FIO%2F0%2F<seconds>-<uuid>".
                    String filename = String.format("%s%s%s%s%s%s%s%s%s%s%s",
                            monthString, "%2F", todayString, "%2F", pId, "%2F", errorType, "%2F", ADid, "%2F", uniqueString);

                    // The other parts are concatenated without URL encoding, so characters in the
                    // IDs or error type reach the query string as they are.
                    URL url = new URL("https://exception-log.example/sdk_exception?bucket=" + BUCKET_NAME + "&filename=" + filename);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                    // setDoOutput must be true before getOutputStream, and the request is sent
                    // when getResponseCode is called below.
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);

                    OutputStream os = connection.getOutputStream();
                    DataOutputStream writer = new DataOutputStream(os);
                    // writeBytes writes one byte per char, namely its low eight bits, so the body
                    // carries ASCII text unchanged.
                    writer.writeBytes(errorCauseString);

                    return connection.getResponseCode();
                } catch (Exception e) {
                    // Any failure returns null quietly; no retry is attempted and nothing else is
                    // reported.
                    return null;
                } finally {
                    // The connection is released whether the upload succeeded or threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.execute();
    }
}
