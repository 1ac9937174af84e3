/*
 * Stores organisation group rows and their car plates in two SQLite tables, filled from server
 * JSON and read back as OrgGpListItem objects. Writes go through updateItem and updateGrpItem,
 * which insert a group row the first time its GrpID is seen and later update it only when its
 * RowVersion changes, and through updateCarPlate, which replaces a group's plates. Rows are
 * soft-deleted by stamping DeleteTime, and most reads consider only rows whose DeleteTime is 0.
 * Each method that opens a database handle closes it before returning, so methods that call
 * getOrgGpList close their own handle first and let it reopen one. getOrgGpList reads columns by
 * position, so any query passed to it must return TblOrgGrpList's columns in table order.
 */
package com.dormetro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dormetro.OrgGpListAdapter.OrgGpListItem;
import com.dormetro.UserDB.UserItem;
import com.dormetro.utility.Comm;
import com.dormetro.utility.JK;
import com.dormetro.utility.MainDB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgGpListDB extends MainDB
{
	//column names
	private static final String KEY_DBID = "dbid";					//columname
	private static final String KEY_ORGID = "OrgID";				//columname
	private static final String KEY_GRPID = "GrpID";				//columname
	private static final String KEY_USERID = "UserID";				//columname
	private static final String KEY_USERGRPDISPNAME = "UserDispName";	//columname
	/**
	 * The same column name is used in both tables, holding the JSON Index value of a group row or
	 * of one plate entry.
	 */
	private static final String KEY_INDEX = "RowIndex";					//columname
	private static final String KEY_ADDRESS = "Address";	//columname
	private static final String KEY_MEMO = "Memo";	//columname
	private static final String KEY_GRP_LEVEL = "GrpLevel";	//columname
	public static final String KEY_CARPLATE = "CarPlate";	//columname
	private static final String KEY_ROWVERSION = "RowVersion";			//columname
	private static final String KEY_LAST_MOD_TIME = "LastModTime"; //columname
	/**
	 * DeleteTime is 0 for a live row; setDelete writes the current time in milliseconds, and reads
	 * filter on DeleteTime=0 to hide soft-deleted rows.
	 */
	private static final String KEY_DELETE_TIME = "DeleteTime";   //columname

	//表名字
	public static final String TABLE_ORGGRPLIST = "TblOrgGrpList";
	/**
	 * Plates live in their own table and point back to their group by GrpID, any number per group;
	 * nothing cascades, so plates are deleted explicitly by GrpID.
	 */
	public static final String TABLE_CARPLATELIST = "TblCarPlateList";

	/**
	 * Kept to build UserDB instances and to ask Comm.getMyID for the current user's ID.
	 */
	public Context _context;

	public OrgGpListDB(Context context)
	{
		super(context);
		_context = context;
	}

	public static void deleteDB(SQLiteDatabase db)
	{
		Log.e("<---OrgGpListDB--", "--DELETE TABLE_ORGGRPLIST---------------------------------->");
		
		// Both tables go together; DoCreate recreates them empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ORGGRPLIST );
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARPLATELIST );
	}
	
	public static void DoCreate(SQLiteDatabase db)
	{
		// Each table is created only when absent, so calling DoCreate on an existing database
		// keeps its rows.
		if(!isTableExists(TABLE_ORGGRPLIST,db))
		{
			// This column order fixes the positions getOrgGpList reads, 0 for dbid through 11 for
			// DeleteTime; adding or reordering columns means changing those indexes too.
			String CREATE_TABLE = "CREATE TABLE " + TABLE_ORGGRPLIST +
					"(" + 	KEY_DBID + " INTEGER PRIMARY KEY," + 
							KEY_ORGID + " INTEGER," +
							KEY_GRPID + " INTEGER," +
							KEY_USERID + " INTEGER," +
							KEY_INDEX + " INTEGER," +
							KEY_USERGRPDISPNAME + " TEXT," +
							KEY_ADDRESS + " TEXT," +
							KEY_MEMO + " TEXT," +
							KEY_GRP_LEVEL + " INTEGER," +
							KEY_ROWVERSION + " INTEGER," +
							KEY_LAST_MOD_TIME + " INTEGER," +
							KEY_DELETE_TIME + " INTEGER)";

			db.execSQL(CREATE_TABLE);
		}
		if( !isTableExists(TABLE_CARPLATELIST,db) )
		{
			// getOrgGpList reads plate column 1 as RowIndex and column 3 as CarPlate, relying on
			// this order.
			String CREATE_TABLE = "CREATE TABLE " + TABLE_CARPLATELIST +
					"(" + 	KEY_DBID + " INTEGER PRIMARY KEY," + 
							KEY_INDEX + " INTEGER," +
							KEY_GRPID + " INTEGER," +
							KEY_CARPLATE + " TEXT)";
			db.execSQL(CREATE_TABLE);
		}
	}

	public static void DoUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public OrgGpListItem updateItem(JSONObject jsonObj,boolean bNeedRet)
	{
		//operate db
		int i;
		// db
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		long lGrpID;
		long lRowVersion;
		boolean bAdd;
		try
		{ 	
			lGrpID = jsonObj.getLong(JK.JK_GrpID);
			lRowVersion = jsonObj.getLong(JK.JK_RowVersion);
			
			// A row counts as new when no stored row has this GrpID, so GrpID is treated as unique
			// although the schema does not enforce it.
			String countQuery = "select count(*) from "+TABLE_ORGGRPLIST+" where " +
					KEY_GRPID + "=" + lGrpID;
			Cursor cursor = db.rawQuery(countQuery, null);
			cursor.moveToFirst();
			if ( cursor.getInt(0) == 0)
				bAdd = true;
			else
				bAdd = false;
			cursor.close();

			// OrgID and GrpID are written only on insert; on update they keep their stored values,
			// and GrpID is the update's key.
			if ( bAdd )
				values.put(KEY_ORGID, jsonObj.getLong(JK.JK_OrgID)); 
			if ( bAdd )
				values.put(KEY_GRPID, lGrpID);
			values.put(KEY_USERID, jsonObj.getLong(JK.JK_UserID));
			values.put(KEY_INDEX, jsonObj.getLong(JK.JK_Index));
			values.put(KEY_USERGRPDISPNAME, jsonObj.getString(JK.JK_UserGrpDispName));
			values.put(KEY_ADDRESS, jsonObj.getString(JK.JK_Address));
			values.put(KEY_MEMO, jsonObj.getString(JK.JK_Memo));
			values.put(KEY_GRP_LEVEL, jsonObj.getLong(JK.JK_GrpLevel));
			values.put(KEY_ROWVERSION, lRowVersion);
			// LastModTime is the local write time, not a value from the JSON.
			values.put(KEY_LAST_MOD_TIME, System.currentTimeMillis());
			values.put(KEY_DELETE_TIME, jsonObj.getLong(JK.JK_DeleteTime) );
			values.put(KEY_GRP_LEVEL, jsonObj.getLong(JK.JK_GrpLevel));
		}
		catch( JSONException e )
		{
			db.close();
			Log.e("------JSONException", e.toString());
			return null;
		}

		int nRowUpdated = 0;
		if ( bAdd )
		{
			db.insert(TABLE_ORGGRPLIST, null, values);
			nRowUpdated = 1;
		}
		else
		{
			// The RowVersion condition skips the write when the stored version equals the incoming
			// one, so nRowUpdated is 0 and the plate refresh below is skipped; e.g. stored 7 and
			// incoming 7 give 0 rows, incoming 8 gives 1.
			nRowUpdated = db.update(TABLE_ORGGRPLIST, values, KEY_GRPID + " = ? and "+KEY_ROWVERSION + " <> ? ",
					new String[] { String.valueOf(lGrpID) ,String.valueOf(lRowVersion)});
		}
		
		if(nRowUpdated > 0)
		{
			//car plate
			//hard write(delete all then insert)
			try
			{
				JSONArray jsonAry;
				// If the JSON has no plate array, getJSONArray throws before the delete runs, so
				// the stored plates stay as they were.
				jsonAry = jsonObj.getJSONArray(JK.JK_CarPlateList);
				//delete old
				db.delete(TABLE_CARPLATELIST, KEY_GRPID + " = ? ",
						new String[] { String.valueOf(lGrpID) });
				
				// Old plates were deleted just above, so the group's plates are replaced by this
				// array rather than appended to.
				for( i=0 ; i<jsonAry.length() ;i++ )
				{
					//table carplate
					values.clear();
					values.put(KEY_INDEX, jsonAry.getJSONObject(i).getLong(JK.JK_Index)); 
					values.put(KEY_GRPID, lGrpID);
					values.put(KEY_CARPLATE, jsonAry.getJSONObject(i).getString(JK.JK_CarPlate));
					
					db.insert(TABLE_CARPLATELIST, null, values);
				}
			}
			catch( JSONException e )
			{
				Log.e("------JSONException", e.toString());
			}
			
		}
			
		
		//close db
		db.close();

		if( bNeedRet )
		{
			// The handle is already closed and getOrgGpList opens its own; get(0) finds the row
			// just inserted or the existing one for this GrpID.
			return getOrgGpList("SELECT  * FROM " + TABLE_ORGGRPLIST + " WHERE "+KEY_GRPID + "="+lGrpID + "; ").get(0);
		}

		return null;
	}
	/**
	 * Same insert-or-update logic as updateItem, but car plates are left untouched and the
	 * update's row count is not used.
	 */
	private OrgGpListItem updateGrpItem(JSONObject jsonObj,boolean bNeedRet)
	{
		//operate db
		// db
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		long lGrpID;
		long lRowVersion;
		boolean bAdd;
		try
		{
			lGrpID = jsonObj.getLong(JK.JK_GrpID);
			lRowVersion = jsonObj.getLong(JK.JK_RowVersion);

			String countQuery = "select count(*) from "+TABLE_ORGGRPLIST+" where " +
					KEY_GRPID + "=" + lGrpID;
			Cursor cursor = db.rawQuery(countQuery, null);
			cursor.moveToFirst();
			if ( cursor.getInt(0) == 0)
				bAdd = true;
			else
				bAdd = false;
			cursor.close();

			if ( bAdd )
				values.put(KEY_ORGID, jsonObj.getLong(JK.JK_OrgID));
			if ( bAdd )
				values.put(KEY_GRPID, lGrpID);
			values.put(KEY_USERID, jsonObj.getLong(JK.JK_UserID));
			values.put(KEY_INDEX, jsonObj.getLong(JK.JK_Index));
			values.put(KEY_USERGRPDISPNAME, jsonObj.getString(JK.JK_UserGrpDispName));
			values.put(KEY_ADDRESS, jsonObj.getString(JK.JK_Address));
			values.put(KEY_MEMO, jsonObj.getString(JK.JK_Memo));
			values.put(KEY_GRP_LEVEL, jsonObj.getLong(JK.JK_GrpLevel));
			values.put(KEY_ROWVERSION, lRowVersion);
			values.put(KEY_LAST_MOD_TIME, System.currentTimeMillis());
			values.put(KEY_DELETE_TIME, jsonObj.getLong(JK.JK_DeleteTime) );  
			values.put(KEY_GRP_LEVEL, jsonObj.getLong(JK.JK_GrpLevel));
		}
		catch( JSONException e )
		{
			db.close();
			Log.e("------JSONException", e.toString());
			return null;
		}

		if ( bAdd )
		{
			db.insert(TABLE_ORGGRPLIST, null, values);
		}
		else
		{
			db.update(TABLE_ORGGRPLIST, values, KEY_GRPID + " = ? and "+KEY_ROWVERSION + " <> ? ",
					new String[] { String.valueOf(lGrpID) ,String.valueOf(lRowVersion)});
		}

		//close db
		db.close();

		if( bNeedRet )
		{
			return getOrgGpList("SELECT  * FROM " + TABLE_ORGGRPLIST + " WHERE "+KEY_GRPID + "="+lGrpID + "; ").get(0);
		}

		return null;
	}
	/**
	 * Removes every plate of one group; an lGrpID of 0 means the group is read from the JSON
	 * object instead.
	 */
	private void deleteCarPlate( JSONObject jsonObj, long lGrpID )
	{
		//operate db
		// db
		SQLiteDatabase db = this.getWritableDatabase();
		
		try
		{
			if ( lGrpID == 0 )
				lGrpID = jsonObj.getLong(JK.JK_GrpID); 
			//delete old
			db.delete(TABLE_CARPLATELIST, KEY_GRPID + " = ? ",
					new String[] { String.valueOf(lGrpID) });
		}
		catch( JSONException e )
		{
			Log.e("------JSONException", e.toString());
		}
			
		//close db
		db.close();
		
	}
	
	/**
	 * Inserts one plate row from a JSON object holding Index, GrpID and CarPlate; existing plates
	 * are not removed, so the group is cleared beforehand by the caller.
	 */
	private void updateCarPlate( JSONObject jsonObj )
	{
		//operate db
		// db
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		try
		{
			long lGrpID;
			//table carplate
			values.put(KEY_INDEX, jsonObj.getLong(JK.JK_Index)); 
			lGrpID = jsonObj.getLong(JK.JK_GrpID); 
			values.put(KEY_GRPID, lGrpID);
			values.put(KEY_CARPLATE, jsonObj.getString(JK.JK_CarPlate));
			
			db.insert(TABLE_CARPLATELIST, null, values);
			
		}
		catch( JSONException e )
		{
			Log.e("------JSONException", e.toString());
		}
	
		//close db
		db.close();
		
	}

	
	/**
	 * An element that is not a JSON object throws here and stops the loop, since the catch is
	 * outside it; elements missing fields are skipped inside updateGrpItem, which returns null.
	 */
	public void updateGrpItem(JSONArray jsonAry )
	{
		if( jsonAry.length()==0 )
			return;
		int i;
		
		try
		{
			for(i=0;i<jsonAry.length();i++)
				updateGrpItem(jsonAry.getJSONObject(i),false);
		}
		catch( JSONException e )
		{
			Log.e("------JSONException", e.toString());
		}
		
	}
	
	/**
	 * Same loop as the updateGrpItem overload, but each element also refreshes its group's car
	 * plates.
	 */
	public void updateItem(JSONArray jsonAry )
	{
		if( jsonAry.length()==0 )
			return;
		int i;
		
		try
		{
			for(i=0;i<jsonAry.length();i++)
				updateItem(jsonAry.getJSONObject(i),false);
		}
		catch( JSONException e )
		{
			Log.e("------JSONException", e.toString());
		}
		
	}
	
	//json for car plate update
	public void updateCarPlate(JSONArray jsonArrCarPlate,long lGrpID)
	{
		//delete
		try
		{
			// A nonzero lGrpID only clears that group's plates and ignores the array; with 0, each
			// element names its own group.
			if ( lGrpID != 0 )
				deleteCarPlate( null, lGrpID );
			else
			{
				if( jsonArrCarPlate.length()==0 )
					return;
				// All deletes run before any insert: interleaving them would let a later element's
				// delete remove a plate just inserted for the same group. E.g. plates A and B for
				// group 5 give delete 5, delete 5, insert A, insert B, leaving both.
				int i;
				//first remove all
				for(i=0;i<jsonArrCarPlate.length();i++)
					deleteCarPlate( jsonArrCarPlate.getJSONObject(i),0 );
				//add new
				for(i=0;i<jsonArrCarPlate.length();i++)
					updateCarPlate(jsonArrCarPlate.getJSONObject(i));
			}
		}
		catch( JSONException e )
		{
			Log.e("------JSONException", e.toString());
		}
		
	}
	
	/**
	 * Convenience overload that applies one object without reading the row back.
	 */
	public void updateItem(JSONObject jsonObj )
	{
		updateItem(jsonObj,false);
	}

	/**
	 * Counts live rows of the organisation; the count query yields one row, so the loop reads it
	 * once.
	 */
	public int getTotalUserInGrp(long lOrg)
	{
		String selectQuery = "select count(*) from "+TABLE_ORGGRPLIST+" where "+OrgGpListDB.KEY_DELETE_TIME+"=0 and " +
				KEY_ORGID+"="+lOrg;

		int nTotal = 0;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) 
		{
			do 
			{
				nTotal = cursor.getInt(0); 
			}while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return nTotal;
	}

	public void getNewOrgID( List<Long> orgIdList )
	{
		// The LEFT JOIN leaves column 1 NULL for OrgIDs with no TblOrgList row; only those are
		// appended, soft-deleted rows included, and contains skips IDs already in the caller's
		// list.
		String selectQuery = "select DISTINCT "+TABLE_ORGGRPLIST+"."+KEY_ORGID+",TblOrgList.OrgID from "+TABLE_ORGGRPLIST+" LEFT JOIN TblOrgList " +
				"ON "+TABLE_ORGGRPLIST+"."+KEY_ORGID+"=TblOrgList.OrgID";
		Log.d("------getNewOrgID", selectQuery);
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) 
		{
			do 
			{
				//org not yet in the org table
				if(  cursor.isNull(1)==true )
				{
					if(orgIdList.contains(cursor.getLong(0)) == false )
						orgIdList.add(cursor.getLong(0));
				}
				
			}while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	}
	
	public void getNewUserID( List<Long> userIdList )
	{
		// Same approach as getNewOrgID against TblUser, and the current user's own ID is never
		// added.
		String selectQuery = "select DISTINCT "+TABLE_ORGGRPLIST+"."+KEY_USERID+",TblUser.UserID from "+TABLE_ORGGRPLIST+" LEFT JOIN TblUser " +
				"ON "+TABLE_ORGGRPLIST+"."+KEY_USERID+"=TblUser.UserID";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) 
		{
			// Looked up once, outside the row loop.
			long myID =  Comm.getMyID( _context );
			do 
			{
				//user not yet in the user table
				if(  cursor.isNull(1)==true )
				{
					if ( (myID != cursor.getLong(0)) && (userIdList.contains(cursor.getLong(0)) == false) )
						userIdList.add(cursor.getLong(0));
				}
				
			}while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
	}
	
	public long getMyGrpID( long lOrgID)
	{
		// If several live rows match, the loop keeps the GrpID of the last one; 0 is returned when
		// none match.
		String selectQuery = "select  "+KEY_GRPID+"  from " + TABLE_ORGGRPLIST + " where "+KEY_DELETE_TIME+"=0  " +
				" AND "+KEY_ORGID+"=" + lOrgID + 
				" and "+KEY_USERID+"="+Comm.getMyID( _context )
				;

		long myGrpID=0;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) 
		{
			do 
			{
				myGrpID = cursor.getLong(0); 
			}while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		return myGrpID;
	}
	
	public OrgGpListItem getMyGrpItem( long lOrgID )
	{
		String selectQuery = "select  *  from " + TABLE_ORGGRPLIST + " where "+KEY_DELETE_TIME+"=0  " +
				" AND "+KEY_ORGID+"=" + lOrgID + 
				" and "+KEY_USERID+"="+Comm.getMyID( _context )
				;

		// First live row for the current user in this organisation, or null when there is none.
		List<OrgGpListItem> grpList = getOrgGpList(selectQuery);
		if( grpList.size()==0 )
			return null;
		return grpList.get(0);
	}
	
	public OrgGpListItem getGrpItemByGrpID( long lGrpID )
	{
		// The GrpID must be stored: an empty result makes get(0) throw IndexOutOfBoundsException.
		String selectQuery = "select  *  from " + TABLE_ORGGRPLIST + " where "+KEY_GRPID+"="+lGrpID+";";
		
		return getOrgGpList(selectQuery).get(0);
	}
	
	/**
	 * Marks every row with this GrpID as deleted by stamping the current time; its plates are
	 * kept.
	 */
	public void setDelete( long lGrpID )
	{
		//operate db
		// db
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(KEY_DELETE_TIME, System.currentTimeMillis());
		db.update(TABLE_ORGGRPLIST, values, KEY_GRPID + " = ? " ,
					new String[] { String.valueOf(lGrpID) });
		
		//close db
		db.close();
		
	}
	
	public boolean isMemberByUserID( long lOrgID, long lUserID )
	{
		String selectQuery = "select  *  from " + TABLE_ORGGRPLIST + " where "+KEY_DELETE_TIME+"=0 AND "+KEY_ORGID+"=" + lOrgID + " AND "+KEY_USERID+"="+lUserID ;
		
		List<OrgGpListItem> orgGpList = getOrgGpList(selectQuery);
		// Exactly one live row counts as membership; zero or several rows give false.
		if( orgGpList.size()==1 )
			return true;
		else
			return false;
	}
	
	/*
	 * @return OrgGpListItem, null=not member
	 */
	public OrgGpListItem getMemberByPhone( long lOrgID, String szPhone )
	{
		//get user
		UserDB userdb=new UserDB(_context);

		//escape quotes so the phone text stays inside the SQL literal
		String szPhoneSql = szPhone.replace("'", "''");
		// Matches users whose PhoneNum ends with the typed text and whose length, less the country
		// code length and one more character, is at most the typed length. E.g. a 12-character
		// PhoneNum with a 2-character CountryPhoneCode gives 12-2-1=9, so a 9-digit entry can
		// match but a 5-digit suffix cannot.
		String selectQuery = "SELECT  * FROM TblUser WHERE  PhoneNum like '%"+szPhoneSql+"' AND  " +
				"(LENGTH(PhoneNum)-LENGTH(CountryPhoneCode)-1)"+
				"<="+szPhone.length();
		List<UserDB.UserItem> userList = userdb.getUserList(selectQuery);
		// No matching user, or several, gives null.
		if( userList.size()==1 )
		{
			UserItem userItem = userList.get(0);
			selectQuery = "select  *  from " + TABLE_ORGGRPLIST + " where "+KEY_DELETE_TIME+"=0 AND "+KEY_ORGID+"=" + lOrgID + " AND "+KEY_USERID+"="+userItem._userid ;
			
			List<OrgGpListItem> orgGpList = getOrgGpList(selectQuery);
			if( orgGpList.size()==1 )
				return orgGpList.get(0);
			else
				return null;
		}
		
		return null;
	}
	
	public List<Long> getRowVersion( String szOrgID )
	{
		List<Long> rowVersionList = new ArrayList<Long>();
		
		//SELECT  RowVersion FROM TblOrgGrpList WHERE OrgID in (1,2)
		StringBuilder orgIdIn = new StringBuilder();
		// Builds the IN list from numeric IDs only: blanks and non-numbers are skipped, so "1,
		// x,,2" becomes "1,2".
		for( String szPart : szOrgID.split(",") )
		{
			String szId = szPart.trim();
			if( szId.length()==0 )
				continue;
			long lId;
			try
			{
				lId = Long.parseLong(szId);
			}
			catch( NumberFormatException e )
			{
				Log.e("------NumberFormatException", e.toString());
				continue;
			}
			if( orgIdIn.length()>0 )
				orgIdIn.append(',');
			orgIdIn.append(lId);
		}
		// With no valid ID no query runs and the empty list is returned.
		if( orgIdIn.length()==0 )
			return rowVersionList;
		// Soft-deleted rows are included, one entry per row, so versions can repeat.
		String selectQuery = "SELECT  "+KEY_ROWVERSION + " FROM " + TABLE_ORGGRPLIST + " WHERE OrgID in ("+orgIdIn.toString()+")";
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) 
		{
			do 
			{
				rowVersionList.add( cursor.getLong(0) );
				 
			}while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return rowVersionList;
	}
	
	public Long getMaxRowVersion()
	{
		Long lMaxRowVersion = 0L;
		// Covers only the current user's live rows; an aggregate query returns one row even when
		// nothing matches, so getCount is above 0 here.
		String selectQuery = "SELECT  Max("+KEY_ROWVERSION + ") FROM " + TABLE_ORGGRPLIST + 
				" WHERE "+OrgGpListDB.KEY_DELETE_TIME+"=0 AND "+KEY_USERID+"="+Comm.getMyID( _context )+";";
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		if( cursor.getCount()>0 )
			lMaxRowVersion = cursor.getLong(0);
		 
		cursor.close();
		db.close();
		return lMaxRowVersion;
	}
	
	public Long getMaxDeleteRowVersion()
	{
		Long lMaxRowVersion = 0L;
		// Counterpart of getMaxRowVersion over the current user's soft-deleted rows.
		String selectQuery = "SELECT  Max("+KEY_ROWVERSION + ") FROM " + TABLE_ORGGRPLIST + 
				" WHERE "+OrgGpListDB.KEY_DELETE_TIME+"<>0 AND "+KEY_USERID+"="+Comm.getMyID( _context )+";";
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		if( cursor.getCount()>0 )
			lMaxRowVersion = cursor.getLong(0);
		 
		cursor.close();
		db.close();
		return lMaxRowVersion;
	}
	
	/**
	 * Flat group and plate pair returned by getOrgGpCarPlateList.
	 */
	public static class CarPlateItem
	{
		public long lGrpID;
		public String szCarPlate;
	}

	public List<CarPlateItem> getOrgGpCarPlateList(long lOrgID)
	{
		// The LEFT JOIN gives one row per plate of each live group in the organisation, plus a row
		// with a NULL plate for each group without plates.
		String selectQuery = "select TblOrgGrpList.GrpID,"+TABLE_CARPLATELIST+"."+OrgGpListDB.KEY_CARPLATE+" " +
				" from "+TABLE_ORGGRPLIST+
				" LEFT JOIN "+TABLE_CARPLATELIST+" ON TblOrgGrpList.GrpID="+TABLE_CARPLATELIST+"."+KEY_GRPID +
				" " +
				" WHERE  TblOrgGrpList.DeleteTime=0 AND TblOrgGrpList.OrgID="+lOrgID;
		
		List<String> plateList = new ArrayList<String>();
		List<CarPlateItem> carPlateList = new ArrayList<CarPlateItem>();
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) 
		{
			do 
			{
				// NULL plates are dropped and each plate string is kept once, with the group of
				// the first row carrying it; e.g. plate A on groups 3 and 4 appears once, and with
				// no ORDER BY which group that is depends on row order.
				if ( !cursor.isNull(1) &&
						(cursor.getString(1) != null) &&
						( plateList.contains(cursor.getString(1)) == false)
						)
				{
					CarPlateItem carPlateItem = new CarPlateItem();
					carPlateItem.lGrpID = cursor.getLong(0);
					carPlateItem.szCarPlate = cursor.getString(1);
					 
					carPlateList.add(carPlateItem);
					plateList.add(carPlateItem.szCarPlate);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		
		return carPlateList;
	}
	
	// Get List Org
	public List<OrgGpListItem> getOrgGpList(String selectQuery)
	{
		// Each row maps to one item by column position, so the query must return TblOrgGrpList's
		// columns in table order, such as SELECT *.
		List<OrgGpListItem> orgList = new ArrayList<OrgGpListItem>();
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) 
		{
			do 
			{
				OrgGpListAdapter.OrgGpListItem cOrg = new OrgGpListAdapter.OrgGpListItem(); 
				cOrg._dbid = cursor.getLong(0);
				cOrg._orgid = cursor.getLong(1);
				cOrg._grpid = cursor.getLong(2);
				cOrg._userid = cursor.getLong(3);
				cOrg._nIndex = cursor.getInt(4);
				cOrg._szUserGrpDispName = cursor.getString(5);
				cOrg._szAddress = cursor.getString(6);
				cOrg._szMemo = cursor.getString(7);
				cOrg._lGrpLevel = cursor.getLong(8);
				cOrg._lRowVersion = cursor.getLong(9);
				cOrg._lLastModTime = cursor.getLong(10);
				cOrg._lDeleteTime = cursor.getLong(11);
				
				//get user item
				UserDB userDB = new UserDB(_context);
				// A UserDB is built and queried for every row, attaching the matching user to the
				// item.
				UserItem userItem = userDB.getUser(cOrg._userid);
				cOrg._userItem = userItem;
				
				//get car plate item
				Cursor cursorCarPlate = db.rawQuery("select * from "+TABLE_CARPLATELIST+" where "+KEY_GRPID+"="+cOrg._grpid, null);
				// looping through all rows and adding to list
				if (cursorCarPlate.moveToFirst()) 
				{
					// _CarPlateList is assigned only when the group has plates; otherwise it keeps
					// whatever OrgGpListItem starts with. The plate query reuses the handle still
					// open for the outer cursor.
					cOrg._CarPlateList = new ArrayList<OrgGpListAdapter.CarPlateItem>();
					do 
					{
						OrgGpListAdapter.CarPlateItem carplateItem = new OrgGpListAdapter.CarPlateItem();
						// Column 1 is RowIndex and column 3 is CarPlate in the plate table's
						// column order.
						carplateItem._nIndex = cursorCarPlate.getInt(1);
						carplateItem._szCarPlate = cursorCarPlate.getString(3);
						  
						cOrg._CarPlateList.add(carplateItem);
					} while (cursorCarPlate.moveToNext());
				}
				cursorCarPlate.close();
				
				// Adding item to list
				orgList.add(cOrg);  

			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		
		return orgList;
	}
}
