/*
 * Collects device, network, location and screen details into a DeviceDo whose fields are
 * preformatted "key=value" strings such as "w=1080". collectDeviceInfo fills the location,
 * network, SIM, telecom and OS-version groups in their own try blocks, so a failure in one falls
 * back to "0" or "" without losing the others. The app id, brand, screen size and density steps
 * are not guarded, so their exceptions reach the caller. Helpers map the build brand and the
 * carrier display name to short codes. getDeviceName builds the readable name used in
 * AdVideoView's crash log header.
 */
package com.velvozo.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

public class DeviceInfo {

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves the rest as is;
     * non-letters before that letter are skipped over, so "1plus one" becomes "1Plus One". null
     * and "" are returned unchanged.
     */
    private static String capitalizeWords(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        final char[] chars = string.toCharArray();
        final StringBuilder stringBuilder = new StringBuilder();

        boolean capitalized = true;
        for (char c : chars) {
            if (capitalized && Character.isLetter(c)) {
                stringBuilder.append(Character.toUpperCase(c));
                capitalized = false;
            } else stringBuilder.append(c);

            if (Character.isWhitespace(c)) {
                capitalized = true;
            }
        }

        return stringBuilder.toString();
    }

    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;

        // Case-sensitive prefix test avoids repeating the maker: manufacturer "acme" with model
        // "acme X1" gives "Acme X1", while model "Z-100" gives "Acme Z-100", with the model itself
        // never capitalized.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        }

