/*
 * Works out, and creates where missing, the folders the app keeps its files in, and checks whether
 * external storage can be used. The directory getters build a path under the app cache dir, the
 * app-specific external files dir, or the SD card location saved through SharedPrefManager. Each
 * one creates its last folder with a single mkdir if it is missing, then returns the path with a
 * trailing slash. getExternalSdCardPath finds a writable folder on a secondary volume;
 * chkExternalSdCardOK later turns the SD card setting off if the saved location can no longer be
 * written.
 */
package com.dormetro.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Storage {
    /**
     * Returns "" if permission is missing, ANDROID_STORAGE is unset, the root can't be listed or
     * no candidate works. It searches two levels: first the readable directories under the root
     * other than primary storage, then the readable subfolders inside each one whose path ends in
     * "Android". For root /storage, a volume /storage/X with a folder /storage/X/Android gives
     * /storage/X/Android/data/<fixed package>/files/.
     */
    public static String getExternalSdCardPath(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before M the permission is granted at install, so only M and later need the runtime
            // check.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
        }

        Map<String, String> mapEvn = System.getenv();
        if (!mapEvn.containsKey("ANDROID_STORAGE"))
            return "";

        String szRoot = mapEvn.get("ANDROID_STORAGE");


        // Get the /Android/data/ext path
        File[] fileLst;

        String szDir = szRoot + "/";
        File fileDir = new File(szDir);
        fileLst = fileDir.listFiles();
        // listFiles gives null when the path is not a listable directory.
        if (fileLst == null)
            return "";


        List<String> listSecPath = new ArrayList<>();
        for (File mfile : fileLst) {

            // Skips primary shared storage, so only secondary volumes such as removable cards
            // remain as candidates.
            if (mfile.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()))
                continue;

            if (mfile.isDirectory() && mfile.canRead())
                listSecPath.add(mfile.getAbsolutePath());
        }


        for (String szPath : listSecPath) {
            File fileDir2 = new File(szPath);
            fileLst = fileDir2.listFiles();
            if (fileLst == null)
                continue;

            for (File mfile : fileLst) {

                if (mfile.isDirectory() && mfile.canRead()) {

                    String szTmp = mfile.getAbsolutePath();

                    // This is a suffix test, so a folder named, say, "MyAndroid" also passes.
                    if (!szTmp.endsWith("Android"))
                        continue;

                    String szWritePath = szTmp + "/data/com.gatethis/files/";

                    File newDir = new File(szWritePath, "zzz");
                    // mkdirs returns true only if it created the probe folder, which proves the
                    // path is writable. If "zzz" already exists it returns false and this
                    // candidate is skipped. The delete removes only "zzz"; the parent folders it
                    // created stay.
                    if (newDir.mkdirs()) {
                        // Delete created folder if exists
                        newDir.delete();

                        return szWritePath;
                    }

                }
            }
        }


        return "";
    }

    /**
     * Uses the same probe as getExternalSdCardPath. mkdirs also returns false when "testing"
     * already exists, and that case clears the setting too.
     */
    public static void chkExternalSdCardOK(Context context) {

        if (!SharedPrefManager.isStorageSDCardUse(context))
            return;

        String szPath = SharedPrefManager.getStorageSDCardLocation(context);

        File newDir = new File(szPath, "testing");
        if (newDir.mkdirs())
            newDir.delete();
        else {
            // External storage can't be written.
            SharedPrefManager.setStorageSDCardUse(context, false);
        }
    }


    /**
     * Returns true only when the media is mounted and either the OS is older than M or write
     * permission has been granted.
     */
    public static boolean canAccessExternal(Context context) {


        String state = Environment.getExternalStorageState();

        boolean bExtStorageAvail = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            bExtStorageAvail = true;
        }

        if (!bExtStorageAvail)
            return false;

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns null when the file is absent or storage is not accessible. If a read error occurs,
     * it returns the lines read up to that point.
     */
    public static List<String> readSettingFile(Context context) {

        String szName = "setting.txt";
        String szSet = Storage.getHiddenPath() + "/" + szName;

        File fileSet = new File(szSet);
        if (!fileSet.exists())
            return null;

        if (!canAccessExternal(context))
            return null;

        List<String> listLine = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(fileSet))) {

            String szTmp;
            while ((szTmp = br.readLine()) != null)
                listLine.add(szTmp);
        } catch (IOException ignore) {
        }

        return listLine;
    }

    /**
     * The cache branch ends in "/" but the external branch does not, so callers add their own
     * separator. getChatImgDir appends "ChatImage" directly, while getProfileDir appends
     * "/Profile".
     */
    public static String getMainFolder(Context context, boolean bInCache) {
        if (bInCache)
            return context.getCacheDir() + "/";


        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    public static String getChatImgDir(Context context) {

        String szRet = getMainFolder(context, true) + "ChatImage";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            // mkdir creates only the last level, which is enough because the parent is the app's
            // own folder. Its result is ignored, so the path is returned even if creation failed.
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    /**
     * With bSDCard the folder goes under the saved SD card location; otherwise it goes under the
     * external files dir rather than the cache.
     */
    private static String getChatImgDir(Context context, boolean bSDCard) {

        String szRet;
        if (bSDCard)
            szRet = SharedPrefManager.getStorageSDCardLocation(context);
        else
            szRet = context.getExternalFilesDir(null).getAbsolutePath();


        szRet += "/ChatImage";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    public static String getChatTNDir(Context context) {

        // Unlike the other chat folders, this one lives in the external files dir, not the cache.
        String szRet = context.getExternalFilesDir(null).getAbsolutePath() + "/ChatTN";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    public static String getChatVideoDir(Context context) {

        String szRet = getMainFolder(context, true) + "ChatVideo";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    public static String getChatVoiceDir(Context context) {

        String szRet = getMainFolder(context, true) + "ChatVoice";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    public static String getChatDocDir(Context context) {

        String szRet = getMainFolder(context, true) + "ChatDoc";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    public static String getProfileDir(Context context) {

        String szRet = getMainFolder(context, false) + "/Profile";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    public static String getGuardTNImgDir(Context context) {
        String szRet = getMainFolder(context, false) + "/GuardTN";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    public static String getGuardFSImgDir(Context context) {
        String szRet = getMainFolder(context, true) + "/GuardFS";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    /**
     * Same choice of base as the private getChatImgDir overload. The one-argument form always uses
     * the cache.
     */
    public static String getGuardFSImgDir(Context context, boolean bSDCard) {

        String szRet;
        if (bSDCard)
            szRet = SharedPrefManager.getStorageSDCardLocation(context);
        else
            szRet = context.getExternalFilesDir(null).getAbsolutePath();

        szRet += "/GuardFS";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    public static String getGuardCSImgDir(Context context) {
        String szRet = getMainFolder(context, true) + "/GuardCS";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    public static String getGuardCSImgDir(Context context, boolean bSDCard) {

        String szRet;
        if (bSDCard)
            szRet = SharedPrefManager.getStorageSDCardLocation(context);
        else
            szRet = context.getExternalFilesDir(null).getAbsolutePath();

        szRet += "/GuardCS";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    public static String getOrgInfoDir(Context context) {
        String szRet = getMainFolder(context, false) + "/OrgInfo";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }

    /**
     * With no leading slash, java.io.File resolves this path against the process working
     * directory, not the filesystem root.
     */
    public static String getHiddenPath() {
        return "sdcard/.postchat";
    }

    public static String getLogDir(Context context) {

        String szDir = Storage.getHiddenPath();

        // The hidden folder is preferred only if storage is accessible and the folder already
        // exists; it is never created here. It is returned without a trailing slash, unlike the
        // fallback.
        if (Storage.canAccessExternal(context) && new File(szDir).exists()) {
            return szDir;
        }

        // The fallback sits under the app-specific external files dir, which needs no storage
        // permission.
        String szRet = context.getExternalFilesDir(null).getAbsolutePath() + "/Log";

        // Check folder exists or not
        File fileDir = new File(szRet);
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            fileDir.mkdir();
        }

        return szRet + "/";
    }


}
