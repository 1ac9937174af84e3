/*
 * Keeps a local SQLite copy of invitations in one table, TblInvite, which holds both rows queued
 * for sending and rows copied from server JSON. addSendQueue writes a queued row with its outgoing
 * JSON and a reference ID, getUnsendJson hands out the oldest pending JSON, and addSendSuccess
 * replaces the queued row with the server's rows once the reply arrives. updateItem inserts or
 * updates by InvDtlID and leaves a row alone when its RowVersion is unchanged, while the two
 * max-row-version queries report the highest stored versions for live and deleted rows.
 * getInviteList turns a SELECT * result into InviteItem objects and joins in user and organisation
 * details, and the getNew... methods collect referenced IDs that the user and organisation tables
 * lack. Methods that open a handle through getReadableDatabase or getWritableDatabase close it
 * before they return.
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

public class InviteListDB extends MainDB {
	
	private static final String KEY_DBID = "dbid"; // id
	private static final String KEY_ORGID = "OrgID";
	private static final String KEY_GRPID = "GrpID";
	private static final String KEY_HDR_ID = "InvHdrID";
	private static final String KEY_DTL_ID = "InvDtlID";
	private static final String KEY_INVITOR_ID = "InvitorID";
	private static final String KEY_VISITOR_PHONE_NUM = "VisitorPhoneNum";
	private static final String KEY_VISITOR_FULL_PHONE_NUM = "VisitorFullPhoneNum";
	private static final String KEY_VISITOR_ID = "VisitorID";
	private static final String KEY_SEND_TIME = "SendTime";
	private static final String KEY_TITLE = "Title";
	private static final String KEY_MEMO = "Memo";
	private static final String KEY_RECV_TIME = "RecvTime";
	private static final String KEY_LOC_X = "locX";
	private static final String KEY_LOC_Y = "locY";
	private static final String KEY_DATETYPE = "DateType";
	private static final String KEY_TARGETSTART_TIME = "TargetStartTime";
	private static final String KEY_TARGETEND_TIME = "TargetEndTime";
	private static final String KEY_TARGET_TIME = "TargetTime";
	private static final String KEY_QRCODE1 = "QRCode1";
	private static final String KEY_QRCODE2 = "QRCode2";
	private static final String KEY_ROWVERSION = "RowVersion";
	private static final String KEY_SEND_JSON = "JsonSend";
	private static final String KEY_SEND_REFID = "SendRefID";
	private static final String KEY_DELETE_TIME = "DeleteTime";
	private static final String KEY_NUM_VISIT = "NumVisit";
	private static final String KEY_CHECK_IN_TIME = "CheckInTime";
	private static final String KEY_CHECK_OUT_TIME = "CheckOutTime";
	private static final String KEY_READED = "Readed";
    public static final int ITEM_DOWNLOAD_PER_PAGE=10;

	public static final String TABLE_INVITE = "TblInvite";
	/**
	 * Used for the current user's ID, for error logging, and to build the UserDB and OrgListDB
	 * helpers in getInviteList.
	 */
	public Context 	_context;

	public InviteListDB(Context context) {
		super(context);
		_context = context;
	}

	/**
	 * Drops the table and all its rows, so DoCreate has to run again before any other method can
	 * use the table.
	 */
	public static void deleteDB(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_INVITE);
	}

	/**
	 * Creates the table only when it is missing, so calling it on every open leaves existing rows
	 * alone. The column order here is the order getInviteList reads by index 0 to 27, so a new
	 * column must go at the end or those reads must shift with it. Readed, the last column, is
	 * never read back into an InviteItem.
	 */
	public static void DoCreate(SQLiteDatabase db) {
	    if(false==isTableExists(TABLE_INVITE, db)){
	        String CREATE_CHAT_TABLE = "CREATE TABLE " + TABLE_INVITE + "("
	                + KEY_DBID + " INTEGER PRIMARY KEY," 
					+ KEY_ORGID + " INTEGER," 
	                + KEY_GRPID + " INTEGER,"
	                + KEY_HDR_ID + " INTEGER,"
	                + KEY_DTL_ID + " INTEGER,"
					+ KEY_INVITOR_ID + " INTEGER,"
					+ KEY_VISITOR_PHONE_NUM + " TEXT,"
					+ KEY_VISITOR_FULL_PHONE_NUM + " TEXT,"
	    			+ KEY_VISITOR_ID + " INTEGER,"
					+ KEY_SEND_TIME + " INTEGER,"
					+ KEY_TITLE + " TEXT,"
					+ KEY_MEMO + " TEXT,"
					+ KEY_RECV_TIME + " INTEGER,"
					+ KEY_LOC_X + " REAL,"
					+ KEY_LOC_Y + " REAL,"
					+ KEY_DATETYPE + " INTEGER,"
					+ KEY_TARGETSTART_TIME + " INTEGER,"
					+ KEY_TARGETEND_TIME + " INTEGER,"
					+ KEY_TARGET_TIME + " INTEGER,"
					+ KEY_QRCODE1 + " TEXT,"
					+ KEY_QRCODE2 + " TEXT, "
					+ KEY_ROWVERSION + " INTEGER,"
					+ KEY_SEND_JSON + " TEXT,"
					+ KEY_SEND_REFID + " INTEGER,"
					+ KEY_DELETE_TIME + " INTEGER,"
					+ KEY_NUM_VISIT + " INTEGER,"
					+ KEY_CHECK_IN_TIME + " INTEGER,"
					+ KEY_CHECK_OUT_TIME + " INTEGER,"
					+ KEY_READED + " INTEGER"
	                + ")";
	        db.execSQL(CREATE_CHAT_TABLE);
	    }
	}

	public static void DoUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	
	/**
	 * One row of TblInvite as built by getInviteList, plus invitor, visitor and organisation names
	 * and file tokens looked up from other tables. Those looked-up strings are set to empty
	 * strings rather than left null when no match exists.
	 */
	public static class InviteItem {
		public long		_dbid;
		public long		_lOrgID;
		public long		_lGrpID;
		public long		_lHdrID;
		public long		_lDtlID;
		public long		_lVisitorID;
		public long		_lInvitorID;
		public long		_lSendTime;
		public long		_lTargetStartTime;
		public long		_lTargetEndTime;
		public long		_lTargetTime;
		public long		_lRowVersion;
		public long		_lDeleteTime;
		public long		_lSendRefID;
		public long		_lRecvTime;
		public String	_szMemo;
		public String	_szTitle;
		public String	_QRCode1;
		public String	_QRCode2;
		public String	_szInvitorName;
		public String	_szInvitorPhoneNum;
		public String	_szInvitorImgTNFileToken;
		public String	_szInvitorImgFSFileToken;
		public String	_szVisitorName;
		public String	_szVisitorPhoneNum;
		public String	_szVisitorFullPhoneNum;
		public String	_szVisitorImgTNFileToken;
		public String 	_szVisitorImgFSFileToken;
		public String	_szOrgName;
		public String	_szOrgImgTNFileToken;
		public String	_szOrgImgFSFileToken;
		public String	_szSendJson;
		public float	_locX;
		public float	_locY;
		public int		_nDateType;
		public int		_nNumVisit;
		public long 	_lCheckInTime;
		public long 	_lCheckOutTime;

		@Override
		public String toString() {
			// Renders as the InvDtlID alone, e.g. "42".
			return Long.toString(_lDtlID);
		}	    
	}

	/**
	 * Inserts a locally written invitation that is waiting to be sent. Header and detail IDs stay
	 * 0, the invitor is the current user, JsonSend holds the payload, and SendRefID ties the row
	 * to the server reply that addSendSuccess handles. Returns the row ID from
	 * SQLiteDatabase.insert, which is -1 if the insert failed.
	 */
	public Long addSendQueue(long orgid, long lMyGrpID,
			String szTitle, String szMemo, long lTargetStartTime,long lTargetEndTime, long lTargetTime,
			int nDateType, int nNumVisit,
			long lSendRefID, String szJson) {
		
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_ORGID, orgid);
        values.put(KEY_GRPID, lMyGrpID);
        values.put(KEY_HDR_ID, 0);
        values.put(KEY_DTL_ID, 0);
        values.put(KEY_INVITOR_ID, Comm.getMyID(_context));
        values.put(KEY_VISITOR_PHONE_NUM, "");
        values.put(KEY_VISITOR_FULL_PHONE_NUM, "");
        values.put(KEY_TITLE, szTitle);
        values.put(KEY_MEMO, szMemo);
        values.put(KEY_TARGETSTART_TIME, lTargetStartTime);
        values.put(KEY_TARGETEND_TIME, lTargetEndTime);
        values.put(KEY_TARGET_TIME, lTargetTime);
        values.put(KEY_DATETYPE, nDateType);
        // getUnsendJson orders by this local timestamp, so the earliest queued payload goes out
        // first.
        values.put(KEY_SEND_TIME, System.currentTimeMillis());
        values.put(KEY_RECV_TIME, 0L);
        values.put(KEY_QRCODE1, "");
        values.put(KEY_QRCODE2, "");
        values.put(KEY_ROWVERSION, 0L);
        values.put(KEY_LOC_X, 0);
        values.put(KEY_LOC_Y, 0);
        values.put(KEY_SEND_JSON, szJson);
        values.put(KEY_SEND_REFID, lSendRefID);
        values.put(KEY_VISITOR_ID, 0);
        values.put(KEY_DELETE_TIME, 0);
        values.put(KEY_NUM_VISIT, nNumVisit);
		values.put(KEY_CHECK_IN_TIME, 0);
		values.put(KEY_CHECK_OUT_TIME, 0);
		// Queued rows start as read, and getUnReadedRecvInfo also leaves them out because their
		// invitor is the current user.
		values.put(KEY_READED, 1);
 
        // Inserting Row
        long ldbid = db.insert(TABLE_INVITE, null, values);
        db.close(); // Closing database connection
 
        return ldbid;
	}


    /**
     * Handles the server's reply to a queued send. The first element supplies both the header ID
     * and the SendRefID of the queued row to delete, then each element is stored through
     * updateItem as read when new. With bNeedRet it returns every stored row sharing that header
     * ID; otherwise it returns null.
     */
    public List<InviteItem> addSendSuccess(Context context, JSONArray jsonAry, boolean bNeedRet) {
		long lInvHdrID=0;
		try {
			lInvHdrID = jsonAry.getJSONObject(0).getLong(JK.JK_InvHdrID);
	    	// deleteSendQueue removes every row with this SendRefID. Rows written by updateItem
	    	// store 0 there, so a reply carrying SendRefID 0 would remove them as well.
	    	deleteSendQueue(jsonAry.getJSONObject(0).getLong(JK.JK_SendRefID));
			for (int i = 0; i < jsonAry.length(); i++) {				
				updateItem(jsonAry.getJSONObject(i),false, true);
			}
		} catch (JSONException e) {
			Log.e("------JSONException", e.toString());
		}

		if( bNeedRet ) {
			// A header ID of 0 selects the queued rows and the rows from addStopPoint, because
			// both store InvHdrID 0.
			return getInviteList("SELECT  * FROM TblInvite WHERE InvHdrID=" + lInvHdrID + " ; ");
		}
		return null;
	}

	/**
	 * Deletes every matching row, not just one. Rows from updateItem, DeleteMarkItem and
	 * addStopPoint all hold SendRefID 0, so an argument of 0 deletes them too.
	 */
	public void deleteSendQueue(long lSendRefID) {
		SQLiteDatabase db = this.getWritableDatabase();
		 
        // It's a good practice to use parameter ?, instead of concatenate string
        db.delete(TABLE_INVITE, KEY_SEND_REFID + " = ?",new String[] { String.valueOf(lSendRefID) });
        db.close(); // Closing database connection		
	}
	
	/**
	 * Returns the first column of the first row as an int, or 0 when the query returns no rows;
	 * for a count(*) query this is the count.
	 */
	public int getQueryInt(String selectQuery) {
		int nRet=0;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
 
        if (cursor.moveToFirst()) {
            nRet = cursor.getInt(0);
        }

        cursor.close();
        // Closing connection
        db.close();		
		return nRet;
	}
	
	/**
	 * Upserts one server invitation keyed by InvDtlID, and a count query decides between insert
	 * and update. The update matches only when the stored RowVersion differs from the incoming
	 * one: with 7 stored, an incoming 7 changes nothing and an incoming 8 rewrites every column. A
	 * missing or mistyped JSON field returns null and writes nothing. With bNeedRet the row is
	 * read back through getInviteList after this handle has been closed.
	 */
	public InviteItem updateItem(JSONObject jsonObj,boolean bNeedRet, boolean bReaded) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		boolean bAdd;
		long lInvDtlID;
		long lRowVersion;

		try {
			lInvDtlID = jsonObj.getLong(JK.JK_InvDtlID);
			lRowVersion = jsonObj.getLong(JK.JK_RowVersion);

	        // Any count above zero selects the update, and the update then touches every row with
	        // this InvDtlID.
	        Cursor cursor = db.rawQuery("select count(*) from " + TABLE_INVITE + " where " + KEY_DTL_ID + "=" + lInvDtlID, null );
			cursor.moveToFirst();
			if( cursor.getInt(0) == 0)
				bAdd = true;
			else
				bAdd = false;
			cursor.close();
			
			values.put(KEY_DTL_ID, lInvDtlID);
			values.put(KEY_HDR_ID, jsonObj.getLong(JK.JK_InvHdrID));
			values.put(KEY_ORGID, jsonObj.getLong(JK.JK_OrgID));
			values.put(KEY_GRPID, jsonObj.getLong(JK.JK_GrpID));
			values.put(KEY_INVITOR_ID, jsonObj.getLong(JK.JK_InvitorID));
	        values.put(KEY_TITLE, jsonObj.getString(JK.JK_Title));
	        values.put(KEY_MEMO, jsonObj.getString(JK.JK_Memo));
	        // DateType is read as a string but stored in an INTEGER column, where SQLite's type
	        // affinity keeps numeric text as an integer.
	        values.put(KEY_DATETYPE, jsonObj.getString(JK.JK_DateType));
	        values.put(KEY_QRCODE1, jsonObj.getString(JK.JK_QRCode1));
	        values.put(KEY_QRCODE2, jsonObj.getString(JK.JK_QRCode2));
			values.put(KEY_VISITOR_PHONE_NUM,jsonObj.getString(JK.JK_VisitorPhoneNum));
			values.put(KEY_VISITOR_FULL_PHONE_NUM,jsonObj.getString(JK.JK_VisitorFullPhoneNum));
			values.put(KEY_SEND_TIME, jsonObj.getLong(JK.JK_SendTime));
			values.put(KEY_TARGETSTART_TIME, jsonObj.getLong(JK.JK_TargetStartTime));
			values.put(KEY_TARGETEND_TIME, jsonObj.getLong(JK.JK_TargetEndTime));
			values.put(KEY_TARGET_TIME, jsonObj.getLong(JK.JK_TargetTime));
	        values.put(KEY_LOC_X, jsonObj.getDouble(JK.JK_TargetLocX));
	        values.put(KEY_LOC_Y, jsonObj.getDouble(JK.JK_TargetLocY));
	        values.put(KEY_ROWVERSION, lRowVersion);
	        // Clearing JsonSend and SendRefID takes the row out of getUnsendJson's queue, and a
	        // deleteSendQueue call with a nonzero reference no longer matches it.
	        values.put(KEY_SEND_JSON, "");
	        values.put(KEY_SEND_REFID, 0L);
	        values.put(KEY_NUM_VISIT, jsonObj.getInt(JK.JK_NumVisit));
			values.put(KEY_VISITOR_ID, jsonObj.getLong(JK.JK_VisitorID));
			values.put(KEY_DELETE_TIME, jsonObj.getLong(JK.JK_DeleteTime));
			values.put(KEY_CHECK_IN_TIME, jsonObj.getLong(JK.JK_CheckInTime));
			values.put(KEY_CHECK_OUT_TIME, jsonObj.getLong(JK.JK_CheckOutTime));
			values.put(KEY_RECV_TIME, jsonObj.getLong(JK.JK_RecvTime));
			// Readed is written only for new rows, so an update keeps the read flag the row
			// already had, including one set by setReaded.
			if( bAdd )
				values.put(KEY_READED, bReaded);
			
		} catch (JSONException e) {
			Comm.AppendLog(_context,"xxx",e);
			db.close(); // Closing database connection
			Log.e("------JSONException", e.toString());
			return null;
		}
 
        if( bAdd ){
	        // Inserting Row
	        db.insert(TABLE_INVITE, null, values);
        }
        else
        {
	        // Updating Row
	        db.update(TABLE_INVITE, values, KEY_DTL_ID + " = ? and " + KEY_ROWVERSION + " <> ? " ,
	                new String[] { String.valueOf(lInvDtlID), String.valueOf(lRowVersion) });
        }
        db.close(); // Closing database connection
        
        if( bNeedRet ) {
			// After a successful insert or an existing match the list is not empty; if the insert
			// failed, the list is empty and get(0) throws IndexOutOfBoundsException.
			return  getInviteList("SELECT  * FROM TblInvite WHERE InvDtlID=" + lInvDtlID + "; ").get(0);
        }
        return null;

	}

	/**
	 * Stores each element of a downloaded list, unread when new. A non-object element ends the
	 * loop and leaves the earlier elements stored; a bad field inside one object skips only that
	 * object, because the single-object overload catches it.
	 */
	public void updateItem(JSONArray jsonAry) {
		try {
			for (int i = 0; i < jsonAry.length(); i++) {				
				updateItem(jsonAry.getJSONObject(i),false,false);
			}
		} catch (JSONException e) {
			Comm.AppendLog(_context,"xxx",e);
			Log.e("------JSONException", e.toString());
		}		
	}
	
	/**
	 * Soft-deletes every row of a group by stamping DeleteTime and the new RowVersion, so
	 * getMaxDeleteRowVersion then counts these rows and getMaxRowVersion stops counting them. A
	 * DeleteTime of 0 leaves them counted as live.
	 */
	public void DeleteMarkItem(long lGrpID, long lRowVersion, long lDeleteTime) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(KEY_ROWVERSION, lRowVersion);
        values.put(KEY_DELETE_TIME, lDeleteTime);
        values.put(KEY_SEND_JSON, "");
        values.put(KEY_SEND_REFID, 0L);
	        
	    // Updating Row
	    db.update(TABLE_INVITE, values, KEY_GRPID + " = ? " ,
	              new String[] { String.valueOf(lGrpID) });
	    db.close(); // Closing database connection		
	}
	
	/**
	 * Result of getUnReadedRecvInfo. Every field stays 0 when no row has an invitor other than the
	 * current user, and the fields are package-private.
	 */
	public class UnReadedInfo {
		int nTotalCount;
		int nUnReadCount;
		long lLastRowTime;
		long lNextTime;
	}
	
	/**
	 * Counts rows whose invitor is not the current user. Only when at least one exists does it
	 * also fetch the unread count, the SendTime of the row with the highest InvDtlID, and the
	 * smallest TargetStartTime earlier than now. Example: start times 100, 300 and 900 at time 500
	 * give lNextTime 100. Rows that addStopPoint writes for OrgID 0 have invitor 0 and Readed 0,
	 * so they count here as unread while the current user's ID is nonzero.
	 */
	public UnReadedInfo getUnReadedRecvInfo() {
		UnReadedInfo ui=new UnReadedInfo();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		String selectQuery;
		long lMyID=Comm.getMyID(_context);
		
		// check total count
		selectQuery = "SELECT  count(*) FROM " + TABLE_INVITE + " WHERE " + KEY_INVITOR_ID + "<>" + lMyID + "; ";
		cursor = db.rawQuery(selectQuery, null);
		
		cursor.moveToFirst();	
		ui.nTotalCount = cursor.getInt(0);
		
		// The first cursor is closed here only in this branch; when the total is 0 it stays open
		// until the close at the end, so each cursor is closed exactly once.
		if( ui.nTotalCount > 0 ) {
			
			cursor.close();
						
			selectQuery = "SELECT  count(*) FROM " + TABLE_INVITE + " WHERE " + KEY_INVITOR_ID + "<>" + lMyID + " and " + KEY_READED + "=0; ";
			cursor = db.rawQuery(selectQuery, null);
				
			cursor.moveToFirst();
			ui.nUnReadCount = cursor.getInt(0);
			
			cursor.close();
			
			selectQuery = "SELECT  " + KEY_SEND_TIME + " FROM " + TABLE_INVITE + " WHERE " + KEY_INVITOR_ID + "<>" + lMyID + " order by " + KEY_DTL_ID + " desc LIMIT 1; ";
			cursor = db.rawQuery(selectQuery, null);
			
			cursor.moveToFirst();
			ui.lLastRowTime = cursor.getLong(0);
			
			cursor.close();

			selectQuery = "SELECT  " + KEY_TARGETSTART_TIME + " FROM " + TABLE_INVITE + " WHERE " + KEY_INVITOR_ID + "<>" + lMyID + " and " + KEY_TARGETSTART_TIME + "<" + System.currentTimeMillis() + " order by " + KEY_TARGETSTART_TIME + " LIMIT 1; ";
			cursor = db.rawQuery(selectQuery, null);
			
			// With no earlier start time the query returns no row, so this check avoids reading an
			// empty cursor and leaves lNextTime at 0.
			if (cursor.getCount() == 0) {
				ui.lNextTime=0;
			}
			else {
				cursor.moveToFirst();
				ui.lNextTime = cursor.getLong(0);
			}

		}
		
		cursor.close();
        // Closing connection
        db.close();
		return ui;
	}

	/**
	 * Unlike getInviteFromDtlID, a SendRefID with no match makes get(0) throw
	 * IndexOutOfBoundsException instead of returning null; with several matches the first in query
	 * order is returned.
	 */
	public InviteItem getInviteFromSendRefID(long lSendRefID){
		String selectQuery = "SELECT * FROM  " + TABLE_INVITE + " WHERE " + KEY_SEND_REFID + "=" + lSendRefID;
        List<InviteItem> retList=getInviteList(selectQuery);
		return retList.get(0);
	}

	/**
	 * Returns the first row with that detail ID, or null when none matches. Queued rows and rows
	 * from addStopPoint share detail ID 0.
	 */
	public InviteItem getInviteFromDtlID(long lDtlID){
		String selectQuery = "SELECT * FROM  " + TABLE_INVITE + " WHERE " + KEY_DTL_ID + "=" + lDtlID;
        List<InviteItem> invList=getInviteList(selectQuery);
		if( invList.size() == 0 )
			return null;
		else
			return invList.get(0);
	}

	/**
	 * Highest RowVersion among rows with DeleteTime 0. A MAX query without GROUP BY always yields
	 * one row, so the count check always passes, and on an empty set that row holds SQL NULL.
	 * Queued rows and rows from addStopPoint hold version 0, so they never raise the result.
	 */
	public Long getMaxRowVersion() {
		Long lMaxRowVersion=0L;
		SQLiteDatabase db = this.getReadableDatabase();
 
        String selectQuery = "SELECT  Max(" + KEY_ROWVERSION + ") FROM " + TABLE_INVITE + " WHERE " + KEY_DELETE_TIME+"=0";
        Cursor cursor = db.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        if( cursor.getCount() > 0 )
        	lMaxRowVersion = cursor.getLong(0);
 
        cursor.close();
        // closing connection
        db.close();		
		return lMaxRowVersion;
	}
	
	/**
	 * Same query over rows whose DeleteTime is nonzero, as set by DeleteMarkItem or by a server
	 * row that carries a delete time.
	 */
	public Long getMaxDeleteRowVersion() {
		Long lMaxRowVersion=0L;
		SQLiteDatabase db = this.getReadableDatabase();
 
        String selectQuery = "SELECT  Max(" + KEY_ROWVERSION + ") FROM " + TABLE_INVITE + " WHERE " + KEY_DELETE_TIME+"<>0 ";
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        cursor.moveToFirst();
        if( cursor.getCount() > 0 )
        	lMaxRowVersion = cursor.getLong(0);
        
        cursor.close();
        // closing connection
        db.close();		
		return lMaxRowVersion;
	}


	/**
	 * Sets QRCode2 on every row with that detail ID and leaves RowVersion as it is, so a later
	 * updateItem with a newer version replaces this value with the server's.
	 */
	public void setInviteQRCode2(long lDtlID, String szQRCode2) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_QRCODE2, szQRCode2);
	        
	        // Updating Row
	    db.update(TABLE_INVITE, values, KEY_DTL_ID + " = ? " ,
	              new String[] { String.valueOf(lDtlID) });
	    db.close(); // Closing database connection
	}
	
	/**
	 * Stores the server receive time together with the server's RowVersion, so a later updateItem
	 * carrying that same version makes no change.
	 */
	public void updateRecvTime(long lInvDtlID, long lSvrTime, long lRowVersion) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(KEY_RECV_TIME, lSvrTime);
		values.put(KEY_ROWVERSION, lRowVersion);
	    db.update(TABLE_INVITE, values, KEY_DTL_ID + " = ? " ,
		              new String[] { String.valueOf(lInvDtlID) });
	    db.close(); // Closing database connection
	}

	/**
	 * Maps each row by column position, so the query must be SELECT * on TblInvite or return the
	 * same first 28 columns in the same order. Each row triggers up to two user lookups and one
	 * organisation query, all on this open handle, and the handle is closed before the list
	 * returns. An empty result gives an empty list, not null.
	 */
	public List<InviteItem> getInviteList(String selectQuery) {
		List<InviteItem> invList=new ArrayList<InviteItem>();
		UserDB userDB=new UserDB(_context);
		OrgListDB orgDB=new OrgListDB(_context);
		SQLiteDatabase db = this.getReadableDatabase();
	 
	    Cursor cursor = db.rawQuery(selectQuery, null);
	 
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	        	InviteItem invItem=new InviteItem();
	        	UserDB.UserItem ui;

				invItem._dbid = cursor.getLong(0);
				invItem._lOrgID = cursor.getLong(1);
				invItem._lGrpID = cursor.getLong(2);
				invItem._lHdrID = cursor.getLong(3);
				invItem._lDtlID = cursor.getLong(4);
				invItem._lInvitorID = cursor.getLong(5);
				invItem._szVisitorPhoneNum = cursor.getString(6);
				invItem._szVisitorFullPhoneNum = cursor.getString(7);
				invItem._lVisitorID = cursor.getLong(8);
				invItem._lSendTime = cursor.getLong(9);
				invItem._szTitle = cursor.getString(10);
				invItem._szMemo = cursor.getString(11);
				invItem._lRecvTime = cursor.getLong(12);
				invItem._locX = cursor.getFloat(13);
				invItem._locY = cursor.getFloat(14);
				invItem._nDateType = cursor.getInt(15);
				invItem._lTargetStartTime = cursor.getLong(16);
				invItem._lTargetEndTime = cursor.getLong(17);
				invItem._lTargetTime = cursor.getLong(18);
				invItem._QRCode1 = cursor.getString(19);
				invItem._QRCode2 = cursor.getString(20);
				invItem._lRowVersion = cursor.getLong(21);
				invItem._szSendJson = cursor.getString(22);
				invItem._lSendRefID = cursor.getLong(23);
				invItem._lDeleteTime = cursor.getLong(24);
				invItem._nNumVisit = cursor.getInt(25);
				invItem._lCheckInTime = cursor.getLong(26);
				invItem._lCheckOutTime = cursor.getLong(27);
				
				ui = null;
				// An invitor ID of 0, as on rows addStopPoint writes for OrgID 0, skips the
				// lookup; both that case and an unknown user leave all four invitor fields empty.
				if( invItem._lInvitorID != 0 )
					ui = userDB.getUser(invItem._lInvitorID,db);
				if( invItem._lInvitorID == 0 || ui == null ) {
					invItem._szInvitorName="";
					invItem._szInvitorPhoneNum="";
				}
				else {
					invItem._szInvitorName = ui._szUserName;
					invItem._szInvitorPhoneNum = ui._szPhoneNum;
				}
				if(invItem._lInvitorID == 0 || ui == null) {
					invItem._szInvitorImgTNFileToken="";
					invItem._szInvitorImgFSFileToken="";
				}
				else {
					invItem._szInvitorImgTNFileToken=ui._szTNFileToken;
					invItem._szInvitorImgFSFileToken=ui._szFSFileToken;
				}
				
				// Resetting ui keeps the invitor's record from being used as the visitor when the
				// visitor ID is 0.
				ui=null;
				if( invItem._lVisitorID != 0 )
					ui = userDB.getUser(invItem._lVisitorID, db);
				if( invItem._lVisitorID == 0 || ui == null) {
					// the phone number read from the row is kept
					invItem._szVisitorName="";
				}
				else {
					invItem._szVisitorName=ui._szUserName;
					// A known visitor's stored phone number replaces the one read from the row.
					invItem._szVisitorPhoneNum = ui._szPhoneNum;
				}
				if(invItem._lVisitorID == 0 || ui==null) {
					invItem._szVisitorImgTNFileToken="";
					invItem._szVisitorImgFSFileToken="";
				} else {
					invItem._szVisitorImgTNFileToken=ui._szTNFileToken;
					invItem._szVisitorImgFSFileToken=ui._szFSFileToken;
				}
				
				// Only the first matching organisation row is used; with no match, the three
				// organisation fields are empty strings.
				List<OrgListAdapter.OrgListItem> orgList = orgDB.getOrgList("Select * from TblOrgList Where OrgID=" + invItem._lOrgID, db);
				if( orgList.size() == 0 ) {
					invItem._szOrgName="";
					invItem._szOrgImgTNFileToken="";
					invItem._szOrgImgFSFileToken="";
				}
				else {
					invItem._szOrgName=orgList.get(0)._szName;
					invItem._szOrgImgTNFileToken=orgList.get(0)._szTNFileToken;
					invItem._szOrgImgFSFileToken=orgList.get(0)._szFSFileToken;
				}

				invList.add(invItem);
	        } while (cursor.moveToNext()); // looping
	    }

	    cursor.close();
	    db.close(); // closing connection
	    
	    return invList;

	}

	/**
	 * Marks every unread row as read, whatever its invitor. New rows from updateItem(JSONArray)
	 * and rows from addStopPoint are the ones stored unread.
	 */
	public void setReaded() {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_READED, 1);
	    db.update(TABLE_INVITE, values, KEY_READED + " = ? " ,
	            new String[] { String.valueOf(0) });
		db.close(); // Closing database connection
	}
	
	/**
	 * Inserts a placeholder row with DateType 25 and every ID, time and version 0 except OrgID and
	 * invitor. The invitor is 0 for OrgID 0 and otherwise the current user, which decides whether
	 * getUnReadedRecvInfo counts the row. Its detail ID of 0 means getInviteFromDtlID(0) can
	 * return it.
	 */
	public void addStopPoint(long lOrgID){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put(KEY_DTL_ID, 0);
        values.put(KEY_HDR_ID, 0);
        values.put(KEY_ORGID, lOrgID);
        values.put(KEY_GRPID, 0);
        values.put(KEY_INVITOR_ID, lOrgID==0?0L:Comm.getMyID(_context));
        values.put(KEY_TITLE, "");
        values.put(KEY_MEMO, "");
        values.put(KEY_DATETYPE, 25);
        values.put(KEY_QRCODE1, "");
        values.put(KEY_QRCODE2, "");
        values.put(KEY_VISITOR_PHONE_NUM,"");
        values.put(KEY_VISITOR_FULL_PHONE_NUM,"");
        values.put(KEY_SEND_TIME, 0);
        values.put(KEY_TARGETSTART_TIME,0);
        values.put(KEY_TARGETEND_TIME,0);
        values.put(KEY_TARGET_TIME,0);
        values.put(KEY_LOC_X, 0);
        values.put(KEY_LOC_Y, 0);
        values.put(KEY_ROWVERSION, 0);
        values.put(KEY_SEND_JSON, "");
        values.put(KEY_SEND_REFID, 0L);
        values.put(KEY_NUM_VISIT, 0);
        values.put(KEY_VISITOR_ID, 0);
        values.put(KEY_DELETE_TIME, 0);
        values.put(KEY_CHECK_IN_TIME, 0);
        values.put(KEY_CHECK_OUT_TIME, 0);
        values.put(KEY_RECV_TIME, 0);
        values.put(KEY_READED, 0);
 
        // Inserting Row
        db.insert(TABLE_INVITE, null, values);
        db.close(); // Closing database connection
	}

	/**
	 * Returns at most one string because of LIMIT 1: the pending payload from the current user's
	 * row with the earliest SendTime, or an empty list when nothing is queued. A row leaves this
	 * queue when updateItem or DeleteMarkItem clears JsonSend or deleteSendQueue removes it.
	 */
	public List<String> getUnsendJson() {
		List<String> invList=new ArrayList<String>();
		SQLiteDatabase db = this.getReadableDatabase();
	 
        String selectQuery = "SELECT  " + KEY_SEND_JSON + " FROM " + TABLE_INVITE + " WHERE " + KEY_INVITOR_ID + "=" + Comm.getMyID(_context) + " AND " + KEY_SEND_JSON + "<>'' order by " + KEY_SEND_TIME + " limit 1";

        Cursor cursor = db.rawQuery(selectQuery, null);
 
        
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {

            	invList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
 
        cursor.close();
        // closing connection
        db.close();
        return invList;

	}

	/**
	 * Left-joins each distinct invite OrgID against TblOrgList. A NULL in the joined column means
	 * no local organisation row exists, and that ID is appended to the caller's list unless the
	 * list already holds it. Unlike the user queries there is no filter on 0, so the OrgID 0 used
	 * by addStopPoint is reported when no organisation has ID 0.
	 */
	public void getNewOrgID(List<Long> orgIdList) {
		String selectQuery = "select DISTINCT " + TABLE_INVITE + "." + KEY_ORGID + ",TblOrgList.OrgID"
				+ " from " + TABLE_INVITE
				+ " LEFT JOIN TblOrgList ON " + TABLE_INVITE + "." + KEY_ORGID + "=TblOrgList.OrgID";
		Log.d("------getNewOrgID", selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				new OrgGpListAdapter.OrgGpListItem();

				if( cursor.isNull(1) ) {
					// no found in orglist
					if( !orgIdList.contains(cursor.getLong(0)) )
						orgIdList.add(cursor.getLong(0));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // closing connection
	}


	/**
	 * Appends each nonzero invitor ID that TblUser lacks to the caller's list, skipping IDs the
	 * list already holds, so the list is both input and output.
	 */
	public void getNewInvitorID(List<Long> userIdList) {
		String selectQuery = "select DISTINCT " + TABLE_INVITE + "." + KEY_INVITOR_ID + ",TblUser.UserID"
				+ " from " + TABLE_INVITE
				+ " LEFT JOIN TblUser ON " + TABLE_INVITE + "." + KEY_INVITOR_ID + "=TblUser.UserID"
				+ " WHERE " + TABLE_INVITE + "." + KEY_INVITOR_ID + " != 0";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				new OrgGpListAdapter.OrgGpListItem();

				if( cursor.isNull(1) ) {
					// not found in user list
					if( !userIdList.contains(cursor.getLong(0)) )
						userIdList.add(cursor.getLong(0));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close(); // closing connection

	}

	/**
	 * Gathers visitor IDs and then invitor IDs that TblUser lacks into one list, nonzero only and
	 * without duplicates.
	 */
	public void getNewUserID(List<Long> userIdList) {
		String selectQuery = "select DISTINCT " + TABLE_INVITE + "." + KEY_VISITOR_ID + ",TblUser.UserID"
				+ " from " + TABLE_INVITE
				+ " LEFT JOIN TblUser ON " + TABLE_INVITE + "." + KEY_VISITOR_ID + "=TblUser.UserID"
				+ "  WHERE " + TABLE_INVITE + "." + KEY_VISITOR_ID + " != 0";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				if( cursor.isNull(1) ) {
					// not found in user list
					if( !userIdList.contains(cursor.getLong(0)) )
						userIdList.add(cursor.getLong(0));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		// Repeats getNewInvitorID's query on the handle that is still open, so one call covers
		// both kinds of user reference.
		selectQuery = "select DISTINCT " + TABLE_INVITE + "." + KEY_INVITOR_ID + ",TblUser.UserID"
				+ " from " + TABLE_INVITE
				+ " LEFT JOIN TblUser ON " + TABLE_INVITE + "." + KEY_INVITOR_ID + "=TblUser.UserID"
				+ "  WHERE " + TABLE_INVITE + "." + KEY_INVITOR_ID + " != 0";
		cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				if( cursor.isNull(1) ) {
					// not found in user list
					if( !userIdList.contains(cursor.getLong(0)) )
						userIdList.add(cursor.getLong(0));
				}
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close(); // closing connection
	}
}