        return capitalizeWords(manufacturer) + " " + model;
    }

    /**
     * Compares the uppercased build brand against a fixed table and returns its code as a string;
     * any brand not in the table gives "0".
     */
    public String getBrandCode()
    {
        String brand = Build.BRAND.toUpperCase();
        if(brand.equals("HTC"))return "2";
        if(brand.equals("SAMSUNG"))return "3";
        if(brand.equals("SONY"))return "4";
        if(brand.equals("ASUS"))return "5";
        if(brand.equals("LG"))return "6";
        if(brand.equals("HUAWEI"))return "7";
        if(brand.equals("MI"))return "8";
        if(brand.equals("INFOCUS"))return "9";
        if(brand.equals("OPPO"))return "10";
        if(brand.equals("NOKIA"))return "11";
        if(brand.equals("MOTOROLA"))return "12";
        if(brand.equals("NEXUS"))return "13";
        return "0";
    }

    /**
     * Never returns null, and every field is assigned before return, except connected, which stays
     * null when the network block throws before reaching it.
     */
    public DeviceDo collectDeviceInfo(Context context) {

        // check location
        DeviceDo d = new DeviceDo();

        try {
            LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            List<String> providerList = locMan.getAllProviders();
            PackageManager pkgManager = context.getPackageManager();
            // Requires both fine and coarse permission. On API 23+ a failed runtime check still
            // falls through to the PackageManager check below, not straight to the zero default.
            if (Build.VERSION.SDK_INT >= 23 && (
                    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            )) {
                // The first enabled provider with a last known fix wins and ends the loop.
                // Providers without a fix write lat=0/lng=0, but a later provider can still
                // override them. If no provider is enabled, the fields stay at lat=0/lng=0.
                d.latitude = String.format("lat=%s", String.valueOf(0));
                d.longitude = String.format("lng=%s", String.valueOf(0));
                for (String name : providerList) {
                    if (locMan.isProviderEnabled(name)) {
                        Location loc = locMan.getLastKnownLocation(name);
                        if (loc != null) {
                            if (String.valueOf(loc.getLatitude()) != null && String.valueOf(loc.getLongitude()) != null) {
                                d.latitude = String.format("lat=%s", String.valueOf(loc.getLatitude()));
                                d.longitude = String.format("lng=%s", String.valueOf(loc.getLongitude()));
                                break;
                            } else {
                                d.latitude = String.format("lat=%s", String.valueOf(0));
                                d.longitude = String.format("lng=%s", String.valueOf(0));
                            }
                        } else {
                            d.latitude = String.format("lat=%s", String.valueOf(0));
                            d.longitude = String.format("lng=%s", String.valueOf(0));
                        }
                    }
                }
            } else if (pkgManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED &&
                    pkgManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                // Same provider loop as the branch above, with permission read from PackageManager
                // for this package's name.
                d.latitude = String.format("lat=%s", String.valueOf(0));
                d.longitude = String.format("lng=%s", String.valueOf(0));
                for (String name : providerList) {
                    if (locMan.isProviderEnabled(name)) {
                        Location loc = locMan.getLastKnownLocation(name);
                        if (loc != null) {
                            if (String.valueOf(loc.getLatitude()) != null && String.valueOf(loc.getLongitude()) != null) {
                                d.latitude = String.format("lat=%s", String.valueOf(loc.getLatitude()));
                                d.longitude = String.format("lng=%s", String.valueOf(loc.getLongitude()));
                                break;
                            } else {
                                d.latitude = String.format("lat=%s", String.valueOf(0));
                                d.longitude = String.format("lng=%s", String.valueOf(0));
                            }
                        } else {
                            d.latitude = String.format("lat=%s", String.valueOf(0));
                            d.longitude = String.format("lng=%s", String.valueOf(0));
                        }
                    }
                }
            } else {
                // Without both permissions no provider is queried and the location is reported as
                // lat=0/lng=0.
                d.latitude = String.format("lat=%s", String.valueOf(0));
                d.longitude = String.format("lng=%s", String.valueOf(0));
            }
        } catch (Exception e) {
            // Any failure in the location block also reports lat=0/lng=0.
            e.printStackTrace();
            d.latitude = String.format("lat=%s", String.valueOf(0));
            d.longitude = String.format("lng=%s", String.valueOf(0));
        }

        // check network type
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null for an unsupported type. A missing mobile type counts as
            // not connected; for wifi the exception is caught below, which leaves connected as null.
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
            NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

            // Mobile takes precedence over wifi when both are connected or connecting.
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                d.networkType = String.format("n=%s",NETWORK_CARRIER_TYPE);
            } else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                d.networkType = String.format("n=%s",NETWORK_WIFI_TYPE);
            } else {
                d.networkType = String.format("n=%s",NETWORK_UNAVAILABLE_TYPE);
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // connected reflects the active default network, which is checked separately from the
            // type chosen above.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if(isConnected) {
                d.connected = true;
            } else {
                d.connected = false;
            }

        } catch (Exception e) {
            d.networkType = String.format("n=%s",NETWORK_UNAVAILABLE_TYPE);
        }

        // check app id, os type, device type

        if (context.getPackageName() != null) {
            d.appId = String.format("appid=%s", context.getPackageName());
        } else {
            d.appId = String.format("appid=%s", "0");
        }

        // Fixed codes, the same on every device.
        d.osType = String.format("o=%s", OS_TYPE);
        d.deviceType = String.format("d=%s", DEVICE_TYPE);

        // check SIM operator, SDK Version
        try {

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator returns the SIM's MCC+MNC code; null becomes the empty value "i=",
            // and an exception here also gives "i=".
            String codeWithSim = manager.getSimOperator();

            if (codeWithSim != null) {
                d.simOperator = String.format("i=%s", codeWithSim);
            } else {
                d.simOperator = String.format("i=%s", "");
            }
        } catch (Exception e) {
            d.simOperator = String.format("i=%s", "");
        }

        d.sdkVersion = String.format("v=%s", VersionNumber);

        String brandCode = getBrandCode();
        if (brandCode != null) {
            d.deviceBrandCode = String.format("dn=%s", brandCode);
        } else {
            d.deviceBrandCode = String.format("dn=%s", "0");
        }

        // screen resolution

        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        // Screen width and height in pixels from the default display; this and the density read
        // below are outside any try.
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        if (String.valueOf(metrics.widthPixels) != null) {
            d.screenWidth = String.format("w=%s", String.valueOf(metrics.widthPixels));
        } else {
            d.screenWidth = String.format("w=%s", "0");
        }

        if (String.valueOf(metrics.heightPixels) != null) {
            d.screenHeight = String.format("h=%s", String.valueOf(metrics.heightPixels));
        } else {
            d.screenHeight = String.format("h=%s", "0");
        }

        // screen density
        String density = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);

        // densityDpi as a string, e.g. 480 gives "dip=480".
        if (density != null) {
            d.screenDensity = String.format("dip=%s", density);
        } else {
            d.screenDensity = String.format("dip=%s", "0");
        }

        // check telecom code
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null operator name makes equals in getTelecomCode throw NullPointerException,
            // which the catch turns into tcn=0.
            String telecomCode = getTelecomCode(telephonyManager);

            if (telecomCode == null) {
                telecomCode = "0";
                d.telecomCode = String.format("tcn=%s", telecomCode);
            } else {
                // %S uppercases the value; every code getTelecomCode returns is already uppercase
                // or "0".
                d.telecomCode = String.format("tcn=%S", telecomCode);
            }

        } catch (Exception e) {
            d.telecomCode = String.format("tcn=%s", "0");
        }

        try {
            // The user-visible release string, not the numeric API level.
            String sdkVersion = Build.VERSION.RELEASE;
            if (sdkVersion != null) {
                d.osVersion = String.format("osVer=%s", sdkVersion);
            } else {
                d.osVersion = String.format("osVer=%s", ZERO);
            }

        } catch (Exception e) {
            d.osVersion = String.format("osVer=%s", ZERO);
        }

        return d;
    }

    /**
     * Walks all networks and returns the type name of the last one in CONNECTED state, such as
     * "WIFI"; "" when none is connected, and "wifi" when anything throws, including a null
     * NetworkInfo for a network.
     */
    public String getConnectedNetworkType(Context context) {
        String connectivity_context;
        try {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network [] networkInfo = connManager.getAllNetworks();
            int len = networkInfo.length;
            connectivity_context = "";
            for(int i=0 ; i< len; i++)
            {
                NetworkInfo info = connManager.getNetworkInfo(networkInfo[i]);
                if(info.getState().equals(NetworkInfo.State.CONNECTED))
                {
                    connectivity_context = info.getTypeName();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            connectivity_context = "wifi";
        }

        return connectivity_context;
    }


    /**
     * Exact, case-sensitive match on the carrier display name; two names map to "TCC", and any
     * other name, including "", returns "0".
     */
    public String getTelecomCode(TelephonyManager telephonyManager) {
        String telecomCode = telephonyManager.getNetworkOperatorName();

        if (telecomCode.equals("遠傳電信")) {
            return "FET";
        } else if (telecomCode.equals("台灣大哥大")) {
            return "TCC";
        } else if (telecomCode.equals("中華電信")) {
            return "CHT";
        } else if (telecomCode.equals("亞太電信")) {
            return "APBW";
        } else if (telecomCode.equals("威寶電信")) {
            return "VIBO";
        } else if (telecomCode.equals("TW Mobile")) {
            return "TCC";
        }

        return "0";
    }

    /**
     * A non-static inner class, so instances need an enclosing DeviceInfo, as in
     * collectDeviceInfo. latitude and longitude start as a bare "0", but collectDeviceInfo always
     * overwrites both with prefixed values.
     */
    public class DeviceDo {
        public String latitude = "0";
        public String longitude = "0";
        public String networkType;
        public String osType;
        public String deviceType;
        public String simOperator;
        public String sdkVersion;
        public String appId;
        public String deviceBrandCode;
        public String screenWidth;
        public String screenHeight;
        public String screenDensity;
        public String telecomCode;
        public String osVersion;
        public Boolean connected;
    }

    /**
     * Fixed codes written into the d=, o=, n= and v= fields of every DeviceDo.
     */
    private final static String DEVICE_TYPE = "2";
    private final static String OS_TYPE = "6";
    private final static String ZERO = "0";

    private final static String NETWORK_CARRIER_TYPE = "3";
    private final static String NETWORK_WIFI_TYPE = "2";
    private final static String NETWORK_UNAVAILABLE_TYPE = "3";

    private final static String VersionNumber = "3.11.0";
}
