/*
 * Keeps lists of JSONFileItem records, each holding up to three local file paths (TN, FS, CS) and
 * a generated name for each non-empty path. CreateJSONFileItem builds an item,
 * JSONFileItemToString turns a list into a JSON array string, and JSONFileItemFromString turns
 * that string back into a list. fileCount and fileExist inspect a list. An empty string marks an
 * unused slot, and these methods call length() on each slot, so slots are expected to be non-null.
 */
package com.dormetro.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * These function type numbers are stored in _FunctionType and built into the generated names. For
 * example, GateCheckIn gives names like "TN_6_<index>".
 */
public class JSONFile {
    public static final int ChatMsg = 1;
    public static final int ChatHdrProfile = 2;
    public static final int UserProfile = 3;
    public static final int UserFace = 4;
    public static final int OrgHdr = 5;
    public static final int GateCheckIn = 6;
    public static final int GateCheckOut = 7;
    public static final int LogFile = 8;
    public static final int GateCheckVerify = 9;

    public static class JSONFileItem {
        //To store the local filename
        public String _szTNFileSend; // Path and filename
        public String _szFSFileSend;
        public String _szCSFileSend;
        //To store JSON filename
        public String _szTNNameJSON;
        public String _szFSNameJSON;
        public String _szCSNameJSON;
        public int _Index;
        public int _FunctionType;

        /**
         * Returns only the TN path, so items that differ only in their FS or CS paths print the
         * same way.
         */
        @Override public String toString() {
            return _szTNFileSend;
        }
    };

    /**
     * An empty path gets an empty name. For example, (ChatMsg=1, 3, "a.jpg", "", "c.jpg") gives
     * TN_1_3, "" and CS_1_3. A null path throws NullPointerException at length().
     */
    public static JSONFileItem CreateJSONFileItem(int FunctionType, int nIndex, String TN, String FS, String CS ) {
        JSONFileItem jItem = new JSONFileItem();
        jItem._Index = nIndex;
        jItem._FunctionType = FunctionType;

        jItem._szTNFileSend = TN;
        if (TN.length()>0) {
            jItem._szTNNameJSON = "TN_" + jItem._FunctionType  + "_" + nIndex ;
        } else
            jItem._szTNNameJSON = "";

        jItem._szFSFileSend = FS ;
        if (FS.length()>0) {
            jItem._szFSNameJSON = "FS_" + jItem._FunctionType  + "_" + nIndex ;
        } else
            jItem._szFSNameJSON = "";

        jItem._szCSFileSend = CS;
        if (CS.length()>0) {
            jItem._szCSNameJSON = "CS_" + jItem._FunctionType  + "_" + nIndex;
        } else
            jItem._szCSNameJSON = "";

        return jItem;
    }

    /**
     * Each item becomes one object with eight fixed keys, which JSONFileItemFromString reads back.
     * On a JSONException the error is logged and "" is returned for the whole list, not just the
     * items done so far. An empty list gives "[]".
     */
    public static String JSONFileItemToString(Context context, List<JSONFileItem> fileList) {
        JSONArray jsonAry;
        JSONObject jsonObj;
        JSONFileItem imgFilename;


        jsonAry = new JSONArray();
        for (int i=0; i<fileList.size(); i++ ) {
            imgFilename = fileList.get(i);
            try {
                jsonObj = new JSONObject();
                jsonObj.put("TNFileSend", imgFilename._szTNFileSend);
                jsonObj.put("FSFileSend", imgFilename._szFSFileSend);
                jsonObj.put("CSFileSend", imgFilename._szCSFileSend);
                jsonObj.put("TNNameJSON", imgFilename._szTNNameJSON);
                jsonObj.put("FSNameJSON", imgFilename._szFSNameJSON);
                jsonObj.put("CSNameJSON", imgFilename._szCSNameJSON);
                jsonObj.put("Index",imgFilename._Index );
                jsonObj.put("FunctionType",imgFilename._FunctionType );
                jsonAry.put(jsonObj);
            } catch (JSONException e) {
                Comm.AppendLog(context, "JSONFileItemToString", e);
                Log.e("------JSONException", e.toString());
                return "";
            }
        }

        return jsonAry.toString();
    }


    /**
     * Counts the non-empty generated names, not the paths. An item with TN and CS names counts 2,
     * so two such items give 4.
     */
    public static int fileCount(List<JSONFileItem> fileList) {
        int nCount = 0;
        for (int i=0; i<fileList.size(); i++) {
            JSONFileItem imgFilename = fileList.get(i);
            if (imgFilename._szTNNameJSON.length()>0 )
                nCount ++;
            if (imgFilename._szFSNameJSON.length()>0 )
                nCount ++;
            if (imgFilename._szCSNameJSON.length()>0 )
                nCount ++;
        }
        return nCount;
    }

    /**
     * Only non-empty paths are checked. The break leaves the loop at the first missing file, so
     * the result is false. An empty list returns true.
     */
    public static boolean fileExist(Context context, List<JSONFileItem> fileList) {
        JSONFileItem imgFilename;
        //Check all files exist first
        boolean bExist = true;
        for (int i=0; i<fileList.size(); i++) {
            imgFilename = fileList.get(i);

            if (imgFilename._szTNFileSend.length()>0 ) {
                File fi = new File(imgFilename._szTNFileSend);
                if (!fi.exists()) {
                    bExist = false;
                    break;
                }
            }
            if (imgFilename._szFSFileSend.length()>0 ) {
                File fi = new File(imgFilename._szFSFileSend);
                if (!fi.exists()) {
                    bExist = false;
                    break;
                }
            }
            if  (imgFilename._szCSFileSend.length()>0 ) {
                File fi = new File(imgFilename._szCSFileSend);
                if (!fi.exists()) {
                    bExist = false;
                    break;
                }
            }
        }

        return bExist;
    }

    /**
     * getString and getInt throw when a key is missing, and the catch then returns null rather
     * than a partial list. Callers must therefore tell null (failure) apart from an empty list
     * (the input was "[]").
     */
    public static List<JSONFileItem> JSONFileItemFromString(Context context, String szJSONAry) {
        JSONArray jsonAry;
        JSONObject jsonObj;
        List<JSONFileItem> jsonFileList;
        JSONFileItem jsonFileItem;


        jsonFileList = new ArrayList<JSONFileItem>();

        try {
            jsonAry = new JSONArray(szJSONAry);
            for (int i=0; i<jsonAry.length(); i++ ) {
                jsonObj = jsonAry.getJSONObject(i);
                jsonFileItem = new JSONFileItem();

                jsonFileItem._szTNFileSend    = jsonObj.getString("TNFileSend");
                jsonFileItem._szFSFileSend    = jsonObj.getString("FSFileSend");
                jsonFileItem._szCSFileSend    = jsonObj.getString("CSFileSend");
                jsonFileItem._szTNNameJSON    = jsonObj.getString("TNNameJSON");
                jsonFileItem._szFSNameJSON    = jsonObj.getString("FSNameJSON");
                jsonFileItem._szCSNameJSON    = jsonObj.getString("CSNameJSON");
                jsonFileItem._Index           = jsonObj.getInt("Index");
                jsonFileItem._FunctionType    = jsonObj.getInt("FunctionType");
                jsonFileList.add(jsonFileItem);
            }
        } catch (JSONException e) {
            Comm.AppendLog(context, "JSONFileItemFromString", e);
            Log.e("------JSONException", e.toString());
            return null;
        }

        return jsonFileList;
    }
}
