/*
 * Keeps a local SQLite cache of user records keyed by the server's UserID, filled from JSON arrays
 * in server responses. DoHttpURLConnectionResponseListener parses a response and hands a non-empty
 * array to updateItem(JSONArray), which upserts each object through updateItem(JSONObject). Reads
 * go through getUserList, which maps columns by position, so they depend on the column order fixed
 * in DoCreate. Most methods open and close their own connection; getUserList and getUser accept an
 * already open database, which they leave open for the caller.
 */
package com.dormetro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.JK;
import com.dormetro.utility.MainDB;
import com.dormetro.utility.SharedPrefManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDB extends MainDB {
    /**
     * In-memory copy of one TblUser row, filled column by column in getUserList.
     */
    public static class UserItem {
        public long _dbid;
        public String _szUserName;
        public String _szPhoneNum;
        public String _szTNFileToken;
        public String _szFSFileToken;
        public String _szCSFileToken;
        public long _lRowVersion;
        public long _userid;
        public Boolean _bIsAdmin;
        public Boolean _bIsDebug;
        public String _szFaceTNFileToken;
        public String _szFaceFSFileToken;
        public String _szFaceCSFileToken;
        public String _szCountryPhoneCode;
        /**
         * Returns only the server user ID, so string joins or list displays of items show just the
         * ID.
         */
        public  String toString()
        {
            return Long.toString(_userid);
        }
    }
    /**
     * Used for toasts in getUserList, for the second UserDB in getUserItemByPhone and for the
     * stored user ID in getMyUser.
     */
    public Context _context;
    public UserDB(Context context)
    {
        super(context);
        _context = context;
    }
    //
    // Static data string
    //
    private static final String KEY_USERDBID = "dbid";
    private static final String KEY_USERID = "UserID";
    private static final String KEY_USERNAME = "UserName";
    private static final String KEY_USER_PHONE_NUM = "PhoneNum";
    private static final String KEY_TNFILE_TOKEN = "TNFileToken";
    private static final String KEY_FSFILE_TOKEN = "FSFileToken";
    private static final String KEY_CSFILE_TOKEN = "CSFileToken";
    private static final String KEY_ROWVERSION = "RowVersion";
    private static final String KEY_ISADMIN = "IsAdmin";
    private static final String KEY_ISDEBUG = "IsDebug";
    private static final String KEY_FACE_TNFILE_TOKEN = "FaceTNFileToken";
    private static final String KEY_FACE_FSFILE_TOKEN = "FaceFSFileToken";
    private static final String KEY_FACE_CSFILE_TOKEN = "FaceCSFileToken";
    private static final String KEY_COUNTRY_PHONE_CODE = "CountryPhoneCode";
    public static final String TABLE_USER = "TblUser";


    /**
     * Removes the table with its data; DoCreate must run afterwards before any other query works.
     */
    public static void deleteDB(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "  + TABLE_USER);
    }

    /**
     * Deletes every cached user except the current one, whose ID comes from Comm.getMyID and is
     * concatenated into the WHERE clause.
     */
    public static void cleanDB(SQLiteDatabase db, Context context) {
        db.delete(TABLE_USER, KEY_USERID + "<>" + Comm.getMyID(context),null);
    }

    /**
     * Creates the table only when it is absent, so an existing table keeps its old columns. The
     * column order here sets the indexes 0 to 13 that getUserList reads, so a new column must be
     * appended and mapped there too.
     */
    public static void DoCreate(SQLiteDatabase db) {
        if (!isTableExists("TblUser",db)		){
            String CREATE_USER_TABLE = "CREATE TABLE " + TABLE_USER + "("
                    + KEY_USERDBID + " INTEGER PRIMARY KEY,"
                    + KEY_USERID + " INTEGER,"
                    + KEY_USERNAME + " TEXT,"
                    + KEY_USER_PHONE_NUM  + " TEXT,"
                    + KEY_TNFILE_TOKEN + " TEXT,"
                    + KEY_FSFILE_TOKEN + " TEXT,"
                    + KEY_CSFILE_TOKEN + " TEXT,"
                    + KEY_ROWVERSION + " INTEGER,"
                    + KEY_ISADMIN + " INTEGER,"
                    + KEY_ISDEBUG + " INTEGER,"
                    + KEY_FACE_TNFILE_TOKEN + " TEXT,"
                    + KEY_FACE_FSFILE_TOKEN + " TEXT,"
                    + KEY_FACE_CSFILE_TOKEN + " TEXT,"
                    + KEY_COUNTRY_PHONE_CODE+ " TEXT"
                    + ")";
            db.execSQL(CREATE_USER_TABLE);
        }
    }

    /**
     * Does nothing, so a database version change leaves TblUser as it already is.
     */
    public static void DoUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Upserts one user from server JSON. A row count for the UserID decides between insert and
     * update, and an update only touches the row when the RowVersion differs: with 5 stored, an
     * incoming 5 changes nothing while 6 rewrites the row. Every JK key must be present; a missing
     * one throws before any write, so the database is closed, null is returned and nothing is
     * stored.
     */
    public UserItem updateItem(JSONObject jsonObj, boolean bNeedRet) {
        UserItem userItem=null;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        long lUserID;
        try{
            lUserID=jsonObj.getLong(JK.JK_UserID);
            long lRowVersion=jsonObj.getLong(JK.JK_RowVersion);
            boolean bAdd=false;
            Cursor cursor = db.rawQuery("select count(*) from "
                    + TABLE_USER + " where " + KEY_USERID + "=" + lUserID, null);
            cursor.moveToFirst();
            int nRet = cursor.getInt(0);
            if (nRet==0)
                bAdd=true;
            cursor.close();

            // UserID is put only on insert, since an update finds the row by UserID in its WHERE
            // clause.
            if (bAdd) values.put(KEY_USERID, lUserID); // UserID
            values.put(KEY_USERNAME,jsonObj.getString(JK.JK_UserName));//UserName
            String szPhoneNum;
            // A "ValidPhoneNum" field, when present, takes precedence over the plain phone number
            // field.
            if (jsonObj.has("ValidPhoneNum"))
                szPhoneNum=jsonObj.getString("ValidPhoneNum");
            else
                szPhoneNum=jsonObj.getString(JK.JK_PhoneNumber);
            values.put(KEY_USER_PHONE_NUM,szPhoneNum);//PhoneNumber
            values.put(KEY_TNFILE_TOKEN,jsonObj.getString(JK.JK_TNFileToken));
            values.put(KEY_FSFILE_TOKEN,jsonObj.getString(JK.JK_FSFileToken));
            values.put(KEY_CSFILE_TOKEN,jsonObj.getString(JK.JK_CSFileToken));
            // RowVersion is read as a string, but the INTEGER column affinity makes SQLite store
            // numeric text as an integer.
            values.put(KEY_ROWVERSION,jsonObj.getString(JK.JK_RowVersion));
            // Booleans are stored as 1 or 0 and read back as true for any non-zero value.
            values.put(KEY_ISADMIN,jsonObj.getBoolean(JK.JK_IsAdmin)?1:0);//IsAdmin
            values.put(KEY_ISDEBUG,jsonObj.getBoolean(JK.JK_IsDebug)?1:0);
            values.put(KEY_FACE_TNFILE_TOKEN,jsonObj.getString(JK.JK_FaceTNFileToken));
            values.put(KEY_FACE_FSFILE_TOKEN,jsonObj.getString(JK.JK_FaceFSFileToken));
            values.put(KEY_FACE_CSFILE_TOKEN,jsonObj.getString(JK.JK_FaceCSFileToken));
            values.put(KEY_COUNTRY_PHONE_CODE, jsonObj.getString(JK.JK_CountryPhoneCode));

            if (bAdd) {
                // Inserting Row
                db.insert(TABLE_USER, null, values);
            }else {
                // Updating row
                db.update(TABLE_USER, values, KEY_USERID + " = ? and RowVersion <> ? ",
                        new String[]{String.valueOf(lUserID),String.valueOf(lRowVersion)});
            }
            // Closed before the optional re-read, because getUserList opens its own connection.
            db.close(); // Closing database connection
        }catch (JSONException e) {
            db.close();
            Log.e("------JSONException", e.toString());
            return 	null;
        }
        // Re-reads the stored row, so the returned item reflects the table even when the version
        // check skipped the update.
        if (bNeedRet){
            String selectQuery = "SELECT  * FROM " + TABLE_USER + " WHERE " + KEY_USERID + "="+ lUserID +"; ";
            List<UserItem> userList = getUserList(selectQuery);
            userItem= userList.get(0);
        }
        return userItem;
    }

    /**
     * Upserts each element with its own connection. A bad field only makes that element's
     * updateItem return null and the loop goes on; only a non-object element ends the loop through
     * the catch below.
     */
    public void updateItem(JSONArray jsonAry) {
        try{
            for (int i=0;i<jsonAry.length();i++) {
                updateItem(jsonAry.getJSONObject(i), false);
            }
        }catch (JSONException e) {
            Log.e("------JSONException", e.toString());
        }
    }

    /**
     * Matches stored numbers that end with szPhone and whose length, minus the country code length
     * and one more character, is at most szPhone's length. With a 12-character stored number and a
     * 2-character code the limit is 9, so a 9-digit suffix matches and an 8-digit one does not.
     * Single quotes are doubled for the SQL literal, and the first match is returned, or null.
     */
    public UserItem getUserItemByPhone(String szPhone) {
        UserDB u = new UserDB(_context);
        String selectQuery = "SELECT  * FROM " + TABLE_USER + " WHERE  " + KEY_USER_PHONE_NUM+ " like '%"+ szPhone.replace("'", "''") +"' AND  "
                + "(LENGTH(" +KEY_USER_PHONE_NUM+ ")-LENGTH(" + KEY_COUNTRY_PHONE_CODE + ")-1)<=" + szPhone.length();
        List<UserItem> userList = u.getUserList(selectQuery);
        if (userList.size() == 0 )return null;
        return userList.get(0);
    }

    public UserItem getUserItem(long lUserID) {
        List<UserItem> userList = getUserList("select * from "
                + TABLE_USER + " where " + KEY_USERID + "=" + lUserID);
        if (userList.size() == 0 )return null;
        return userList.get(0);
    }

    /**
     * Returns "" when no row has this UserID.
     */
    public String getUserName (long lUserID) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select "+ KEY_USERNAME +" from "
                + TABLE_USER + " where " + KEY_USERID + "=" + lUserID, null);
        cursor.moveToFirst();
        String szName;
        if(cursor.getCount()>0)
            szName=cursor.getString(0);
        else
            szName="";
        cursor.close();
        db.close(); // Closing database connection
        return szName;
    }

    /**
     * Returns "" when no row has this UserID.
     */
    public String getTNFileToken(long lUserID) {
        String szName="";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select "+ KEY_TNFILE_TOKEN +" from "
                + TABLE_USER + " where " + KEY_USERID + "=" + lUserID, null);
        cursor.moveToFirst();
        if(cursor.getCount()>0)
            szName=cursor.getString(0);
        cursor.close();
        db.close(); // Closing database connection
        return szName;
    }
    public String getUserPhone(long lUserID) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select "+ KEY_USER_PHONE_NUM +" from "
                + TABLE_USER + " where " + KEY_USERID + "=" + lUserID, null);
        cursor.moveToFirst();
        String szName;
        if(cursor.getCount()>0)
            szName=cursor.getString(0);
        else
            szName="";
        cursor.close();
        db.close(); // Closing database connection
        return szName;
    }

    public List<UserItem> getUserList(String selectQuery){
        return getUserList(selectQuery,null);
    }
    /**
     * When dbRead is given, the caller owns it and it stays open; otherwise a readable connection
     * is opened and closed here. The query must return all columns in DoCreate order. A read error
     * is shown as a toast and logged, and the rows read before it are still returned.
     */
    public List<UserItem> getUserList(String selectQuery,SQLiteDatabase dbRead) {
        List<UserItem> userList = new ArrayList<UserItem>();
        SQLiteDatabase db;
        if (dbRead==null)
            db = this.getReadableDatabase();
        else
            db=dbRead;
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    UserItem item = new UserItem();
                    item._dbid=cursor.getLong(0);
                    item._userid = cursor.getLong(1);
                    item._szUserName = cursor.getString(2);
                    item._szPhoneNum = cursor.getString(3);
                    item._szTNFileToken = cursor.getString(4);
                    item._szFSFileToken = cursor.getString(5);
                    item._szCSFileToken = cursor.getString(6);
                    item._lRowVersion = cursor.getLong(7);
                    item._bIsAdmin = cursor.getInt(8)==0?false:true;
                    item._bIsDebug = cursor.getInt(9)==0?false:true;
                    item._szFaceTNFileToken=cursor.getString(10);
                    item._szFaceFSFileToken=cursor.getString(11);
                    item._szFaceCSFileToken=cursor.getString(12);
                    item._szCountryPhoneCode=cursor.getString(13);
                    userList.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.toString(),Toast.LENGTH_LONG).show();
            Log.e("------Exception", e.toString());
        }
        // The cursor is closed even after a caught exception.
        cursor.close();
        if (dbRead==null)   db.close(); // Closing database connection
        return userList;
    }

    /**
     * Returns the RowVersion of every cached row in query order, without their user IDs.
     */
    public List<Long> getRowVersion() {
        List<Long> idList = new ArrayList<Long>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + KEY_ROWVERSION + " FROM " + TABLE_USER, null);
        if (cursor.moveToFirst()) {
            do {
                idList.add(Long.valueOf(cursor.getLong(0)));
            } while (cursor.moveToNext());
        }
        // Closing connection
        cursor.close();
        db.close();
        return idList;
    }

    /**
     * Counts rows with this UserID; any non-zero count means the user is cached.
     */
    public boolean isUserExist(long lUserID) {
        String selectQuery = "SELECT  count(*) FROM " + TABLE_USER + " WHERE " + KEY_USERID + "="+ lUserID +"; ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int nCount=cursor.getInt(0);
        cursor.close();
        db.close(); // Closing database connection
        return nCount!=0;
    }
    
    /**
     * Returns the requested IDs that have no cached row, in the input order and keeping
     * duplicates. For [3, 7, 9] with only 7 stored, the IN query yields [7] and the result is [3,
     * 9].
     */
    public List<Long> getLostUser(List<Long> userID) {
        List<Long> lostUserID = new ArrayList<Long>();
        List<Long> tmpUserID = new ArrayList<Long>();
        StringBuilder szID = new StringBuilder();
        for(int i=0;i<userID.size();i++){
            if(szID.length() > 0) {
                szID.append(",");
            }
            szID.append(userID.get(i));
        }
        // Select user ID from local DB
        String selectQuery = "SELECT  " + KEY_USERID + " FROM " + TABLE_USER + " WHERE " + KEY_USERID + " IN ("+ szID +"); ";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                tmpUserID.add(Long.valueOf(cursor.getLong(0)));
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close(); // Closing database connection
        // check local DB by request List
        for (int i=0; i<userID.size();i++){
            // List.contains compares the boxed Longs with equals, so equal values match even when
            // they are different objects.
            if (!tmpUserID.contains(userID.get(i))) lostUserID.add(userID.get(i));
        }
        return lostUserID;
    }


    /**
     * Handles a server response for the request named by szFunc. An error whose _lSendRefID is 0
     * stops here; an error with any other reference ID leaves jsonAry null, so nothing is stored.
     * A body starting with "[" becomes the array. Any other body is parsed as an object only to
     * check its syntax, and malformed JSON ends in the toast below.
     */
    public static void DoHttpURLConnectionResponseListener(String szFunc, Context context, clsApp gApp,StringBuffer objResponse)
    {
        HttpURLConnectionAync.ErrorRespone er;
        JSONArray jsonAry=null;
        String szRespone = objResponse.toString();
        er = HttpURLConnectionAync.DoError(context, szRespone);
        if (er != null) {
            if(er._lSendRefID == 0) {
                Log.e("---error","DoHttpURLConnectionResponseListener");
                return;
            }
        }
        try {
            if (er==null)   {
                if (szRespone.startsWith("[")) {
                    jsonAry = new JSONArray(szRespone);
                }
                else
                    new JSONObject(szRespone);
            }
            // Only these three request names store users, and only when the array has at least one
            // element.
            if (szFunc.equals("UserList")||
                    szFunc.equals("UserListAdd") ||
                    szFunc.equals("InviteRecvListFragment_DoNotification_User"))
                if (jsonAry != null && jsonAry.length()>0){
                    UserDB userDB = new UserDB(context);
                    userDB.updateItem(jsonAry);
                }
        }catch (JSONException e) {
            Toast.makeText(context, e.toString(),Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
        }
    }

    public UserItem getUser(long lUserId) {
        return getUser(lUserId,null);
    }
    /**
     * Passes dbRead through to getUserList, so a caller's open database is reused and not closed;
     * returns null when the user is not cached.
     */
    public UserItem getUser(long lUserId,SQLiteDatabase dbRead) {
        List<UserItem> userList = getUserList("SELECT  * FROM " + TABLE_USER + " WHERE  "
                + KEY_USERID + "=" + lUserId +"  ",dbRead);
        if (userList.size() == 0 )return null;
        UserItem item = userList.get(0);
        return item;
    }

    /**
     * Looks up the current user by the ID kept by SharedPrefManager and returns null when that
     * user is not cached.
     */
    public UserItem getMyUser() {
        long lUserId = SharedPrefManager.getUserID(_context);
        List<UserItem> userList = getUserList("SELECT  * FROM " + TABLE_USER + " WHERE  "
                + KEY_USERID + "=" + lUserId +"  ");
        if (userList.size() == 0 )return null;
        UserItem item = userList.get(0);
        return item;
    }
}
