/*
 * Keeps organization records in the SQLite table TblOrgList and turns them into
 * OrgListAdapter.OrgListItem objects. Server JSON enters through the updateItem overloads, which
 * insert or update one row per OrgID, and leaves through getOrgList, which every list and lookup
 * query uses. The list queries join TblOrgGrpList to keep only organizations the current user
 * belongs to, filtered by GrpLevel bits. The RowVersion queries report the highest stored
 * versions, split by whether DeleteTime is set. Each method opens its own database handle and
 * closes it, except that getOrgList can borrow one from the caller.
 */
package com.dormetro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dormetro.utility.Comm;
import com.dormetro.utility.JK;
import com.dormetro.utility.MainDB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgListDB extends MainDB {

    public final static int ITEM_DOWNLOAD_PER_PAGE=10;
    public final static int ITEM_PER_PAGE=10;
    public final static int IMG_SVR_TYPE=1;

    // Org table information.
    public static final String TABLE_ORGLIST = "TblOrgList";

    // Table Columns names
    private static final String KEY_DBID = "dbid";
    private static final String KEY_ORGID = "OrgID";
    private static final String KEY_NAME = "Name";
    private static final String KEY_MEMO = "Memo";
    private static final String KEY_ROWVERSION = "RowVersion";
    private static final String KEY_KEYWORD = "Keyword";
    private static final String KEY_TNFILE_TOKEN = "TNFileToken";
    private static final String KEY_FSFILE_TOKEN = "FSFileToken";

    private static final String KEY_LAST_MOD_TIME = "LastModTime";
    private static final String KEY_DELETE_TIME = "DeleteTime";
    private static final String KEY_SYSTEM_ORG_STATUS="SystemOrgStatus";
    private static final String KEY_EXPIRE_TIME = "ExpireTime";
    private static final String KEY_SYSTEM_PERMISSION = "SystemPermission";
    private static final String KEY_ORG_LEVEL = "OrgLevel";
    private static final String KEY_INVITE_MAX_DAY="InviteMaxDay";
    private static final String KEY_INVITE_MAX_DURATION="InviteMaxDuration";
    private static final String KEY_INVITE_APP_MAX_DAY="InviteAppMaxDay";
    private static final String KEY_INVITE_APP_MAX_DURATION="InviteAppMaxDuration";
    private static final String KEY_TOTAL_DTL="TotalDtl";

    /**
     * Used to look up the current user ID for the membership queries and to write error logs.
     */
    public Context _context;
    public OrgListDB(Context context) {
        super(context);
        _context=context;
    }

    /**
     * Drops the table if it is present, removing every stored organization; DoCreate must run
     * again before the table can be used.
     */
    public static void deleteDB(SQLiteDatabase db) {
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_ORGLIST;
        db.execSQL(DROP_TABLE);
    }

    /**
     * Creates the table only if it is missing. Column order matters because getOrgList reads
     * columns by position 0 to 18, so a new column must go at the end and be read there too.
     */
    public static void DoCreate(SQLiteDatabase db) {

        if (!isTableExists(TABLE_ORGLIST, db)) {
            String CREATE_CHAT_TABLE = "CREATE TABLE " + TABLE_ORGLIST + "("
                    + KEY_DBID + " INTEGER PRIMARY KEY,"
                    + KEY_ORGID + " INTEGER,"
                    + KEY_NAME + " TEXT,"
                    + KEY_MEMO + " TEXT,"
                    + KEY_ROWVERSION + " INTEGER,"
                    + KEY_KEYWORD + " TEXT,"
                    + KEY_TNFILE_TOKEN + " TEXT,"
                    + KEY_FSFILE_TOKEN + " TEXT,"
                    + KEY_LAST_MOD_TIME + " INTEGER,"
                    + KEY_DELETE_TIME + " INTEGER,"
                    + KEY_SYSTEM_ORG_STATUS + " INTEGER,"
                    + KEY_EXPIRE_TIME + " INTEGER,"
                    + KEY_SYSTEM_PERMISSION + " INTEGER,"
                    + KEY_ORG_LEVEL + " INTEGER,"
                    + KEY_INVITE_MAX_DAY + " INTEGER,"
                    + KEY_INVITE_MAX_DURATION + " INTEGER,"
                    + KEY_INVITE_APP_MAX_DAY + " INTEGER,"
                    + KEY_INVITE_APP_MAX_DURATION + " INTEGER,"
                    + KEY_TOTAL_DTL + " INTEGER"
                    + ")";
            db.execSQL(CREATE_CHAT_TABLE);
        }
    }

    public static void DoUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Upserts one organization from server JSON. Every key read below is required: a missing or
     * mistyped key throws before anything is written, so the method logs, closes the database and
     * returns null. With bNeedRet true it rereads the stored row and returns it; otherwise it
     * returns null.
     */
    public OrgListAdapter.OrgListItem updateItem(JSONObject jsonObj,boolean bNeedRet) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        long lOrgID, lRowVersion;
        boolean bAdd;

        try {
            lOrgID = (long) jsonObj.getLong(JK.JK_OrgID);
            lRowVersion = (long) jsonObj.getLong(JK.JK_RowVersion);
            // Existence is decided by OrgID, not by the dbid primary key, which SQLite assigns on
            // insert.
            Cursor c = db.rawQuery("select count(*) from " + TABLE_ORGLIST + " where " + KEY_ORGID + "=" + lOrgID, null);
            c.moveToFirst();
            bAdd = (c.getInt(0) == 0);
            c.close();

            // OrgID is written only on insert; on update it is the match key and stays unchanged.
            if (bAdd) {
                values.put(KEY_ORGID, lOrgID);
            }

            values.put(KEY_NAME, jsonObj.getString(JK.JK_Name));
            values.put(KEY_MEMO, jsonObj.getString(JK.JK_Memo));
            values.put(KEY_KEYWORD, jsonObj.getString(JK.JK_Keyword));
            values.put(KEY_ROWVERSION, lRowVersion);
            values.put(KEY_TNFILE_TOKEN, jsonObj.getString(JK.JK_TNFileToken));
            values.put(KEY_FSFILE_TOKEN, jsonObj.getString(JK.JK_FSFileToken));

            // Stamped with the device clock, not a value from the JSON.
            values.put(KEY_LAST_MOD_TIME, System.currentTimeMillis());
            values.put(KEY_DELETE_TIME, (long) jsonObj.getLong(JK.JK_DeleteTime));
            values.put(KEY_SYSTEM_ORG_STATUS, (int) jsonObj.getInt(JK.JK_SystemOrgStatus));
            values.put(KEY_EXPIRE_TIME, (long) jsonObj.getLong(JK.JK_ExpireTime));
            values.put(KEY_SYSTEM_PERMISSION, (long) jsonObj.getLong(JK.JK_SystemPermission));
            values.put(KEY_ORG_LEVEL, (long) jsonObj.getLong(JK.JK_OrgLevel));
            values.put(KEY_INVITE_MAX_DAY, (long) jsonObj.getLong(JK.JK_InviteMaxDay));
            values.put(KEY_INVITE_MAX_DURATION, (long) jsonObj.getLong(JK.JK_InviteMaxDuration));
            values.put(KEY_INVITE_APP_MAX_DAY, (long) jsonObj.getLong(JK.JK_InviteAppMaxDay));
            values.put(KEY_INVITE_APP_MAX_DURATION, (long) jsonObj.getLong(JK.JK_InviteAppMaxDuration));
            values.put(KEY_TOTAL_DTL, (long) jsonObj.getLong(JK.JK_TotalDtl));


        } catch (JSONException e) {
            db.close();
            Comm.AppendLog(_context,"updateItem",e);
            Log.e("------JSONException",e.toString());
            return null;
        }
        // The update applies only when the stored RowVersion differs, so resending the same
        // version leaves the row, LastModTime included, untouched. Example: stored 7 and incoming
        // 7 changes nothing; incoming 8 rewrites every column except OrgID.
        if (bAdd)
            db.insert(TABLE_ORGLIST, null, values);
        else
            db.update(TABLE_ORGLIST, values, KEY_ORGID + " = ? and " + KEY_ROWVERSION + " <> ? ", new String[]{String.valueOf(lOrgID), String.valueOf(lRowVersion)});

        db.close();
        // The reread goes through getOrgList on a new readable handle and returns the first row
        // with this OrgID.
        if (bNeedRet) {
            List<OrgListAdapter.OrgListItem> list;
            list = getOrgList("SELECT  * FROM " + TABLE_ORGLIST + " WHERE " + KEY_ORGID + "=" + lOrgID + "; ");
            return list.get(0);
        } else
            return null;
    }

    /**
     * Applies each element in order through the single-object upsert without a return value.
     * Missing keys are caught inside that call, but an element that is not an object throws here
     * and stops the loop, leaving the earlier elements stored.
     */
    public void updateItem(JSONArray jsonAry) {

        if (jsonAry.length() == 0) return;

        try {
            for (int i = 0; i < jsonAry.length(); i++) {
                updateItem(jsonAry.getJSONObject(i),false);
            }
        } catch (JSONException e) {
            Comm.AppendLog(_context,"updateItem",e);
            Log.e("------JSONException",e.toString());
        }
    }

    public void updateItem(JSONObject jsonObj ) {
        updateItem(jsonObj,false );
    }

    /**
     * Organizations where the current user has bit 4 or bit 32 of GrpLevel set and neither the
     * organization nor the membership has a DeleteTime. In SQLite & binds tighter than <>, so each
     * test reads (GrpLevel & 4) <> 0; for example, 36 matches and 8 does not.
     */
    public List<OrgListAdapter.OrgListItem> getOrgGuardList() {
        String selectQuery = "select "+TABLE_ORGLIST+".* from TblOrgGrpList INNER JOIN "+TABLE_ORGLIST+" ON TblOrgGrpList.OrgID="+TABLE_ORGLIST+"."+KEY_ORGID+"  WHERE  "+
                " TblOrgGrpList.UserID="+ Comm.getMyID(_context)+
                " AND "+TABLE_ORGLIST+"."+KEY_DELETE_TIME+"=0 "+
                " AND TblOrgGrpList.DeleteTime=0 "+
                " AND (TblOrgGrpList.GrpLevel & 4<>0 "+
                " OR TblOrgGrpList.GrpLevel & 32<>0) ";

        return getOrgList(selectQuery);
    }

    /**
     * Same membership filter, keeping memberships with bit 128 of GrpLevel set.
     */
    public List<OrgListAdapter.OrgListItem> getOrgViewVisitorReportList() {
        String selectQuery = "select "+TABLE_ORGLIST+".* from TblOrgGrpList INNER JOIN "+TABLE_ORGLIST+" ON TblOrgGrpList.OrgID="+TABLE_ORGLIST+"."+KEY_ORGID+"  WHERE  "+
                " TblOrgGrpList.UserID="+ Comm.getMyID(_context)+
                " AND "+TABLE_ORGLIST+"."+KEY_DELETE_TIME+"=0 "+
                " AND TblOrgGrpList.DeleteTime=0 "+
                " AND TblOrgGrpList.GrpLevel & 128<>0 ";

        return getOrgList(selectQuery);
    }

    /**
     * Same membership filter, keeping memberships with bit 256 of GrpLevel set.
     */
    public List<OrgListAdapter.OrgListItem> getOrgViewInvitorReportList() {
        String selectQuery = "select "+TABLE_ORGLIST+".* from TblOrgGrpList INNER JOIN "+TABLE_ORGLIST+" ON TblOrgGrpList.OrgID="+TABLE_ORGLIST+"."+KEY_ORGID+"  WHERE  "+
                " TblOrgGrpList.UserID="+ Comm.getMyID(_context)+
                " AND "+TABLE_ORGLIST+"."+KEY_DELETE_TIME+"=0 "+
                " AND TblOrgGrpList.DeleteTime=0 "+
                " AND TblOrgGrpList.GrpLevel & 256<>0 ";

        return getOrgList(selectQuery);
    }

    /**
     * Same membership filter with bit 128 or bit 256 set: GrpLevel 384 or 128 matches, 64 does
     * not.
     */
    public List<OrgListAdapter.OrgListItem> getOrgViewInvitorVisitorReportList() {
        String selectQuery = "select "+TABLE_ORGLIST+".* from TblOrgGrpList INNER JOIN "+TABLE_ORGLIST+" ON TblOrgGrpList.OrgID="+TABLE_ORGLIST+"."+KEY_ORGID+"  WHERE  "+
                " TblOrgGrpList.UserID="+ Comm.getMyID(_context)+
                " AND "+TABLE_ORGLIST+"."+KEY_DELETE_TIME+"=0 "+
                " AND TblOrgGrpList.DeleteTime=0 "+
                " AND (TblOrgGrpList.GrpLevel & 256<>0 "+
                " OR TblOrgGrpList.GrpLevel & 128<>0) ";

        return getOrgList(selectQuery);
    }

    /**
     * Every organization without a DeleteTime in which the current user has a membership without a
     * DeleteTime, whatever its GrpLevel.
     */
    public List<OrgListAdapter.OrgListItem> getMyOrgList() {
        String selectQuery = "select "+TABLE_ORGLIST+".* from TblOrgGrpList INNER JOIN "+TABLE_ORGLIST+" ON TblOrgGrpList.OrgID="+TABLE_ORGLIST+"."+KEY_ORGID+"  WHERE  "+
                " TblOrgGrpList.UserID="+ Comm.getMyID(_context)+
                " AND "+TABLE_ORGLIST+"."+KEY_DELETE_TIME+"=0 "+
                " AND TblOrgGrpList.DeleteTime=0 ";

        return getOrgList(selectQuery);
    }

    /**
     * Returns the first row with this OrgID; with no such row, list.get(0) throws
     * IndexOutOfBoundsException, which isOrgExist lets a caller avoid.
     */
    public OrgListAdapter.OrgListItem getOrgByOrgID(long lOrgID) {
        String selectQuery = "select * from " + TABLE_ORGLIST
                + " WHERE   " +
                KEY_ORGID + "=" + lOrgID + ";";
        List<OrgListAdapter.OrgListItem> list;
        list = getOrgList(selectQuery,null);
        return list.get(0);
    }

    public List<OrgListAdapter.OrgListItem> getOrgList(String selectQuery) {
        return getOrgList(selectQuery, null);
    }

    /**
     * RowVersion of every stored row, deleted ones included, in no specified order; an empty table
     * gives an empty list.
     */
    public List<Long> getRowVersion() {

        List<Long> rowVersionList = new ArrayList<Long>();
        String selectQuery = "SELECT  " + KEY_ROWVERSION + " FROM " + TABLE_ORGLIST+" ";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                rowVersionList.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return  rowVersionList;
    }

    /**
     * Highest RowVersion among rows without a DeleteTime, or whose OrgID still has a membership
     * without a DeleteTime for the current user. MAX always returns one row, so the count check
     * passes even with no match; the value is then NULL, which the Android cursor reads as 0.
     */
    public Long getMaxRowVersion() {
        Long lMaxRowVersion = (long) 0;

        String selectQuery = "SELECT  Max(" + KEY_ROWVERSION + ") FROM " + TABLE_ORGLIST+" WHERE "+KEY_DELETE_TIME+"=0 OR "+KEY_ORGID+" in (SELECT  OrgID FROM TblOrgGrpList where DeleteTime=0 AND UserID="+ Comm.getMyID(_context)+")";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            lMaxRowVersion = cursor.getLong(0);
        }
        cursor.close();
        db.close();

        return lMaxRowVersion;
    }

    /**
     * Highest RowVersion among rows that carry a DeleteTime, with the same NULL-to-0 result when
     * there are none.
     */
    public Long getMaxDeleteRowVersion() {
        Long lMaxRowVersion = (long) 0;

        String selectQuery = "SELECT  Max(" + KEY_ROWVERSION + ") FROM " + TABLE_ORGLIST+" WHERE "+KEY_DELETE_TIME+"<>0";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            lMaxRowVersion = cursor.getLong(0);
        }
        cursor.close();
        db.close();

        return lMaxRowVersion;
    }

    /**
     * Runs the full guard query and scans it for the OrgID, so the cost grows with the user's
     * guard memberships.
     */
    public boolean isGuardExist( long  lOrgID) {
        List<OrgListAdapter.OrgListItem> orgListItem= getOrgGuardList();
        for (int i=0;i<orgListItem.size();i++)
        {
            if (orgListItem.get(i)._orgid==lOrgID)
                return true;
        }
        return false;
    }

    /**
     * Maps each result row to an item by column position, so the query must return TblOrgList
     * columns in table order, as SELECT * and TblOrgList.* do. A handle passed in is left open for
     * the caller, and one opened here is closed. No match yields an empty list.
     */
    public List<OrgListAdapter.OrgListItem> getOrgList(String selectQuery, SQLiteDatabase dbRead) {

        List<OrgListAdapter.OrgListItem> orgList = new ArrayList<OrgListAdapter.OrgListItem>();
        SQLiteDatabase db;

        if (dbRead == null) {
            db = this.getReadableDatabase();
        } else
            db = dbRead;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                OrgListAdapter.OrgListItem cOrg = new OrgListAdapter.OrgListItem();
                cOrg._dbid = cursor.getLong(0);
                cOrg._orgid = cursor.getLong(1);
                cOrg._szName = cursor.getString(2);
                cOrg._szMemo = cursor.getString(3);
                cOrg._lRowVersion = cursor.getLong(4);
                cOrg._szKeyword = cursor.getString(5);
                cOrg._szTNFileToken = cursor.getString(6);
                cOrg._szFSFileToken = cursor.getString(7);

                cOrg._lLastModTime = cursor.getLong(8);
                cOrg._lDeleteTime = cursor.getLong(9);
                cOrg._nSystemOrgStatus = cursor.getInt(10);
                cOrg._lExpireTime = cursor.getLong(11);
                cOrg._lSystemPermission = cursor.getLong(12);
                cOrg._lOrgLevel = cursor.getLong(13);
                cOrg._nInviteMaxDay = cursor.getInt(14);
                cOrg._nInviteMaxDuration = cursor.getInt(15);
                cOrg._nInviteAppMaxDay = cursor.getInt(16);
                cOrg._nInviteAppMaxDuration = cursor.getInt(17);
                cOrg._nTotalDtl = cursor.getInt(18);

                // Adding org to list
                orgList.add(cOrg);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (dbRead == null) {
            db.close();
        }

        return orgList;
    }

    /**
     * Counts rows by OrgID and returns true when at least one exists; count(*) yields exactly one
     * row, so the loop body runs once.
     */
    public boolean isOrgExist(long lOrgID) {

        String selectQuery = "SELECT  count(*) FROM " + TABLE_ORGLIST + " WHERE " + KEY_ORGID + "=" + lOrgID + "; ";
        int nCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                nCount = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return nCount != 0;
    }

}
