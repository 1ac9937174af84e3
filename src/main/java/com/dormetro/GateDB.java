/*
 * Stores gate check-in records in SQLite and rebuilds them as GateItem objects with their invitor
 * and image rows. Each instance is bound by its constructor to one of four table sets (list, image
 * and invitor tables), and every instance method works only on that set. Server JSON enters
 * through updateGate, updateInvitor and updateImg, which upsert rows keyed by GateHdrID or by a
 * nonzero SendRefID. getGateList then reads a list row and attaches its invitors and images by the
 * same header ID. The static DoCreate, DoUpgrade and deleteDB methods manage the schema for all
 * four sets at once.
 */
package com.dormetro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dormetro.utility.JK;
import com.dormetro.utility.MainDB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GateDB extends MainDB{
    /**
     * Column names shared by the three table layouts; the same name, such as GateHdrID or
     * SendRefID, is the join key between the list, image and invitor tables.
     */
    private static final String KEY_DBID = "dbid";
    private static final String KEY_ORGID = "OrgID";
    private static final String KEY_HDR_ID = "GateHdrID";
    private static final String KEY_ACCESS_TYPE = "AccessType";
    private static final String KEY_CHECK_IN_GUARD_ID = "CheckInGuardID";
    private static final String KEY_CHECK_OUT_GUARD_ID = "CheckOutGuardID";
    public static final String KEY_VISITOR_ID = "VisitorID";
    private static final String KEY_VISITOR_NAME = "VisitorName";
    private static final String KEY_VISITOR_PHONE_NUMBER = "VisitorPhoneNumber";
    private static final String KEY_VISITOR_REACH_TIME = "VisitorReachTime";
    private static final String KEY_CHECK_IN_TYPE = "CheckInType";
    private static final String KEY_LOCAL_CHECK_IN_TIME = "LocalCheckInTime";
    private static final String KEY_SVR_CHECK_IN_TIME = "SvrCheckInTime";
    private static final String KEY_CHECK_OUT_TYPE = "CheckOutType";
    private static final String KEY_LOCAL_CHECK_OUT_TIME = "LocalCheckOutTime";
    private static final String KEY_SVR_CHECK_OUT_TIME = "SvrCheckOutTime";
    private static final String KEY_SEND_REFID = "SendRefID";
    private static final String KEY_TITLE = "Title";
    private static final String KEY_CHECK_IN_MEMO = "CheckInMemo";
    private static final String KEY_CHECK_VERIFY_MEMO = "CheckVerifyMemo";
    private static final String KEY_CHECK_OUT_MEMO = "CheckOutMemo";
    private static final String KEY_DELETE_TIME = "DeleteTime";
    private static final String KEY_READ_TIME = "ReadTime";
    private static final String KEY_ROWVERSION = "RowVersion";
    private static final String KEY_CHECK_IN_LOC_X = "CheckInLocX";
    private static final String KEY_CHECK_IN_LOC_Y = "CheckInLocY";
    private static final String KEY_CHECK_OUT_LOC_X = "CheckOutLocX";
    private static final String KEY_CHECK_OUT_LOC_Y = "CheckOutLocY";
    private static final String KEY_TNFILE_TOKEN = "TNFileToken";
    private static final String KEY_FSFILE_TOKEN = "FSFileToken";
    private static final String KEY_CSFILE_TOKEN = "CSFileToken";
    private static final String KEY_SEND_JSON_DATA = "JsonSendData";
    private static final String KEY_SEND_JSON_IMG  = "JsonSendImg";
    private static final String KEY_IMG_ID = "ImgID";
    private static final String KEY_IMG_CHECK_TYPE = "ImgCheckType";
    private static final String KEY_INVITOR_INDEX = "InvitorIndex";
    private static final String KEY_INVITOR_ID = "InvitorID";
    private static final String KEY_INVITOR_NAME = "InvitorName";
    private static final String KEY_INVITOR_TN_FILE_TOKEN = "InvitorTNFileToken";
    private static final String KEY_INVITOR_FS_FILE_TOKEN = "InvitorFSFileToken";
    private static final String KEY_INVITOR_CS_FILE_TOKEN = "InvitorCSFileToken";
    private static final String KEY_VISITOR_IC = "VisitorIC";
    private static final String KEY_VISITOR_IS_FINISH = "IsFinish";
    private static final String KEY_VISITOR_REF_NUM = "VisitorRefNum";
    private static final String KEY_VISITOR_TN_FILE_TOKEN = "VisitorTNFileToken";
    private static final String KEY_VISITOR_FS_FILE_TOKEN = "VisitorFSFileToken";
    private static final String KEY_VISITOR_CS_FILE_TOKEN = "VisitorCSFileToken";
    private static final String KEY_INVITOR_VERIFY_TIME = "InvitorVerifyTime";
    private static final String KEY_ORG_NAME = "OrgName";


    /**
     * Twelve table names, one list, image and invitor table for each of the four gate DB types, so
     * each type keeps its records apart from the others.
     */
    public static final String TABLE_GATE_GUARD_LIST = "TblGateGuardList";
    public static final String TABLE_GATE_VISITOR_LIST= "TblGateVisitorList";
    public static final String TABLE_GATE_INVITOR_LIST = "TblGateInvitorList";
    public static final String TABLE_GATE_TMP_LIST = "TblGateTmpList";

    public static final String TABLE_GATE_GUARD_IMG = "TblGateGuardImg";
    public static final String TABLE_GATE_VISITOR_IMG = "TblGateVisitorImg";
    public static final String TABLE_GATE_INVITOR_IMG = "TblGateInvitorImg";
    public static final String TABLE_GATE_TMP_IMG = "TblGateTmpImg";

    public static final String TABLE_GATE_GUARD_INVITOR = "TblGateGuardInvitor";
    public static final String TABLE_GATE_VISITOR_INVITOR= "TblGateVisitorInvitor";
    public static final String TABLE_GATE_INVITOR_INVITOR = "TblGateInvitorInvitor";
    public static final String TABLE_GATE_TMP_INVITOR = "TblGateTmpInvitor";


    /**
     * One of the enumGateDBType values; it chooses the table names below and is not read again by
     * the methods here.
     */
    public int _GateDBType;
    /**
     * Table names fixed by the constructor and used by every instance query; they stay null if the
     * type matched no branch.
     */
    public String _szTblList;
    public String _szTblImg;
    public String _szTblInvitor;
    public Context _context;

    public class enumCodeType{
        public static final int TypeAuto    = 0;
        public static final int TypeManual = 1;
        public static final int TypeQRCode1 = 2;
        public static final int TypeQRCode2 = 3;
        public static final int TypeUserQRCode = 4;
        public static final int TypeCarPlate = 5;
        public static final int TypePhoneNumber = 6;
        public static final int TypeRefNum = 7;
    };
    /**
     * The queries below use a literal AccessType of 1, which is TypeMember here, while
     * addStopPoint writes 25, a value outside this set.
     */
    public class enumAccessType{
        public static final int TypeNon         = 0;
        public static final int TypeMember      = 1;
        public static final int TypeInvitedVisitor = 2;
        public static final int TypeVerifyVisitor = 3;
        public static final int TypeNonInvitedVisitor = 4;
        public static final int TypePublicVisitor = 5;
        public static final int TypeInvitedVerifyVisitor = 6;

    };
    /**
     * Selects which of the four table sets a GateDB instance reads and writes.
     */
    public class enumGateDBType{
        public static final int TypeNon = 0;
        public static final int Guard   = 1;
        public static final int Visitor = 2;
        public static final int Invitor = 3;
        public static final int Tmp     = 4;
    };
    /**
     * Maps the gate DB type to its three table names; an unknown type leaves all three null, so
     * any later query would name a null table.
     */
    public GateDB(Context context, int gateDBType) {
        super(context);
        _context = context;
        _GateDBType = gateDBType;
        if (gateDBType == enumGateDBType.Guard) {
            _szTblList = TABLE_GATE_GUARD_LIST;
            _szTblImg = TABLE_GATE_GUARD_IMG;
            _szTblInvitor = TABLE_GATE_GUARD_INVITOR;
        } else if (gateDBType == enumGateDBType.Visitor) {
            _szTblList = TABLE_GATE_VISITOR_LIST;
            _szTblImg = TABLE_GATE_VISITOR_IMG;
            _szTblInvitor = TABLE_GATE_VISITOR_INVITOR;
        } else if (gateDBType == enumGateDBType.Invitor) {
            _szTblList = TABLE_GATE_INVITOR_LIST;
            _szTblImg = TABLE_GATE_INVITOR_IMG;
            _szTblInvitor = TABLE_GATE_INVITOR_INVITOR;
        } else if (gateDBType == enumGateDBType.Tmp) {
            _szTblList = TABLE_GATE_TMP_LIST;
            _szTblImg = TABLE_GATE_TMP_IMG;
            _szTblInvitor = TABLE_GATE_TMP_INVITOR;
        }
    }

    /**
     * Drops all twelve gate tables of every type at once, whatever type an instance uses; IF
     * EXISTS lets it run when some are already gone.
     */
    public static void deleteDB(SQLiteDatabase db){
        Log.e("<---GateDB--","--DELETE GateDB---------------------------------->");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_GUARD_LIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_VISITOR_LIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_INVITOR_LIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_TMP_LIST);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_GUARD_IMG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_VISITOR_IMG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_INVITOR_IMG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_TMP_IMG);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_GUARD_INVITOR);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_VISITOR_INVITOR);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_INVITOR_INVITOR);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GATE_TMP_INVITOR);
    }
    /**
     * Creates one table set, with each table created only when absent, so it can be called again
     * on a database that already holds some of the tables.
     */
    public static void DoCreateGateList(SQLiteDatabase db, String szTblList, String szTblImg, String szTblInvitor) {
        // Gate list table
        if (!isTableExists(szTblList, db)) {
            // Column order matters: getGateList reads this table by position 0 to 36, so a new
            // column must go at the end, or every later index there must shift.
            String CREATE_CHAT_TABLE = "CREATE TABLE " + szTblList + "("
                    + KEY_DBID  + " INTEGER PRIMARY KEY," + KEY_ORGID + " INTEGER,"
                    + KEY_HDR_ID + " INTEGER,"+ KEY_ACCESS_TYPE +" INTEGER,"+ KEY_CHECK_IN_GUARD_ID + " INTEGER,"
                    + KEY_CHECK_OUT_GUARD_ID + " INTEGER," + KEY_VISITOR_ID + " INTEGER,"
                    + KEY_VISITOR_NAME + " TEXT," + KEY_VISITOR_PHONE_NUMBER +" TEXT," + KEY_VISITOR_REACH_TIME + " INTEGER," + KEY_CHECK_IN_TYPE + " INTEGER,"
                    + KEY_LOCAL_CHECK_IN_TIME +" INTEGER," + KEY_SVR_CHECK_IN_TIME +" INTEGER," + KEY_CHECK_OUT_TYPE + " INTEGER," + KEY_LOCAL_CHECK_OUT_TIME + " INTEGER,"
                    + KEY_SVR_CHECK_OUT_TIME + " INTEGER," + KEY_SEND_REFID + " INTEGER," + KEY_TITLE + " TEXT,"+ KEY_CHECK_IN_MEMO + " TEXT,"
                    + KEY_CHECK_VERIFY_MEMO + " TEXT," + KEY_CHECK_OUT_MEMO + " TEXT,"
                    + KEY_DELETE_TIME + " INTEGER," + KEY_READ_TIME + " INTEGER,"
                    + KEY_ROWVERSION + " INTEGER,"
                    + KEY_CHECK_IN_LOC_X + " REAL," + KEY_CHECK_IN_LOC_Y + " REAL,"
                    + KEY_CHECK_OUT_LOC_X + " REAL," + KEY_CHECK_OUT_LOC_Y + " REAL,"
                    + KEY_SEND_JSON_DATA + " TEXT," + KEY_SEND_JSON_IMG + " TEXT,"
                    + KEY_VISITOR_TN_FILE_TOKEN + " TEXT," + KEY_VISITOR_FS_FILE_TOKEN + " TEXT," + KEY_VISITOR_CS_FILE_TOKEN + " TEXT,"
                    + KEY_VISITOR_IC + " TEXT,"+ KEY_VISITOR_IS_FINISH  + " INTEGER,"
                    + KEY_VISITOR_REF_NUM + " TEXT," + KEY_ORG_NAME + " TEXT"
                    + ")";
            db.execSQL(CREATE_CHAT_TABLE);
        }
        if (!isTableExists(szTblInvitor, db)) {
            // Positions are 0 dbid, 1 GateHdrID, 2 InvitorIndex, 3 InvitorID, 4 to 7 name and
            // tokens, 8 SendRefID and 9 InvitorVerifyTime, which getGateList reads by index.
            String CREATE_INVITORTABLE = "CREATE TABLE " + szTblInvitor + "("
                    + KEY_DBID + " INTEGER PRIMARY KEY,"
                    + KEY_HDR_ID + " INTEGER,"+ KEY_INVITOR_INDEX + " INTEGER,"
                    + KEY_INVITOR_ID +" INTEGER," + KEY_INVITOR_NAME + " TEXT,"+ KEY_INVITOR_TN_FILE_TOKEN +" TEXT,"
                    + KEY_INVITOR_FS_FILE_TOKEN+" TEXT," +  KEY_INVITOR_CS_FILE_TOKEN+" TEXT,"
                    + KEY_SEND_REFID + " INTEGER,"+ KEY_INVITOR_VERIFY_TIME+" INTEGER"
                    + ")";
            db.execSQL(CREATE_INVITORTABLE);
        }
        if (!isTableExists(szTblImg, db)) {
            // Positions are 0 dbid, 1 ImgID, 2 GateHdrID, 3 ImgCheckType, 4 to 6 file tokens and 7
            // SendRefID. updateImg reads 1 to 3, and getGateList reads 0 to 6.
            String CREATE_IMG_TABLE = "CREATE TABLE " + szTblImg + "("
                    + KEY_DBID + " INTEGER PRIMARY KEY,"
                    + KEY_IMG_ID  + " INTEGER," + KEY_HDR_ID + " INTEGER,"
                    + KEY_IMG_CHECK_TYPE + " INTEGER,"
                    + KEY_TNFILE_TOKEN + " TEXT," + KEY_FSFILE_TOKEN + " TEXT,"
                    + KEY_CSFILE_TOKEN + " TEXT" + "," + KEY_SEND_REFID + " INTEGER"
                    + ")";
            db.execSQL(CREATE_IMG_TABLE);
        }
    }

    /**
     * Builds all four table sets, so one call prepares storage for every gate DB type.
     */
    public static void DoCreate(SQLiteDatabase db) {
        DoCreateGateList(db, TABLE_GATE_GUARD_LIST, TABLE_GATE_GUARD_IMG, TABLE_GATE_GUARD_INVITOR);
        DoCreateGateList(db, TABLE_GATE_VISITOR_LIST, TABLE_GATE_VISITOR_IMG, TABLE_GATE_VISITOR_INVITOR);
        DoCreateGateList(db, TABLE_GATE_INVITOR_LIST, TABLE_GATE_INVITOR_IMG, TABLE_GATE_INVITOR_INVITOR);
        DoCreateGateList(db, TABLE_GATE_TMP_LIST, TABLE_GATE_TMP_IMG, TABLE_GATE_TMP_INVITOR);
    }
    /**
     * Ignores both version numbers: every upgrade drops all gate tables and recreates them empty,
     * so stored gate records are lost and are then filled again only by later updates.
     */
    public static void DoUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        deleteDB(db);
        DoCreate(db);
    }
    /**
     * Returns the list table only; callers building queries for getGateList use it as the table
     * name.
     */
    public String getTableName(){
        return _szTblList;
    }
    /**
     * Removes every row queued under one send reference from all three tables of this type, so a
     * queued record's images and invitors go with it.
     */
    public void deleteSendQueue(long lSendRefID){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(_szTblList, KEY_SEND_REFID + " = ?", new String[] { String.valueOf(lSendRefID) });
        db.delete(_szTblImg, KEY_SEND_REFID + " = ?", new String[] { String.valueOf(lSendRefID) });
        db.delete(_szTblInvitor, KEY_SEND_REFID + " = ?", new String[] { String.valueOf(lSendRefID) });
        db.close();
    }
    /**
     * Empties the three tables of this type without dropping them; other types' tables are
     * untouched.
     */
    public void clrTableItem(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(_szTblList, null, null);
        db.delete(_szTblImg, null, null);
        db.delete(_szTblInvitor, null, null);
        db.close();
    }
    // Inserts a marker row (access type 25) for the organization, already finished and read now
    public void addStopPoint(long lOrgID)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_HDR_ID, 0);
        values.put(KEY_ORGID, lOrgID);
        values.put(KEY_ACCESS_TYPE, 25);
        values.put(KEY_CHECK_IN_GUARD_ID, 0);
        values.put(KEY_CHECK_OUT_GUARD_ID, 0);
        values.put(KEY_VISITOR_ID, 0);
        values.put(KEY_VISITOR_NAME, "");
        values.put(KEY_VISITOR_PHONE_NUMBER, "");
        values.put(KEY_VISITOR_REACH_TIME, 0);
        values.put(KEY_CHECK_IN_TYPE, 0);
        values.put(KEY_LOCAL_CHECK_IN_TIME, 0);
        values.put(KEY_SVR_CHECK_IN_TIME, 0);
        values.put(KEY_CHECK_OUT_TYPE, 0);
        values.put(KEY_LOCAL_CHECK_OUT_TIME, 0);
        values.put(KEY_SVR_CHECK_OUT_TIME, 0);
        // SendRefID 0 keeps this row out of getLastUnSendCheckInMember, which looks only at rows
        // whose SendRefID is not 0.
        values.put(KEY_SEND_REFID, 0);
        values.put(KEY_TITLE, "");
        values.put(KEY_CHECK_IN_MEMO, "");
        values.put(KEY_CHECK_VERIFY_MEMO, "");
        values.put(KEY_CHECK_OUT_MEMO, "");
        values.put(KEY_DELETE_TIME, 0);
        values.put(KEY_READ_TIME, System.currentTimeMillis());
        values.put(KEY_ROWVERSION, 0);
        values.put(KEY_CHECK_IN_LOC_X, 0);
        values.put(KEY_CHECK_IN_LOC_Y, 0);
        values.put(KEY_CHECK_OUT_LOC_X, 0);
        values.put(KEY_CHECK_OUT_LOC_Y, 0);

        values.put(KEY_SEND_JSON_DATA, "");
        values.put(KEY_SEND_JSON_IMG, "");
        values.put(KEY_VISITOR_TN_FILE_TOKEN, "");
        values.put(KEY_VISITOR_FS_FILE_TOKEN, "");
        values.put(KEY_VISITOR_CS_FILE_TOKEN, "");
        values.put(KEY_VISITOR_IC, "");
        values.put(KEY_VISITOR_IS_FINISH, 1);
        values.put(KEY_VISITOR_REF_NUM, "");
        values.put(KEY_ORG_NAME, "");
        db.insert(_szTblList, null, values);
        db.close();
    }
    /**
     * In-memory form of one list row; its fields follow the list table columns in order, plus the
     * attached image and invitor lists.
     */
    public static class GateItem{
        public long _dbid;
        public long _lOrgID;
        public long _lGateHdrID;
        public int _nAccessType;
        public long _lCheckInGuardID;
        public long _lCheckOutGuardID;
        public long _lVisitorID;
        public String _szVisitorName;
        public String _szVisitorPhoneNumber;
        public long _lVisitorReachTime;
        public int _nCodeInType;
        public long _lLocalCheckInTime;
        public long _lSvrCheckInTime;
        public int _nCodeOutType;
        public long _lLocalCheckOutTime;
        public long _lSvrCheckOutTime;
        public long _lSendRefID;
        public String _szTitle;
        public String _szCheckInMemo;
        public String _szCheckVerifyMemo;
        public String _szCheckOutMemo;
        public long _lDeleteTime;
        public long _lReadTime;
        public long _nRowVersion;
        public float _fCheckInLocX;
        public float _fCheckInLocY;
        public float _fCheckOutLocX;
        public float _fCheckOutLocY;

        public String _szJsonSendData;
        public String _szJsonSendImg;

        public String _szVisitorTNFileToken;
        public String _szVisitorFSFileToken;
        public String _szVisitorCSFileToken;
        public String _szVisitorIC;
        /**
         * True only when the stored IsFinish column is 1.
         */
        public boolean _isFinish;
        public String _szVisitorRefNum;
        public String _szOrgName;

        /**
         * Stays null when no image row matches, so readers must check before iterating.
         */
        public List<GateImg> _gateImgList;
        /**
         * Null unless at least one invitor row with a positive InvitorID exists for this header.
         */
        public List<GateInvitor> _listInvitor;

        /**
         * Shows the GateHdrID, so a list of items prints as header IDs.
         */
        @Override
        public String toString() {
            return Long.toString(_lGateHdrID);
        }
        public List<GateImg> gateImgList() {
            return _gateImgList;
        }
    }
    public static class GateInvitor{
        public long _lInvitorID;
        public String _szInvitorName;
        public String _szInvitorTNFileToken;
        public String _szInvitorFSFileToken;
        public String _szInvitorCSFileToken;
        public long _lInvitorVerifyTime;
    }
    /**
     * One image row; the three token fields hold the thumbnail, full-size and other file tokens
     * named by the columns.
     */
    public static class GateImg{
        public long _dbid;
        public long _imgid;
        /**
         * Filled from the GateHdrID column (index 2), so it holds the owning header's ID, and
         * toString prints it.
         */
        public long _dtlid;
        public int _nCheckType;
        public String _szTNFileToken;
        public String _szFSFileToken;
        public String _szCSFileToken;
        @Override
        public String toString() {
            return Long.toString(_dtlid);
        }
    }
    /**
     * Applies each object with no return value; only getJSONObject can throw here, ending the loop
     * at that element while earlier ones stay saved.
     */
    public void updateGate(JSONArray jsonAry) {
        try {
            for (int i = 0; i < jsonAry.length(); i++) {
                updateGate(jsonAry.getJSONObject(i), false);
            }
        } catch (JSONException e) {
            Log.e("------JSONException", e.toString());
        }
    }
    /**
     * Upserts one gate record from server JSON and, if bNeedRet is true, reads it back as a
     * GateItem. A row is matched by GateHdrID or by a nonzero SendRefID, so a record first queued
     * locally is replaced by its server version.
     */
    public GateItem updateGate(JSONObject jsonObj, boolean bNeedRet) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        long lGateHdrID = 0;
        long lRowVersion = 0;
        long lSendRefID = 0;
        boolean bAdd = false;
        try {
            lGateHdrID = jsonObj.getLong(JK.JK_GateHdrID);
            lRowVersion = jsonObj.getLong(JK.JK_RowVersion);
            lSendRefID = jsonObj.getLong(JK.JK_SendRefID);

            // A nonzero SendRefID also matches a locally queued row; the <>0 guard keeps server
            // rows, which all store 0, from matching each other when the JSON's SendRefID is 0.
            Cursor cursor = db.rawQuery("select count(*) from " + _szTblList + " where " + KEY_HDR_ID + "=" + lGateHdrID + " or (" + KEY_SEND_REFID + "=" + lSendRefID + " and " + KEY_SEND_REFID + "<>0)", null);
            cursor.moveToFirst();
            // Example: local row with SendRefID 7 and server JSON with GateHdrID 120 and SendRefID
            // 7 gives a count of 1, so the row is updated, not duplicated.
            bAdd = cursor.getInt(0) == 0 ? true : false;
            cursor.close();

            values.put(KEY_HDR_ID, lGateHdrID);
            values.put(KEY_ORGID, jsonObj.getLong(JK.JK_OrgID));
            values.put(KEY_ACCESS_TYPE, jsonObj.getInt(JK.JK_AccessType));
            values.put(KEY_CHECK_IN_GUARD_ID, jsonObj.getLong(JK.JK_CheckInGuardID));
            values.put(KEY_CHECK_OUT_GUARD_ID, jsonObj.getLong(JK.JK_CheckOutGuardID));
            values.put(KEY_VISITOR_ID, jsonObj.getLong(JK.JK_VisitorID));
            values.put(KEY_VISITOR_NAME, jsonObj.getString(JK.JK_VisitorName));
            values.put(KEY_VISITOR_PHONE_NUMBER, jsonObj.getString(JK.JK_VisitorPhoneNumber));
            values.put(KEY_VISITOR_REACH_TIME, jsonObj.getLong(JK.JK_VisitorReachTime));
            values.put(KEY_CHECK_IN_TYPE, jsonObj.getInt(JK.JK_CheckInType));
            values.put(KEY_LOCAL_CHECK_IN_TIME, jsonObj.getLong(JK.JK_LocalCheckInTime));
            values.put(KEY_SVR_CHECK_IN_TIME, jsonObj.getLong(JK.JK_SvrCheckInTime));
            values.put(KEY_CHECK_OUT_TYPE, jsonObj.getInt(JK.JK_CheckOutType));
            values.put(KEY_LOCAL_CHECK_OUT_TIME, jsonObj.getLong(JK.JK_LocalCheckOutTime));
            values.put(KEY_SVR_CHECK_OUT_TIME, jsonObj.getLong(JK.JK_SvrCheckOutTime));
            // Stored as 0 even for a matched queued row, so after this update the row no longer
            // counts as unsent and later queued-row lookups skip it.
            values.put(KEY_SEND_REFID, 0);
            values.put(KEY_TITLE, jsonObj.getString(JK.JK_Title));
            values.put(KEY_CHECK_IN_MEMO, jsonObj.getString(JK.JK_CheckInMemo));
            values.put(KEY_CHECK_VERIFY_MEMO, jsonObj.getString(JK.JK_CheckVerifyMemo));
            values.put(KEY_CHECK_OUT_MEMO, jsonObj.getString(JK.JK_CheckOutMemo));
            values.put(KEY_DELETE_TIME, jsonObj.getLong(JK.JK_DeleteTime));
            // Server rows are stored as unread, unlike addStopPoint, which stamps the current
            // time.
            values.put(KEY_READ_TIME, 0);
            values.put(KEY_ROWVERSION, lRowVersion);
            values.put(KEY_CHECK_IN_LOC_X, jsonObj.getDouble(JK.JK_CheckInLocX));
            values.put(KEY_CHECK_IN_LOC_Y, jsonObj.getDouble(JK.JK_CheckInLocY));
            values.put(KEY_CHECK_OUT_LOC_X, jsonObj.getDouble(JK.JK_CheckOutLocX));
            values.put(KEY_CHECK_OUT_LOC_Y, jsonObj.getDouble(JK.JK_CheckOutLocY));
            values.put(KEY_SEND_JSON_DATA, "");//default
            values.put(KEY_SEND_JSON_IMG, "");//default
            values.put(KEY_VISITOR_TN_FILE_TOKEN, jsonObj.getString(JK.JK_VisitorTNFileToken));
            values.put(KEY_VISITOR_FS_FILE_TOKEN, jsonObj.getString(JK.JK_VisitorFSFileToken));
            values.put(KEY_VISITOR_CS_FILE_TOKEN, jsonObj.getString(JK.JK_VisitorCSFileToken));
            values.put(KEY_VISITOR_IC, jsonObj.getString(JK.JK_VisitorIC));
            // The JSON boolean is stored as 1 or 0, the form isUserFinish and getGateList expect.
            values.put(KEY_VISITOR_IS_FINISH, jsonObj.getBoolean(JK.JK_IsFinish)?1:0);
            values.put(KEY_VISITOR_REF_NUM, jsonObj.getString(JK.JK_VisitorRefNum));
            values.put(KEY_ORG_NAME, jsonObj.getString(JK.JK_Name));
        } catch (JSONException e) {
            Log.e("------JSONException", e.toString());
        }
        // On a JSONException the values stay partly filled, and the insert or update below still
        // runs with what was read.
        if (bAdd) {
            db.insert(_szTblList, null, values);
        }else{
            // The RowVersion condition skips the write when the stored version already equals the
            // incoming one. Example: a stored row with RowVersion 5 and incoming RowVersion 5 is
            // left as it is, while 6 overwrites it.
            db.update(_szTblList, values, "(" + KEY_HDR_ID + " = ? OR (" + KEY_SEND_REFID + " = ? AND " + KEY_SEND_REFID + " <> 0)) and " + KEY_ROWVERSION + " <> ? ", new String[]{String.valueOf(lGateHdrID), String.valueOf(lSendRefID), String.valueOf(lRowVersion)});
        }
        db.close();
        // Reads the row back by header ID after the database is closed; get(0) needs that row to
        // exist, or it throws.
        if (bNeedRet)
            return  getGateList("SELECT  * FROM " + _szTblList + " WHERE " + KEY_HDR_ID + "=" + lGateHdrID + "; ").get(0);
        else
            return null;
    }
    /**
     * Replaces the invitor rows of every header in the batch: all of a header's old rows are
     * deleted, then each JSON element is inserted as a new row.
     */
    public void updateInvitor(JSONArray jsonAryInvitor) {
        // With no elements there is nothing to replace, so the database is not opened.
        if (jsonAryInvitor.length() == 0){
            return;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        List<Long> listGateHdrID = new ArrayList<>();
        long lGateHdrID;
        StringBuilder szID = new StringBuilder();
        try {
            // Builds a comma list of the batch's header IDs for the IN clause. Example: elements
            // for headers 120 and 121 give "120,121".
            for (int i = 0; i < jsonAryInvitor.length(); i++) {
                lGateHdrID = jsonAryInvitor.getJSONObject(i).getLong(JK.JK_GateHdrID);
                if (!listGateHdrID.contains(lGateHdrID)){
                    if (i != 0)
                        szID.append(",");
                    szID.append(String.valueOf(lGateHdrID));
                }
            }
            // The list holds only numeric IDs, so it is placed in the clause directly
            db.delete(_szTblInvitor, KEY_HDR_ID + " IN( " + szID.toString() + " )", null);
            for (int i = 0; i < jsonAryInvitor.length(); i++) {
                lGateHdrID = jsonAryInvitor.getJSONObject(i).getLong(JK.JK_GateHdrID);
                values.clear();
                values.put(KEY_HDR_ID, lGateHdrID);
                values.put(KEY_SEND_REFID, 0);
                // The index is stored so getGateList can return invitors in this order.
                values.put(KEY_INVITOR_INDEX, jsonAryInvitor.getJSONObject(i).getInt(JK.JK_Index));
                values.put(KEY_INVITOR_ID, jsonAryInvitor.getJSONObject(i).getLong(JK.JK_InvitorID));
                values.put(KEY_INVITOR_NAME, jsonAryInvitor.getJSONObject(i).getString(JK.JK_InvitorName));
                values.put(KEY_INVITOR_TN_FILE_TOKEN, jsonAryInvitor.getJSONObject(i).getString(JK.JK_InvitorTNFileToken));
                values.put(KEY_INVITOR_FS_FILE_TOKEN, jsonAryInvitor.getJSONObject(i).getString(JK.JK_InvitorFSFileToken));
                values.put(KEY_INVITOR_CS_FILE_TOKEN, jsonAryInvitor.getJSONObject(i).getString(JK.JK_InvitorCSFileToken));
                values.put(KEY_INVITOR_VERIFY_TIME, jsonAryInvitor.getJSONObject(i).getLong(JK.JK_InvitorVerifyTime));
                db.insert(_szTblInvitor, null, values);
            }
        } catch (JSONException e) {
            Log.e("------JSONException", e.toString());
        }
        db.close();
    }
    /**
     * Adds image rows from server JSON, skipping those already stored for the same header, index
     * and check type; stored images are never updated or deleted here.
     */
    public void updateImg(JSONArray jsonAryImg) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        int i,j;
        boolean bFound;
        try {
            List<Integer> list = new ArrayList<>();
            List<Integer> lstCheckType = new ArrayList<>();
            List<Long> lstHdrID = new ArrayList<>();
            StringBuilder strBuilder = new StringBuilder();
            // An empty array leaves the tables untouched.
            if (jsonAryImg.length() > 0){
                for(i=0;i<jsonAryImg.length();i++){
                    long lGateHdrID = jsonAryImg.getJSONObject(i).getLong(JK.JK_GateHdrID);
                    if (strBuilder.length() > 0){
                        strBuilder.append(",");
                    }
                    strBuilder.append(lGateHdrID);
                }
                // Loads every stored image for the incoming headers once, so the duplicate check
                // below runs in memory rather than with a query per element.
                String selectQuery = "SELECT * FROM " + _szTblImg + " WHERE " + KEY_HDR_ID + " IN (" + strBuilder.toString() + "); ";
                Cursor cursorImg = db.rawQuery(selectQuery, null);
                if (cursorImg.moveToFirst()) {
                    do {
                        // Index 1 is ImgID, index 2 is GateHdrID and index 3 is ImgCheckType, in the
                        // column order set in DoCreateGateList.
                        list.add(cursorImg.getInt(1));
                        lstHdrID.add(cursorImg.getLong(2));
                        lstCheckType.add(cursorImg.getInt(3));
                    } while (cursorImg.moveToNext());
                }
                cursorImg.close();
                // Insert only images whose header, index and check type are not stored yet
                for (i = 0; i < jsonAryImg.length(); i++) {
                    bFound = false;
                    for (j = 0; j < list.size(); j++) {
                        // The match is on header, image index and type.
                        if (lstHdrID.get(j) == jsonAryImg.getJSONObject(i).getLong(JK.JK_GateHdrID) && list.get(j) == jsonAryImg.getJSONObject(i).getLong(JK.JK_Index)&&lstCheckType.get(j)==jsonAryImg.getJSONObject(i).getLong(JK.JK_Type)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound) {
                        long lGateHdrID = jsonAryImg.getJSONObject(i).getLong(JK.JK_GateHdrID);
                        values.clear();
                        values.put(KEY_HDR_ID, lGateHdrID);
                        values.put(KEY_SEND_REFID, 0);
                        // The JSON index becomes ImgID, the column getGateList sorts images by.
                        values.put(KEY_IMG_ID, jsonAryImg.getJSONObject(i).getLong(JK.JK_Index));
                        values.put(KEY_IMG_CHECK_TYPE, jsonAryImg.getJSONObject(i).getInt(JK.JK_Type));
                        values.put(KEY_TNFILE_TOKEN, jsonAryImg.getJSONObject(i).getString(JK.JK_TNFileToken));
                        values.put(KEY_FSFILE_TOKEN, jsonAryImg.getJSONObject(i).getString(JK.JK_FSFileToken));
                        values.put(KEY_CSFILE_TOKEN, jsonAryImg.getJSONObject(i).getString(JK.JK_CSFileToken));
                        db.insert(_szTblImg, null, values);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("------JSONException", e.toString());
        }
        db.close();
    }
    /**
     * Returns the highest RowVersion in this type's list table, or 0 when nothing is stored.
     */
    public Long getMaxRowVersion() {
        Long lMaxRowVersion = 0L;
        SQLiteDatabase db = this.getReadableDatabase();
        // MAX always yields one row, so the count check passes even for an empty table, and the
        // value then comes from a NULL column.
        Cursor cursor = db.rawQuery("SELECT  Max(" + KEY_ROWVERSION + ") FROM " + _szTblList + " ", null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            lMaxRowVersion = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return lMaxRowVersion;
    }
    /**
     * Takes the newest queued member check-in (AccessType 1, nonzero SendRefID) for an
     * organization and member, returns its send data and image JSON in that order, and removes
     * that record. An empty list means none was queued.
     */
    public List<String> getLastUnSendCheckInMember(long lOrgID, long lMemberID) {
        List<String> listRet = new ArrayList<>();
        long lSendRefID = 0L;
        // Rows are ordered by local check-in time, since queued rows have no server time yet.
        String selectQuery = "select SendRefId," + KEY_SEND_JSON_DATA + "," + KEY_SEND_JSON_IMG + " FROM " + _szTblList + " WHERE  "+ KEY_ORGID + "=" + lOrgID + "  AND  "+ KEY_VISITOR_ID + "=" + lMemberID + " AND " + KEY_ACCESS_TYPE + "=1 AND SendRefId!=0 ORDER BY "+ KEY_LOCAL_CHECK_IN_TIME + " DESC limit 1;";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            lSendRefID =cursor.getLong(0);
            listRet.add(cursor.getString(1));
            listRet.add(cursor.getString(2));
        }
        cursor.close();
        // Only the list and image rows under that send reference are deleted here; deleteSendQueue
        // also clears the invitor table.
        if (listRet.size()>0){
            db.delete(_szTblList, KEY_SEND_REFID + " = ? ", new String[]{String.valueOf(lSendRefID)});
            db.delete(_szTblImg, KEY_SEND_REFID + " = ? ", new String[]{String.valueOf(lSendRefID)});
        }
        db.close();
        return listRet;
    }
    /**
     * Returns the GateHdrID of the newest synced member check-in (SendRefID 0) for the
     * organization and member, ordered by server check-in time, or 0 when there is none.
     */
    public Long getLastCheckInMember(long lOrgID, long lMemberID) {
        long lGateHdrID = 0L;
        String selectQuery = "select "+KEY_HDR_ID+" FROM " + _szTblList + " WHERE " + KEY_ORGID + "=" + lOrgID + "  AND  "+ KEY_VISITOR_ID + "=" + lMemberID + " AND "+  KEY_ACCESS_TYPE  + "=1 AND SendRefId=0 ORDER BY "+KEY_SVR_CHECK_IN_TIME+" DESC limit 1;";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
            lGateHdrID = cursor.getLong(0);
        cursor.close();
        db.close();
        return lGateHdrID;
    }
    /**
     * True when the user has no unfinished row in the organization; a user with no rows at all
     * also counts as finished, since the count is then 0.
     */
    public boolean isUserFinish(long lOrgID, long lUser) {
        boolean bFinish = false;
        String selectQuery = "select count(*) FROM " + _szTblList + " WHERE " + KEY_ORGID + "=" + lOrgID + "  AND "+ KEY_VISITOR_ID + "=" + lUser + " AND " + KEY_VISITOR_IS_FINISH + "=0;";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            bFinish = cursor.getInt(0)==0;
        }
        cursor.close();
        db.close();
        return bFinish;
    }
    /**
     * Expects the header to exist: with no matching row, get(0) on the empty list throws.
     */
    public GateItem getGateByGateID(long lGateHdrID) {
        String selectQuery = "select * FROM " + _szTblList + " WHERE " + KEY_HDR_ID + "=" + lGateHdrID + ";";
        return getGateList(selectQuery).get(0);
    }
    /**
     * Runs any query and returns column 0 of its first row as an int, or 0 when the query returns
     * no rows.
     */
    public int getQueryInt(String selectQuery) {
        int nRet = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            nRet = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return nRet;
    }
    /**
     * Same as getQueryInt but reads the first column as a long.
     */
    public long getQueryLong(String selectQuery) {
        long lRet = 0L;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            lRet = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return lRet;
    }
    /**
     * Appends to the caller's list the nonzero visitor and invitor IDs that have no TblUser row,
     * adding each ID once even if it was already in the list.
     */
    public void getNewUserID(List<Long> userIdList) {
        // The LEFT JOIN leaves TblUser.UserID null for IDs with no user row, which is what column
        // 1 is tested for.
        String selectQuery = "select DISTINCT " + _szTblList + "." + KEY_VISITOR_ID + ",TblUser.UserID from " + _szTblList + " LEFT JOIN TblUser ON " + _szTblList + "." + KEY_VISITOR_ID + "=TblUser.UserID WHERE " + _szTblList + "." + KEY_VISITOR_ID + " != 0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // contains also checks IDs the caller passed in, so a prefilled list gains no
                // duplicates.
                if (cursor.isNull(1) && !userIdList.contains(cursor.getLong(0))) {
                    userIdList.add(cursor.getLong(0));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Repeats the same check for invitor IDs on the same open database before closing it.
        selectQuery = "select DISTINCT " + _szTblInvitor + "." + KEY_INVITOR_ID + ",TblUser.UserID from " + _szTblInvitor + " LEFT JOIN TblUser ON " + _szTblInvitor + "." + KEY_INVITOR_ID + "=TblUser.UserID WHERE " + _szTblInvitor + "." + KEY_INVITOR_ID + " != 0";
        cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                if (cursor.isNull(1) && !userIdList.contains(cursor.getLong(0))) {
                    userIdList.add(cursor.getLong(0));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }
    /**
     * Runs the caller's query against the list table and builds one GateItem per row. The query
     * must return list table columns in table order, as SELECT * does, because fields are read by
     * position. Each item then gets its invitors and images through two more queries per row.
     */
    public List<GateItem> getGateList(String selectQuery) {
        List<GateItem> gateList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // Kept separately because it keys the invitor and image queries below.
                long lGateHdrID = cursor.getLong(2);
                GateItem gateItem = new GateItem();
                gateItem._dbid = cursor.getLong(0);
                gateItem._lOrgID = cursor.getLong(1);
                gateItem._lGateHdrID = cursor.getLong(2);
                gateItem._nAccessType = cursor.getInt(3);
                gateItem._lCheckInGuardID = cursor.getLong(4);
                gateItem._lCheckOutGuardID = cursor.getLong(5);
                gateItem._lVisitorID = cursor.getLong(6);
                gateItem._szVisitorName = cursor.getString(7);
                gateItem._szVisitorPhoneNumber = cursor.getString(8);
                gateItem._lVisitorReachTime = cursor.getLong(9);
                gateItem._nCodeInType = cursor.getInt(10);
                gateItem._lLocalCheckInTime = cursor.getLong(11);
                gateItem._lSvrCheckInTime = cursor.getLong(12);
                gateItem._nCodeOutType = cursor.getInt(13);
                gateItem._lLocalCheckOutTime = cursor.getLong(14);
                gateItem._lSvrCheckOutTime = cursor.getLong(15);
                gateItem._lSendRefID = cursor.getLong(16);
                gateItem._szTitle = cursor.getString(17);
                gateItem._szCheckInMemo = cursor.getString(18);
                gateItem._szCheckVerifyMemo = cursor.getString(19);
                gateItem._szCheckOutMemo = cursor.getString(20);
                gateItem._lDeleteTime = cursor.getLong(21);
                gateItem._lReadTime = cursor.getLong(22);
                gateItem._nRowVersion = cursor.getLong(23);
                gateItem._fCheckInLocX = cursor.getFloat(24);
                gateItem._fCheckInLocY = cursor.getFloat(25);
                gateItem._fCheckOutLocX = cursor.getFloat(26);
                gateItem._fCheckOutLocY = cursor.getFloat(27);
                gateItem._szJsonSendData = cursor.getString(28);
                gateItem._szJsonSendImg = cursor.getString(29);
                gateItem._szVisitorTNFileToken = cursor.getString(30);
                gateItem._szVisitorFSFileToken = cursor.getString(31);
                gateItem._szVisitorCSFileToken = cursor.getString(32);
                gateItem._szVisitorIC = cursor.getString(33);
                // Any stored value other than 1, including 0, reads as not finished.
                gateItem._isFinish = cursor.getInt(34)==1;
                gateItem._szVisitorRefNum = cursor.getString(35);
                gateItem._szOrgName = cursor.getString(36);

                // Invitors come back in InvitorIndex order, as stored by updateInvitor.
                selectQuery = "SELECT * FROM " + _szTblInvitor + " WHERE " + KEY_HDR_ID + "=" + lGateHdrID + " ORDER BY " + KEY_INVITOR_INDEX;
                Cursor cursorInvitor = db.rawQuery(selectQuery, null);
                if (cursorInvitor.moveToFirst()) {
                    do {
                        GateInvitor gateInvitor = new GateInvitor();
                        // Rows with InvitorID 0 or less are read but not added, so a header with
                        // only such rows keeps a null invitor list.
                        if (cursorInvitor.getLong(3)>0) {
                            if (gateItem._listInvitor==null)
                                gateItem._listInvitor = new ArrayList<>();
                            gateInvitor._lInvitorID = cursorInvitor.getLong(3);
                            gateInvitor._szInvitorName = cursorInvitor.getString(4);
                            gateInvitor._szInvitorTNFileToken = cursorInvitor.getString(5);
                            gateInvitor._szInvitorFSFileToken = cursorInvitor.getString(6);
                            gateInvitor._szInvitorCSFileToken = cursorInvitor.getString(7);
                            // Index 8 is SendRefID, which GateInvitor does not keep, so the verify
                            // time is read from 9.
                            gateInvitor._lInvitorVerifyTime = cursorInvitor.getLong(9);
                            gateItem._listInvitor.add(gateInvitor);
                        }
                    } while (cursorInvitor.moveToNext());
                }
                cursorInvitor.close();
                // A queued item also picks up images stored under its send reference, which can
                // hold images still keyed by SendRefID rather than by a header ID.
                if (gateItem._lSendRefID > 0)
                    selectQuery = "SELECT * FROM " + _szTblImg + " WHERE " + KEY_HDR_ID + "=" + lGateHdrID + " OR " + KEY_SEND_REFID + "=" + gateItem._lSendRefID + " ORDER BY " + KEY_IMG_ID;
                else
                    selectQuery = "SELECT * FROM " + _szTblImg + " WHERE " + KEY_HDR_ID + "=" + lGateHdrID + " ORDER BY " + KEY_IMG_ID;
                Cursor cursorImg = db.rawQuery(selectQuery, null);
                if (cursorImg.moveToFirst()) {
                    List<GateImg> gateImgList = new ArrayList<>();
                    do {
                        GateImg gateImg = new GateImg();
                        gateImg._dbid = cursorImg.getLong(0);
                        gateImg._imgid = cursorImg.getLong(1);
                        gateImg._dtlid = cursorImg.getLong(2);
                        gateImg._nCheckType = cursorImg.getInt(3);
                        gateImg._szTNFileToken = cursorImg.getString(4);
                        gateImg._szFSFileToken = cursorImg.getString(5);
                        gateImg._szCSFileToken = cursorImg.getString(6);
                        gateImgList.add(gateImg);
                    } while (cursorImg.moveToNext());
                    // The list is set only when at least one image row exists, so otherwise
                    // _gateImgList stays null.
                    gateItem._gateImgList = gateImgList;
                }
                cursorImg.close();
                gateList.add(gateItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The database is closed only after all per-row cursors are closed, since the invitor and
        // image queries reuse it inside the loop.
        db.close();
        return gateList;
    }
}
