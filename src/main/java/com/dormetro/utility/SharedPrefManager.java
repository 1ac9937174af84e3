/*
 * Keeps the app's session and settings in one private SharedPreferences file. Typed static getters
 * and setters accept any key; each setter first reads the old value (defaulting to "", 0 or
 * false), writes the new one with apply, and returns the old one. The named accessors wrap those
 * calls with a fixed key and default. The two token pairs are instance methods that use the
 * context saved by getInstance, so getInstance must run before them. Because every key lives in
 * the same file, a caller using the generic methods with a custom key shares storage with the
 * named keys.
 */
package com.dormetro.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefManager {

    private static final String SHARED_PREF_NAME = "GetThisSession";

    private static final String KEY_REGISTER_STATUS = "RegisterStatus";
    private static final String KEY_REGISTER_MOBILE_CTYCODE = "RegisterMobileCtyCode";
    private static final String KEY_REGISTER_MOBILE_NUM = "RegisterMobileNum";
    /**
     * The stored key string is what persists, not the constant's name; changing a string makes
     * earlier saved values unreachable.
     */
    private static final String KEY_ACCESSTOKEN= "GATEKEY";
    private static final String KEY_DEVICETOKEN= "KEY_DEVICETOKEN";
    private static final String KEY_DEVICEID = "KEY_DEVICEID";
    private static final String KEY_DEVICE_HARDWARE_ID = "KEY_DEVICE_HARDWARE_ID";
    private static final String KEY_USERID = "USERID";
    private static final String KEY_PROFILE_DISPLAYNAME = "ProfileDisplayName";

    private static final String KEY_PROFILE_QRCODE = "KEY_PROFILE_QRCODE";
    private static final String KEY_PROFILE_QRCODE_TIME = "KEY_PROFILE_QRCODE_TIME";
    private static final String KEY_PROFILE_USERTOKEN = "KEY_PROFILE_USERTOKEN";

    /**
     * This key is separate from KEY_ACCESSTOKEN above; the two constants differ only by an
     * underscore.
     */
    private static final String KEY_ACCESS_TOKEN = "FirebaseToken";
    private static final String KEY_TMP_ACCESS_TOKEN = "TmpFirebaseToken";

    private static final String KEY_STORAGE_CACHE_USE = "KEY_STORAGE_CACHE_USE";
    private static final String KEY_STORAGE_SDCARD_USE = "KEY_STORAGE_SDCARD_USE";
    private static final String KEY_STORAGE_SDCARD_LOCATION = "KEY_STORAGE_SDCARD_LOCATION";
    private static final String KEY_FIREBASE_NOTIFY = "KEY_FIREBASE_NOTIFY";
    private static final String KEY_FIREBASE_NOTIFY_MSG = "KEY_FIREBASE_NOTIFY_MSG";

    private static final String KEY_LAST_INTERNET_ACCESS = "KEY_LAST_INTERNET_ACCESS";
    private static final String KEY_DIFF_SVR_TIME = "KEY_DIFF_SVR_TIME";
    private static final String KEY_DIFF_FONT_SIZE = "KEY_DIFF_FONT_SIZE";
    private static final String KEY_PHONE_CONTACT_LAST_UPDATE = "KEY_PHONE_CONTACT_LAST_UPDATE";
    private static final String KEY_DEFAULT_ORGTHUMBNAILURL = "KEY_DEFAULT_ORGTHUMBNAILURL";
    private static final String KEY_DEFAULT_ORGNAME = "KEY_DEFAULT_ORGNAME";
    /**
     * MainDB.onUpgrade sets this to true when TblChatAccDtl lacks the DispName column.
     */
    private static final String KEY_DB_NEED_REFRESH = "KEY_DB_NEED_REFRESH";

    // for db refresh
    private static final String KEY_DB_REFRESH_VER_12 = "KEY_DB_REFRESH_VER_12";

    /**
     * One shared instance. The static context is set only when that instance is first created, so
     * later getInstance calls with another context leave the first one in use for the life of the
     * process.
     */
    private static SharedPrefManager _Instance;
    private static Context _Ctx;

    private SharedPrefManager(Context context)
    {
        _Ctx = context;
    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance and
     * overwrite _Ctx.
     */
    public static synchronized SharedPrefManager getInstance(Context context)
    {
        if (_Instance == null) {
            _Instance = new SharedPrefManager(context);
        }
        return _Instance;
    }

    /**
     * Returns true in every case; apply queues the disk write and reports no failure.
     */
    public boolean setFirebaseMsgToken(String token)
    {
        SharedPreferences sharedPreferences = _Ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_ACCESS_TOKEN, token);
        editor.apply();
        return true;
    }

    /**
     * Returns "" when nothing has been stored yet.
     */
    public String getFirebaseMsgToken()
    {
        SharedPreferences sharedPreferences = _Ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return(sharedPreferences.getString(KEY_ACCESS_TOKEN, ""));
    }

    /**
     * Stored under its own key, so setting it does not change the value read by
     * getFirebaseMsgToken.
     */
    public boolean setTmpFirebaseMsgToken(String token)
    {
        SharedPreferences sharedPreferences = _Ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_TMP_ACCESS_TOKEN, token);
        editor.apply();
        return true;
    }

    public String getTmpFirebaseMsgToken()
    {
        SharedPreferences sharedPreferences = _Ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return(sharedPreferences.getString(KEY_TMP_ACCESS_TOKEN, ""));
    }

    /**
     * Reads the old value before writing and returns it, or "" if the key was unset. For example,
     * if the key holds "A" and "B" is set, this returns "A". apply updates the in-memory copy at
     * once, so a read right afterwards sees "B" even before it reaches disk.
     */
    public static String setRegisterString(Context context, String szKey, String szVal)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String szPrev = sharedPreferences.getString(szKey, "");
        editor.putString(szKey, szVal);
        editor.apply();
        return szPrev;
    }

    /**
     * After removal every getter returns the default its caller passes.
     */
    public static boolean removeRegisterKey(Context context, String szKey)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(szKey);
        editor.apply();
        return true;
    }

    /**
     * Returns szDefault only when the key is absent.
     */
    public static String getRegisterString(Context context, String szKey, String szDefault)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences.getString(szKey, szDefault));
    }

    /**
     * The returned previous value defaults to 0, not to any caller-supplied default.
     * SharedPreferences throws ClassCastException if the key already holds another type, so each
     * key must stay one type.
     */
    public static int setRegisterInt(Context context, String szKey, int nVal)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int nPrev = sharedPreferences.getInt(szKey, 0);
        editor.putInt(szKey, nVal);
        editor.apply();
        return nPrev;
    }

    public static int getRegisterInt(Context context, String szKey, int nDefault)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences.getInt(szKey, nDefault));
    }

    /**
     * Same pattern for long values; the previous value is 0 when unset. Keys written here must be
     * read with getRegisterLong, not getRegisterInt.
     */
    public static long setRegisterLong(Context context, String szKey, long lVal)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long lPrev = sharedPreferences.getLong(szKey, 0);
        editor.putLong(szKey, lVal);
        editor.apply();
        return lPrev;
    }

    public static long getRegisterLong(Context context, String szKey, long lDefault)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences.getLong(szKey, lDefault));
    }

    /**
     * Same pattern for booleans; the previous value is false when unset.
     */
    public static boolean setRegisterBoolean(Context context, String szKey, boolean bVal)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean bPrev = sharedPreferences.getBoolean(szKey, false);
        editor.putBoolean(szKey, bVal);
        editor.apply();
        return bPrev;
    }

    public static boolean getRegisterBoolean(Context context, String szKey, boolean bDefault)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences.getBoolean(szKey, bDefault));
    }

    /**
     * 0 means no status has been stored.
     */
    public static int getRegisterStatus(Context context)
    {
        return getRegisterInt(context, KEY_REGISTER_STATUS, 0);
    }

    public static int setRegisterStatus(Context context, int nStatus)
    {
        return setRegisterInt(context, KEY_REGISTER_STATUS, nStatus);
    }

    public static String getRegisterMobileNum(Context context)
    {
        return getRegisterString(context, KEY_REGISTER_MOBILE_NUM, "");
    }

    public static String setRegisterMobileNum(Context context, String szNumber)
    {
        return setRegisterString(context, KEY_REGISTER_MOBILE_NUM, szNumber);
    }

    public static String getRegisterMobileCtyCode(Context context)
    {
        return getRegisterString(context, KEY_REGISTER_MOBILE_CTYCODE, "");
    }

    public static String setRegisterMobileCtyCode(Context context, String szCtyCode)
    {
        return setRegisterString(context, KEY_REGISTER_MOBILE_CTYCODE, szCtyCode);
    }

    public static String getAccessToken(Context context)
    {
        return getRegisterString(context, KEY_ACCESSTOKEN, "");
    }

    /**
     * The value passed in, whatever its parameter name, is stored under KEY_ACCESSTOKEN, and the
     * old value is returned.
     */
    public static String setAccessToken(Context context, String szCtyCode)
    {
        return setRegisterString(context, KEY_ACCESSTOKEN, szCtyCode);
    }

    public static String getDeviceToken(Context context)
    {
        return getRegisterString(context, KEY_DEVICETOKEN, "");
    }

    public static String setDeviceToken(Context context, String szCtyCode)
    {
        return setRegisterString(context, KEY_DEVICETOKEN, szCtyCode);
    }

    /**
     * Stored as an int; 0 is returned by the getter when none is set.
     */
    public static int setDeviceID(Context context, int nDeviceID)
    {
        return setRegisterInt(context, KEY_DEVICEID, nDeviceID);
    }

    public static int getDeviceID(Context context)
    {
        return getRegisterInt(context, KEY_DEVICEID, 0);
    }

    public static String getDeviceHardwareID(Context context)
    {
        return getRegisterString(context, KEY_DEVICE_HARDWARE_ID, "");
    }

    public static String setDeviceHardwareID(Context context, String szCtyCode)
    {
        return setRegisterString(context, KEY_DEVICE_HARDWARE_ID, szCtyCode);
    }

    /**
     * Stored as a long; 0 means no user ID has been saved.
     */
    public static long getUserID(Context context)
    {
        return getRegisterLong(context, KEY_USERID, 0);
    }

    public static long setUserID(Context context, long lUserid)
    {
        return setRegisterLong(context, KEY_USERID, lUserid);
    }

    public static String setProfileQRCode(Context context, String szNumber)
    {
        return setRegisterString(context, KEY_PROFILE_QRCODE, szNumber);
    }

    public static String getProfileQRCode(Context context)
    {
        return getRegisterString(context, KEY_PROFILE_QRCODE, "");
    }

    public static String setProfileUserToken(Context context, String szNumber)
    {
        return setRegisterString(context, KEY_PROFILE_USERTOKEN, szNumber);
    }

    public static String getProfileUserToken(Context context)
    {
        return getRegisterString(context, KEY_PROFILE_USERTOKEN, "");
    }

    /**
     * Saved as a long next to the QR code string; the getter returns 0 when unset.
     */
    public static long setProfileQRCodeTime(Context context, long lTime)
    {
        return setRegisterLong(context, KEY_PROFILE_QRCODE_TIME, lTime);
    }

    public static long getProfileQRCodeTime(Context context)
    {
        return getRegisterLong(context, KEY_PROFILE_QRCODE_TIME, 0);
    }

    /**
     * Both storage flags default to false, so with nothing stored neither cache nor SD card use is
     * on.
     */
    public static boolean isStorageCacheUse(Context context)
    {
        return getRegisterBoolean(context, KEY_STORAGE_CACHE_USE, false);
    }

    public static boolean setStorageCacheUse(Context context, boolean bSaveToCache)
    {
        return setRegisterBoolean(context, KEY_STORAGE_CACHE_USE, bSaveToCache);
    }

    public static boolean isStorageSDCardUse(Context context)
    {
        return getRegisterBoolean(context, KEY_STORAGE_SDCARD_USE, false);
    }

    public static boolean setStorageSDCardUse(Context context, boolean bSaveToSDCard)
    {
        return setRegisterBoolean(context, KEY_STORAGE_SDCARD_USE, bSaveToSDCard);
    }

    public static String getStorageSDCardLocation(Context context)
    {
        return getRegisterString(context, KEY_STORAGE_SDCARD_LOCATION, "");
    }

    public static String setStorageSDCardLocation(Context context, String szLocation)
    {
        return setRegisterString(context, KEY_STORAGE_SDCARD_LOCATION, szLocation);
    }

    /**
     * Defaults to false until a setter stores true.
     */
    public static boolean getFireBaseNotify(Context context)
    {
        return getRegisterBoolean(context, KEY_FIREBASE_NOTIFY, false);
    }

    public static boolean setFireBaseNotify(Context context, boolean bSet)
    {
        return setRegisterBoolean(context, KEY_FIREBASE_NOTIFY, bSet);
    }

    public static String getFireBaseNotifyMsg(Context context)
    {
        return getRegisterString(context, KEY_FIREBASE_NOTIFY_MSG, "");
    }

    public static String setFireBaseNotifyMsg(Context context, String szMsg)
    {
        return setRegisterString(context, KEY_FIREBASE_NOTIFY_MSG, szMsg);
    }

    /**
     * When unset, this returns 0. A caller treating the value as a clock offset gets no offset
     * until it is first stored.
     */
    public static long getDiffSvrTime(Context context)
    {
        return getRegisterLong(context, KEY_DIFF_SVR_TIME, 0);
    }

    public static long setDiffSvrTime(Context context, long lDiffSvrTime)
    {
        return setRegisterLong(context, KEY_DIFF_SVR_TIME, lDiffSvrTime);
    }

    /**
     * Defaults to 0, so with no stored value the font size is not adjusted.
     */
    public static int getDiffFontSize(Context context) { return getRegisterInt(context, KEY_DIFF_FONT_SIZE, 0); }

    public static int setDiffFontSize(Context context, int nDiff) { return setRegisterInt(context, KEY_DIFF_FONT_SIZE, nDiff); }

    /**
     * 0 means the contact update time has never been recorded.
     */
    public static long getPhoneContactLastUpdate(Context context)
    {
        return getRegisterLong(context, KEY_PHONE_CONTACT_LAST_UPDATE, 0);
    }

    public static long setPhoneContactLastUpdate(Context context, long lLastUpdateTime)
    {
        return setRegisterLong(context, KEY_PHONE_CONTACT_LAST_UPDATE, lLastUpdateTime);
    }

    /**
     * False until MainDB.onUpgrade or a caller stores true; callers must reset it themselves,
     * since nothing here clears it.
     */
    public static boolean getNeedRefreshDB(Context context)
    {
        return getRegisterBoolean(context, KEY_DB_NEED_REFRESH, false);
    }

    public static boolean setNeedRefreshDB(Context context, boolean bSet)
    {
        return setRegisterBoolean(context, KEY_DB_NEED_REFRESH, bSet);
    }

    /**
     * Kept under its own key, separate from KEY_DB_NEED_REFRESH; false until set.
     */
    public static boolean getRefreshDBVer12(Context context)
    {
        return getRegisterBoolean(context, KEY_DB_REFRESH_VER_12, false);
    }

    public static boolean setRefreshDBVer12(Context context, boolean bSet)
    {
        return setRegisterBoolean(context, KEY_DB_REFRESH_VER_12, bSet);
    }
}
