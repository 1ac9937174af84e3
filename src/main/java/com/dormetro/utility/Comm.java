/*
 * Static helpers shared across the app cover a size-capped log file, request parameters and
 * identity read from SharedPrefManager, unique numbers and temp paths, and network checks. They
 * also include stream and file copying, an image pipeline, video info, time parsing and
 * formatting, and small UI sizing tools. Images flow from decodeImageFile (power-of-two sampling)
 * through rotateByExif into scaleAndSave, which shrinks only when needed and writes through
 * saveJpeg. The TN, FS and map entry points just pick a size and a JPEG quality. Shared state is
 * _logLock for the log file and clsApp._lUniqueInc under the Comm.class lock, which getTmpFilePath
 * relies on for distinct names.
 */
package com.dormetro.utility;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.dormetro.BuildConfig;
import com.dormetro.R;
import com.dormetro.UserDB;
import com.dormetro.clsApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Comm {

    /**
     * Serialises the size check, rotation and append so lines from different threads do not
     * interleave or race the rename.
     */
    private static final Object _logLock = new Object();
    /**
     * 1024 * 1024 = 1048576 bytes; with the single .1 backup, the log takes at most about twice
     * this on disk plus one line.
     */
    private static final long LOG_MAX_SIZE = 1024 * 1024;
    /**
     * Longest side for thumbnails from files, from in-memory map bitmaps and from video frames.
     */
    private static final int TN_MAX_SIDE = 240;

    /**
     * Filled by getVideoInfo; _szTNFileName stays "" and _rectTN null when no frame could be
     * saved, while _lDuration is always set.
     */
    public static class VideoInfo {
        public String _szTNFileName = "";
        public Rect _rectTN;
        public long _lDuration;
    }

    // ---------- log ----------

    /**
     * Appends one timestamped line to the log file that clsApp.sendLogFile uploads. When the file
     * passes LOG_MAX_SIZE it is moved to log.txt.1 first. Never throws.
     */
    public static void AppendLog(Context context, String szTag, String szMsg) {
        try {
            // String.valueOf lets a null message be logged as "null" instead of failing.
            Log.d(szTag, String.valueOf(szMsg));
            synchronized (_logLock) {
                File file = new File(Storage.getLogDir(context) + "/log.txt");
                // length() is 0 for a missing file, so the first write simply creates it.
                if (file.length() > LOG_MAX_SIZE) {
                    File fileOld = new File(file.getPath() + ".1");
                    // The old backup is removed first because renameTo onto an existing file can
                    // fail.
                    fileOld.delete();
                    file.renameTo(fileOld);
                }
                // Opened in append mode; each call writes exactly one line ended by "\n".
                FileWriter fw = new FileWriter(file, true);
                try {
                    fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                            + " " + szTag + ": " + szMsg + "\n");
                } finally {
                    fw.close();
                }
            }
        } catch (Throwable ignore) {
        }
    }

    public static void AppendLog(Context context, String szTag, Throwable e) {
        // A null Throwable is logged as the text "null"; otherwise the full stack trace is
        // written.
        AppendLog(context, szTag, e == null ? "null" : Log.getStackTraceString(e));
    }

    // ---------- request params, identity ----------

    public static void putStandardDataParams(Context context, JSONObject postDataParams) {
        // Adds the version code, access token and device token; a JSONException is only logged, so
        // the object may hold just the keys put before it.
        try {
            postDataParams.put(JK.JK_AppVersion, BuildConfig.VERSION_CODE);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(context));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(context));
        } catch (JSONException e) {
            AppendLog(context, "putStandardDataParams", e);
        }
    }

    public static long getMyID(Context context) {
        return SharedPrefManager.getUserID(context);
    }

    public static String getMyName(Context context) {
        // A user missing from UserDB gives "" rather than null.
        String szName = new UserDB(context).getUserName(getMyID(context));
        return szName == null ? "" : szName;
    }

    /**
     * Country code and number without "+".
     */
    public static String getMyFullPhoneNum(Context context) {
        // Plain concatenation, e.g. code "60" and number "123456789" give "60123456789".
        return SharedPrefManager.getRegisterMobileCtyCode(context) + SharedPrefManager.getRegisterMobileNum(context);
    }

    /**
     * Tries the SIM country, then the network country, then the default locale; never returns
     * null, and the case may differ between these sources.
     */
    public static String getTMUserCountry(Context context) {
        String szRet = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            szRet = tm.getSimCountryIso();
            if (szRet == null || szRet.length() == 0)
                szRet = tm.getNetworkCountryIso();
        }
        if (szRet == null || szRet.length() == 0)
            szRet = Locale.getDefault().getCountry();
        return szRet == null ? "" : szRet;
    }

    public static String getTMUserPLMN(Context context) {
        // The SIM operator code, falling back to the network operator; "" when neither is known.
        String szRet = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            szRet = tm.getSimOperator();
            if (szRet == null || szRet.length() == 0)
                szRet = tm.getNetworkOperator();
        }
        return szRet == null ? "" : szRet;
    }

    /**
     * Unique, increasing and non-zero: milliseconds times 1000, bumped past the last value handed
     * out (kept in clsApp._lUniqueInc).
     */
    public static long getUniqueNumber(Context context) {
        clsApp gApp = (clsApp) context.getApplicationContext();
        synchronized (Comm.class) {
            // Multiplying by 1000 leaves room for 1000 values per millisecond: two calls at 5 ms
            // give 5000 and 5001, and a clock that goes back continues from the last value.
            long lRet = System.currentTimeMillis() * 1000;
            // The read, compare and store run under the Comm.class lock so two threads cannot
            // receive the same number.
            if (lRet <= gApp._lUniqueInc)
                lRet = gApp._lUniqueInc + 1;
            gApp._lUniqueInc = lRet;
            return lRet;
        }
    }

    public static String getUniqueString(Context context) {
        return String.valueOf(getUniqueNumber(context));
    }

    public static String getInviteQRCode1(String szQRCode1) {
        // Strips the link and prefix by length only, without checking the text: if they total 30
        // characters, a 35-character code returns its last 5, and a shorter code comes back whole.
        int nLen = HttpURLCtrl.HTTP_QRCODE_LINK.length() + clsApp.QR_PREFIX_INVITE_QRCODE1.length();
        return szQRCode1.length() >= nLen ? szQRCode1.substring(nLen) : szQRCode1;
    }

    // ---------- network ----------

    /**
     * The app's cached network flag, kept up to date by clsApp's connectivity receiver.
     */
    public static boolean isNetworkAvailable(Context context) {
        return ((clsApp) context.getApplicationContext())._gbNetworkAvailable;
    }

    public static boolean isDeviceNetworkAvailable(Context context) {
        // Asks the system directly, unlike isNetworkAvailable; false when the service or an active
        // network is missing, or it is not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Inflates a GZIP response body into a UTF-8 string.
     */
    public static String decompress(byte[] data) throws IOException {
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copyStream(gis, bos);
        // Only the GZIP stream needs closing; the byte array stream holds no resources.
        gis.close();
        return bos.toString("UTF-8");
    }

    // ---------- files ----------

    static void copyStream(InputStream is, OutputStream os) throws IOException {
        // Copies in 8 KiB chunks until end of stream and closes neither stream, leaving that to
        // the caller.
        byte[] buf = new byte[8192];
        int nRead;
        while ((nRead = is.read(buf)) != -1)
            os.write(buf, 0, nRead);
    }

    private static boolean copyStreamToFile(Context context, InputStream is, String szDst) {
        // A null stream, as a content provider may return, counts as failure rather than an
        // exception.
        if (is == null)
            return false;
        try {
            try {
                // The output is closed before the input; every exception here is logged under
                // "copyFile" and turned into false.
                OutputStream os = new FileOutputStream(szDst);
                try {
                    copyStream(is, os);
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
            return true;
        } catch (Exception e) {
            AppendLog(context, "copyFile", e);
            return false;
        }
    }

    public static boolean copyFile(Context context, String szSrc, String szDst) {
        try {
            // A missing source throws before copyStreamToFile runs, so it is caught and logged
            // here.
            return copyStreamToFile(context, new FileInputStream(szSrc), szDst);
        } catch (Exception e) {
            AppendLog(context, "copyFile", e);
            return false;
        }
    }

    public static boolean copyFile(Context context, Uri uri, String szDst) {
        try {
            // Reads through the ContentResolver, so gallery and document Uris can be copied to a
            // plain file.
            return copyStreamToFile(context, context.getContentResolver().openInputStream(uri), szDst);
        } catch (Exception e) {
            AppendLog(context, "copyFile", e);
            return false;
        }
    }

    /**
     * Unlike the other copyFile overloads this one throws instead of logging, letting renameFile
     * decide.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream is = new FileInputStream(src);
        try {
            OutputStream os = new FileOutputStream(dst);
            try {
                copyStream(is, os);
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * Falls back to copy and delete when renameTo fails, e.g. across mount points.
     */
    public static boolean renameFile(String szSrc, String szDst) {
        File fileSrc = new File(szSrc);
        // renameTo fails across mount points, so the copy-and-delete path below handles that case.
        if (fileSrc.renameTo(new File(szDst)))
            return true;
        try {
            copyFile(fileSrc, new File(szDst));
        } catch (IOException e) {
            // On a copy failure the source is left in place and false is returned.
            return false;
        }
        fileSrc.delete();
        return true;
    }

    public static String getFileName(String szToken) {
        // Text after the last '/', or the whole string when there is none, since lastIndexOf gives
        // -1: "a/b.jpg" gives "b.jpg".
        return szToken.substring(szToken.lastIndexOf('/') + 1);
    }

    public static String getFileName(Context context, Uri uri) {
        String szRet = null;
        try {
            // Asks the provider for its display name; any query error is swallowed and the
            // fallback below used.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    szRet = cursor.getString(0);
                cursor.close();
            }
        } catch (Exception ignore) {
        }
        // Falls back to the Uri's last path segment, then to "".
        if (szRet == null || szRet.length() == 0)
            szRet = uri.getLastPathSegment();
        return szRet == null ? "" : szRet;
    }

    /**
     * Lower-case extension without the dot, or "".
     */
    public static String getFileExtension(String szFileName) {
        int nPos = szFileName.lastIndexOf('.');
        // A dot before the last '/' belongs to a folder: "dir.v2/file" gives "" since the dot is
        // at 3 and the slash at 6; "photo.JPG" gives "jpg".
        if (nPos < 0 || nPos < szFileName.lastIndexOf('/'))
            return "";
        return szFileName.substring(nPos + 1).toLowerCase(Locale.US);
    }

    public static String getFileExtension(Context context, Uri uri) {
        String szType = context.getContentResolver().getType(uri);
        // The provider's MIME type is preferred; the name's extension is used only if no mapping
        // exists, and the result may be "".
        String szRet = szType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(szType);
        if (szRet == null || szRet.length() == 0)
            szRet = getFileExtension(getFileName(context, uri));
        return szRet;
    }

    public static String getFileMIME(Context context, Uri uri) {
        String szRet = context.getContentResolver().getType(uri);
        if (szRet == null || szRet.length() == 0)
            szRet = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(getFileName(context, uri)));
        return szRet == null ? "" : szRet;
    }

    /**
     * A new unique path in the cache folder, without extension.
     */
    public static String getTmpFilePath(Context context) {
        // Uniqueness comes from getUniqueNumber, so back-to-back calls within one millisecond
        // still give different paths.
        return Storage.getMainFolder(context, true) + getUniqueString(context);
    }

    // ---------- images ----------

    public static Bitmap getProfileDummyBitmap(Context context, int nWidth, int nHeight) {
        // A transparent bitmap with ic_no_user stretched to fill it; it stays blank if the
        // drawable cannot be loaded.
        Bitmap bm = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_no_user);
        if (d != null) {
            d.setBounds(0, 0, nWidth, nHeight);
            d.draw(new Canvas(bm));
        }
        return bm;
    }

    public static Bitmap getColorBitmap(Context context, int nWidth, int nHeight, int nColor) {
        Bitmap bm = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        bm.eraseColor(nColor);
        return bm;
    }

    public static Bitmap getRoundBitmap(Bitmap bitmap) {
        // Centre-crops to a square and paints it as a circle: a 300x200 source gives 200, with the
        // shader shifted by -50 in x, so columns 50 to 249 fill the circle and the corners stay
        // transparent.
        int nSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap bm = Bitmap.createBitmap(nSize, nSize, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - nSize) / 2f, -(bitmap.getHeight() - nSize) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(bm).drawCircle(nSize / 2f, nSize / 2f, nSize / 2f, paint);
        return bm;
    }

    /**
     * Scales so that the longer side is nSize.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int nSize) {
        // Scales up as well as down: 4000x3000 with nSize 1280 gives f = 0.32 and 1280x960;
        // Math.max(1, ...) keeps very thin images from reaching 0.
        float f = (float) nSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * f)),
                Math.max(1, Math.round(bitmap.getHeight() * f)), true);
    }

    public static void roundImageView(Context context, Bitmap bitmap, ImageView iv) {
        // A null bitmap leaves the view's current image unchanged.
        if (bitmap == null)
            return;
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        d.setCircular(true);
        iv.setImageDrawable(d);
    }

    public static Bitmap rotateImage(Bitmap bitmap, float fDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(fDegree);
        // Uses a filtered transform; for 90 and 270 degrees the result has width and height
        // swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static boolean saveJpeg(Bitmap bitmap, String szPath, int nQuality) {
        try {
            FileOutputStream out = new FileOutputStream(szPath);
            try {
                // Returns compress()'s own result; an IOException while opening or closing the
                // file also gives false.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveToFile(Context context, Bitmap bitmap, String szPath) {
        // Quality 95 for the main copy; failures are logged with the path.
        boolean bRet = saveJpeg(bitmap, szPath, 95);
        if (!bRet)
            AppendLog(context, "saveToFile", "failed: " + szPath);
        return bRet;
    }

    /**
     * Scales down so the longer side is at most nMaxSide, writes a JPEG and puts the written size
     * into rect (when given).
     */
    private static boolean scaleAndSave(Bitmap bm, String szDst, int nMaxSide, int nQuality, Rect rect) {
        float f = (float) nMaxSide / Math.max(bm.getWidth(), bm.getHeight());
        // Only shrinks: a 200x100 bitmap with nMaxSide 240 gives f = 1.2 and is saved at its own
        // size.
        if (f < 1f)
            bm = resizeBitmap(bm, nMaxSide);
        if (!saveJpeg(bm, szDst, nQuality))
            return false;
        if (rect != null)
            rect.set(0, 0, bm.getWidth(), bm.getHeight());
        return true;
    }

    /**
     * Decodes an image file sampled down towards nMaxSide; null if it is not a decodable image.
     */
    public static Bitmap decodeImageFile(String szSrc, int nMaxSide) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The bounds-only pass reads the header without allocating pixels; width or height at or
        // below 0 means the file could not be decoded.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(szSrc, opt);
        if (opt.outWidth <= 0 || opt.outHeight <= 0)
            return null;
        opt.inSampleSize = 1;
        // Picks the largest power-of-two sample that keeps the longer side at or above nMaxSide:
        // 4000 with 1920 gives 2, since 4000/4 = 1000 is below. The result can be up to nearly
        // twice nMaxSide, so callers scale again.
        while (Math.max(opt.outWidth, opt.outHeight) / (opt.inSampleSize * 2) >= nMaxSide)
            opt.inSampleSize *= 2;
        opt.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(szSrc, opt);
    }

    /**
     * The picture turned upright by the EXIF orientation of its file.
     */
    public static Bitmap rotateByExif(Bitmap bm, String szSrc) throws IOException {
        // A file without the tag counts as normal; flipped and transposed orientations fall
        // through and are returned unchanged.
        int nOrientation = new ExifInterface(szSrc).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (nOrientation == ExifInterface.ORIENTATION_ROTATE_90) bm = rotateImage(bm, 90);
        else if (nOrientation == ExifInterface.ORIENTATION_ROTATE_180) bm = rotateImage(bm, 180);
        else if (nOrientation == ExifInterface.ORIENTATION_ROTATE_270) bm = rotateImage(bm, 270);
        return bm;
    }

    /**
     * Decodes an image file sampled down towards nMaxSide and turned upright by its EXIF
     * orientation, then writes it as JPEG. false if it is not a decodable image.
     */
    private static boolean resizeImageFile(String szSrc, String szDst, int nMaxSide, int nQuality, Rect rect) {
        try {
            // The same nMaxSide drives sampling here and the exact shrink in scaleAndSave.
            Bitmap bm = decodeImageFile(szSrc, nMaxSide);
            if (bm == null)
                return false;
            return scaleAndSave(rotateByExif(bm, szSrc), szDst, nMaxSide, nQuality, rect);
        } catch (Exception | OutOfMemoryError e) {
            return false;
        }
    }

    private static boolean resizeImageUri(Context context, Uri uri, String szDst, int nMaxSide, int nQuality, Rect rect) {
        String szTmp = getTmpFilePath(context);
        // The Uri is copied to a temp file first because EXIF and both decode passes read by path;
        // && skips resizing when the copy fails.
        boolean bRet = copyFile(context, uri, szTmp) && resizeImageFile(szTmp, szDst, nMaxSide, nQuality, rect);
        // The temp copy is deleted whether the copy or resize succeeded or not.
        new File(szTmp).delete();
        return bRet;
    }

    public static boolean resizeBitmapTN(String szSrc, String szDst, Rect rect) {
        // Thumbnails: longest side at most 240, JPEG quality 80.
        return resizeImageFile(szSrc, szDst, TN_MAX_SIDE, 80, rect);
    }

    public static boolean resizeBitmapTN(Context context, Uri uri, String szDst, Rect rect) {
        return resizeImageUri(context, uri, szDst, TN_MAX_SIDE, 80, rect);
    }

    /**
     * Full-screen copy: nMode 0 is a chat image, 1 a gate visitor photo.
     */
    public static boolean resizeBitmapFS(String szSrc, String szDst, int nMode) {
        // Any nMode other than 1 gets the 1280 limit; both modes use quality 85 and report no
        // size.
        return resizeImageFile(szSrc, szDst, nMode == 1 ? 1024 : 1280, 85, null);
    }

    public static boolean resizeBitmapFS(Context context, Uri uri, String szDst, int nMode) {
        return resizeImageUri(context, uri, szDst, nMode == 1 ? 1024 : 1280, 85, null);
    }

    public static boolean resizeBitmapMap(Bitmap bitmap, String szDst, Rect rect) {
        // Works on an in-memory bitmap, so no EXIF rotation is applied.
        return scaleAndSave(bitmap, szDst, TN_MAX_SIDE, 80, rect);
    }

    /**
     * Duration in ms and a thumbnail JPEG of the first frame; null if the file is not a video.
     */
    public static VideoInfo getVideoInfo(Context context, String szVideoPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(szVideoPath);
            String szDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A file with no duration metadata is treated as not a video.
            if (szDuration == null)
                return null;
            VideoInfo vi = new VideoInfo();
            vi._lDuration = Long.parseLong(szDuration);
            Bitmap bm = mmr.getFrameAtTime();
            // When no frame can be extracted, the info is still returned with a duration but no
            // thumbnail.
            if (bm != null) {
                Rect rect = new Rect();
                String szTN = getTmpFilePath(context) + ".jpg";
                if (scaleAndSave(bm, szTN, TN_MAX_SIDE, 80, rect)) {
                    vi._szTNFileName = szTN;
                    vi._rectTN = rect;
                }
            }
            return vi;
        } catch (Exception e) {
            AppendLog(context, "getVideoInfo", e);
            return null;
        } finally {
            try {
                // Released in every outcome; errors during release are ignored so they do not
                // replace the result.
                mmr.release();
            } catch (Exception ignore) {
            }
        }
    }

    // ---------- time ----------

    /**
     * The device UTC offset, e.g. "+08:00".
     */
    public static String getTimeZone() {
        // Uses the offset at the current instant, so daylight saving is included; -210 minutes
        // gives "-03:30" from 210/60 = 3 and 210%60 = 30.
        int nMin = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%c%02d:%02d", nMin < 0 ? '-' : '+', Math.abs(nMin) / 60, Math.abs(nMin) % 60);
    }

    /**
     * Groups 1-3 hold the date, 4-5 hour and minute, 6 optional seconds, 7 an optional fraction, 8
     * an optional "Z" or ±h[h][:]mm offset.
     */
    private static final Pattern _patISO = Pattern.compile(
            "(\\d+)-(\\d+)-(\\d+)T(\\d+):(\\d+)(?::(\\d+)(?:\\.(\\d+))?)?\\s*(Z|[+-]\\d{1,2}:?\\d{2})?");

    /**
     * Parses "yyyy-MM-dd'T'H:m:s.SSS±hh:mm" (fields need no zero padding; no offset means local
     * time) to epoch ms; 0 on failure.
     */
    public static long LStringToMilliSecond(String szTime) {
        Matcher m = _patISO.matcher(szTime.trim());
        if (!m.matches())
            return 0;
        String szZone = m.group(8);
        // "Z" maps to GMT and an offset becomes a custom "GMT±..." id; without one the device zone
        // is used.
        TimeZone tz = szZone == null ? TimeZone.getDefault()
                : TimeZone.getTimeZone(szZone.equals("Z") ? "GMT" : "GMT" + szZone);
        Calendar cal = Calendar.getInstance(tz);
        // clear() keeps fields not set below from carrying over the current time.
        cal.clear();
        // Calendar months are zero-based, hence the -1; missing seconds count as 0.
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        // The fraction is padded or cut to milliseconds: ".5" gives 500, ".123456" gives 123.
        String szMs = m.group(7) == null ? "0" : (m.group(7) + "00").substring(0, 3);
        cal.set(Calendar.MILLISECOND, Integer.parseInt(szMs));
        return cal.getTimeInMillis();
    }

    /**
     * Server time to local time: the stored difference is local minus server.
     */
    public static long getSvrToLTime(Context context, long lSvrTime) {
        // Adds the stored difference: server time 1000 with a difference of 250 gives 1250.
        return lSvrTime + SharedPrefManager.getDiffSvrTime(context);
    }

    public static String TimeStampToLString(Context context, long lTime) {
        Date date = new Date(lTime);
        // Medium date plus time, both following the device locale and its 12/24-hour setting.
        return android.text.format.DateFormat.getMediumDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    public static String TimeStampToLStringTime(long lTime) {
        // Uses java.text's short time pattern for the default locale rather than
        // android.text.format.DateFormat.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(lTime));
    }

    public static String TimeGate(Context context, long lTime) {
        // 0 stands for no time and gives an empty label; otherwise a fixed day-first pattern in
        // the device zone.
        if (lTime == 0)
            return "";
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(new Date(lTime));
    }

    private static boolean isSameDay(long lTime1, long lTime2) {
        // Compares year and day of year in the default time zone, so times either side of local
        // midnight differ.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTimeInMillis(lTime1);
        cal2.setTimeInMillis(lTime2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isYesterday(long lTime) {
        // Shifting the time forward one day and comparing with now tells whether it fell on the
        // previous calendar day.
        return isSameDay(lTime + DateUtils.DAY_IN_MILLIS, System.currentTimeMillis());
    }

    /**
     * Date separator label: "" when both times fall on the same day or either is not yet stamped by the server (0).
     */
    public static String TimeChat(Context context, long lPrevTime, long lTime) {
        // Later cases only run when the two times fall on different days.
        if (lPrevTime <= 0 || lTime <= 0 || isSameDay(lPrevTime, lTime))
            return "";
        if (DateUtils.isToday(lTime) || isYesterday(lTime))
            return DateUtils.getRelativeTimeSpanString(lTime, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        return DateUtils.formatDateTime(context, lTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String TimeChatShort(Context context, long lTime) {
        // Long.MAX_VALUE is handled like 0 and gives an empty label.
        if (lTime <= 0 || lTime == Long.MAX_VALUE)
            return "";
        // Today shows only the time, yesterday a relative label, anything older a short date.
        if (DateUtils.isToday(lTime))
            return android.text.format.DateFormat.getTimeFormat(context).format(new Date(lTime));
        if (isYesterday(lTime))
            return DateUtils.getRelativeTimeSpanString(lTime, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        return android.text.format.DateFormat.getDateFormat(context).format(new Date(lTime));
    }

    // ---------- UI ----------

    public static float convertDpToPixels(float fDp, Context context) {
        // Density 2.0 turns 80 dp into 160 px.
        return fDp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToSp(float fPx, Context context) {
        // scaledDensity includes the user's font scale, so the result tracks the system text size.
        return fPx / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The last row gets room below it so the floating button does not cover it.
     */
    public static void RecyclerViewSetBottomMargin(View itemView, int nItemCount, int nPosition) {
        // Views with layout params lacking margins are left as they are.
        if (!(itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
            return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        // Non-last rows are reset to 0 because recycled views keep the margin they had as the last
        // row.
        lp.bottomMargin = nPosition == nItemCount - 1 ? (int) convertDpToPixels(80, itemView.getContext()) : 0;
        itemView.setLayoutParams(lp);
    }

    /**
     * Adds the user's font adjustment (px) to the view's current size.
     */
    public static void setTextDiffSize(Context context, TextView tv, int nExtra) {
        // Builds on the view's current size, so a second call on the same view adds again: 42 px
        // plus a difference of 4 gives 46, then 50.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + SharedPrefManager.getDiffFontSize(context) + nExtra);
    }

    public static void setWebViewSize(Context context, TextView tvRef, WebView wv) {
        float fPx = tvRef.getTextSize() + SharedPrefManager.getDiffFontSize(context);
        // Converted to sp and rounded because the WebView setting takes a whole number.
        wv.getSettings().setDefaultFontSize(Math.round(convertPixelsToSp(fPx, context)));
    }

    public static void playResourceSound(Context context, int nResId) {
        try {
            // create() returns null when the resource cannot be prepared, in which case nothing
            // plays.
            MediaPlayer mp = MediaPlayer.create(context, nResId);
            if (mp == null)
                return;
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Each player releases itself when playback ends, so callers keep no
                    // reference.
                    mp.release();
                }
            });
            mp.start();
        } catch (Exception e) {
            AppendLog(context, "playResourceSound", e);
        }
    }
}
