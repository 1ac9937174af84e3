/*
 * Keeps a SQLite table of outgoing requests, where each row holds a function name, a JSON payload
 * and a reference ID that is later used to find and delete it. DoCreate builds the table only when
 * it is missing, and deleteDB drops it; both work on a database handle passed in by the caller.
 * addSendQueue inserts a row and can refuse a second row with the same function name, and
 * getUnsendList reads every row back as SendQueue objects. The delete methods remove rows by
 * function name, by reference ID, or by a reference ID read from a server reply. Most instance
 * methods open a database through MainDB and close it before returning.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendQueueDB extends MainDB {
	public final static int ITEM_PER_PAGE = 10;
	public final static int ITEM_DOWNLOAD_PER_PAGE = 10;
	public final static String TABLE_SEND_QUEUE = "TblSendQueue";
	
	
    /**
     * Column names. getUnsendList reads columns 0 to 3 by position, so the column order in the
     * CREATE statement must stay dbid, FuncName, JsonSend, SendRefID.
     */
    private static final String KEY_DBID = "dbid";
    private static final String KEY_FUNCTION_NAME = "FuncName";
    private static final String KEY_SEND_JSON = "JsonSend";
    private static final String KEY_SEND_REFID = "SendRefID";


    public Context _context;

    public SendQueueDB(Context context) {
        super(context);
        _context = context;
    }

	/**
	 * The table and every queued row are dropped, and IF EXISTS keeps a repeated call from failing
	 * when the table is already gone.
	 */
	public static void deleteDB(SQLiteDatabase db) {
		Log.e("<---InviteListDB--", "--DELETE TABLE_SEND_QUESE---------------------------------->");
		String sql = "DROP TABLE IF EXISTS " + TABLE_SEND_QUEUE;
		db.execSQL(sql);
	}
	public static void DoCreate(SQLiteDatabase db) {

        // The table is created only when isTableExists reports it missing, so calling DoCreate
        // again keeps the rows already queued. dbid is an INTEGER PRIMARY KEY, so SQLite assigns
        // it on insert.
        if(!isTableExists(TABLE_SEND_QUEUE, db)) {
        	String CREATE_TABLE = "CREATE TABLE " + TABLE_SEND_QUEUE + "("
                    + KEY_DBID + " INTEGER PRIMARY KEY," + 
					KEY_FUNCTION_NAME + " TEXT," + 
                    KEY_SEND_JSON + " TEXT," +
                    KEY_SEND_REFID + " INTEGER)";
            db.execSQL(CREATE_TABLE);
        }
		
	}
	/**
	 * Empty, so a version change leaves the table as it is.
	 */
	public static void DoUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/**
	 * With bCanDuplicate false, it returns false and inserts nothing when any row with the same
	 * function name is already queued; otherwise it inserts and returns true. The check uses the
	 * function name only, so the same name with a different reference ID still counts as a
	 * duplicate.
	 */
	public boolean addSendQueue(String szFuncName,long lSendRefID, String szJson, boolean bCanDuplicate) {
		
        SQLiteDatabase db = this.getWritableDatabase();
        
        if(bCanDuplicate==false) {
			String selectQuery =  "SELECT count(*) FROM " + TABLE_SEND_QUEUE + " WHERE " + KEY_FUNCTION_NAME + "=?";
	        Cursor cursor = db.rawQuery(selectQuery,  new String[] { String.valueOf(szFuncName) });
	        cursor.moveToFirst();

	        boolean bExist = cursor.getInt(0) > 0;
	        cursor.close();
        	if(bExist) {
        		// The early return must close the connection itself, because the close after the
        		// insert is skipped.
        		db.close();
        		return false;
        	}
        }
        
        
        ContentValues values = new ContentValues();
        values.put(KEY_FUNCTION_NAME, szFuncName);
        // lSendRefID is the key that deleteSendQueue(long) and the reply-driven delete match on
        // later.
        values.put(KEY_SEND_REFID, lSendRefID);
        values.put(KEY_SEND_JSON, szJson);
     
        // Inserting Row
        db.insert(TABLE_SEND_QUEUE, null, values);
        db.close(); // Closing database connection
        
        return true;
	}
	/**
	 * Every row with this function name is removed, not just the first one.
	 */
	public void deleteSendQueueFromFuncName(String szFuncName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SEND_QUEUE, KEY_FUNCTION_NAME + " = ?",
                new String[] {
						szFuncName
                });
        db.close(); // Closing database connection
		
    }
    /**
     * Every row whose reference ID equals lSendRefID is removed; nothing changes when no row
     * matches.
     */
    public void deleteSendQueue(long lSendRefID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SEND_QUEUE, KEY_SEND_REFID + " = ?",
                new String[] {
                		String.valueOf(lSendRefID)
                });
        db.close(); // Closing database connection
    }
    /**
     * Handles a server reply to a queued send. DoError screens the reply first, and an error with
     * a zero reference ID ends here with nothing deleted. An error with a non-zero reference ID
     * removes the row with that ID. Otherwise the reply is parsed and, for an object reply, the
     * row matching the reply's JK_SendRefID is removed.
     */
    public void deleteSendQueue(Context context,StringBuffer objResponse){
		String szRespone = objResponse.toString();
		Log.d("--return-InviteSendList", szRespone);

        HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(context, szRespone);
        if(er!=null && er._lSendRefID==0L) {
            return;
        }

		JSONObject jsonObj = null;
    	JSONArray jArray = null;

    	try{
            if(er!=null) {

            }
            else if(szRespone.startsWith("[")==true){
    			jArray = new JSONArray(szRespone);
    		}
    		else{
    			jsonObj = new JSONObject(szRespone);
    		}


			if(er==null && jsonObj==null) {
				return;
			}
			long lRefID = (er!=null) ? er._lSendRefID : jsonObj.getLong(JK.JK_SendRefID);
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_SEND_QUEUE, KEY_SEND_REFID + " = ?",
					new String[] {
							String.valueOf(lRefID)
					});
			db.close(); // Closing database connection
    	}
        catch (JSONException e) {
            Comm.AppendLog(context, "deleteSendQueue", e);

            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException",e.toString());
        }
    }    
	/**
	 * Every queued row is read into a SendQueue by column position, with no ORDER BY. An empty
	 * table gives an empty list, never null.
	 */
	public List<SendQueue> getUnsendList() {
		List<SendQueue> qList = new ArrayList<SendQueue>();
		// Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_SEND_QUEUE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	SendQueueDB.SendQueue sendQueue = new SendQueueDB.SendQueue();

            	sendQueue._dbid       = cursor.getLong(0);
            	sendQueue._szFuncName     = cursor.getString(1);
            	sendQueue._szSendJson   = cursor.getString(2);
            	sendQueue._lSendRefID = cursor.getLong(3);
 
                qList.add(sendQueue);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
		return qList;
	}
    /**
     * The same count-by-function-name test that addSendQueue uses to refuse duplicates, run as a
     * read-only query.
     */
    public boolean isExist(String szFuncName) {
        String selectQuery =  "SELECT  count(*) FROM " + TABLE_SEND_QUEUE+ " WHERE " + KEY_FUNCTION_NAME + "=?;";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery,  new String[] { String.valueOf(szFuncName) });
        cursor.moveToFirst();

        boolean bExist = cursor.getInt(0) > 0;
        cursor.close();

        return bExist;
    }
    /**
     * One queued row. toString returns the JSON payload.
     */
    public static class SendQueue {
        public long     _dbid;
    	public String   _szFuncName;
    	public String   _szSendJson;
    	public long     _lSendRefID;
    	
    	@Override
        public String toString() {
            return _szSendJson;
        }
    }
}
