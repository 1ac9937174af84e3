/*
 * Opens the SQLite database "dbmain" and hands schema work to the per-table classes through their
 * static DoCreate, DoUpgrade and deleteDB methods. onCreate builds every table in a fixed order.
 * onUpgrade first checks that TblChatAccDtl has a DispName column; if not, it only raises the
 * refresh flag in SharedPrefManager and runs no table upgrades. deleteAll clears each table, then
 * runs onCreate again on the same handle so the schema is rebuilt. The two static probes read
 * sqlite_master and cursor column names.
 */
package com.dormetro.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormetro.ChatListDB;
import com.dormetro.GateDB;
import com.dormetro.InviteListDB;
import com.dormetro.OrgGpListDB;
import com.dormetro.OrgListDB;
import com.dormetro.SendQueueDB;
import com.dormetro.UserDB;

public class MainDB extends SQLiteOpenHelper {

    // Database Version
    public static final int DATABASE_VERSION = 11;

    // Database Name
    private static final String DATABASE_NAME = "dbmain";
    /**
     * Kept for UserDB.cleanDB, ChatListDB.DoUpgrade and the refresh flag, none of which receive a
     * context any other way.
     */
    public Context _context;

    public MainDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _context = context;

    }

    /**
     * Works on the caller's handle and leaves it open. UserDB is cleaned with cleanDB rather than
     * deleteDB, and the closing onCreate call rebuilds the tables through each DoCreate.
     */
    public void deleteAll(SQLiteDatabase sql)
    {
        OrgListDB.deleteDB(sql);
        OrgGpListDB.deleteDB(sql);
        InviteListDB.deleteDB(sql);
        GateDB.deleteDB(sql);
        SendQueueDB.deleteDB(sql);
        ChatListDB.deleteDB(sql);

        UserDB.cleanDB(sql, _context);

        this.onCreate(sql);
    }

    /**
     * Opens its own writable handle and closes it once the clear and rebuild have finished.
     */
    public void deleteAll()
    {
        SQLiteDatabase sql = this.getWritableDatabase();

        deleteAll(sql);

        sql.close();
    }

    public SQLiteDatabase getReadDB() {
        return this.getReadableDatabase();
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        OrgListDB.DoCreate(db);
        OrgGpListDB.DoCreate(db);
        InviteListDB.DoCreate(db);
        GateDB.DoCreate(db);
        UserDB.DoCreate(db);
        SendQueueDB.DoCreate(db);
        ChatListDB.DoCreate(db);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // When the column is missing, returning here skips every DoUpgrade; SQLiteOpenHelper still
        // records the new version once onUpgrade returns, so these upgrades are not retried on the
        // next open.
        if (isColumnExists(db,"TblChatAccDtl","DispName") == false) {
            SharedPrefManager.setNeedRefreshDB(_context, true);
            return;
        }

        OrgListDB.DoUpgrade(db,oldVersion,newVersion);
        OrgGpListDB.DoUpgrade(db,oldVersion,newVersion);
        InviteListDB.DoUpgrade(db,oldVersion,newVersion);
        GateDB.DoUpgrade(db,oldVersion,newVersion);
        UserDB.DoUpgrade(db, oldVersion, newVersion);
        SendQueueDB.DoUpgrade(db, oldVersion, newVersion);
        ChatListDB.DoUpgrade(db,oldVersion,newVersion,_context);
    }

    /**
     * Binds the name as a parameter and returns true if any sqlite_master row has that tbl_name;
     * DISTINCT folds the table's own row and its index rows into one.
     */
    public static boolean isTableExists(String tableName, SQLiteDatabase mDatabase) {

        Cursor cursor = mDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
        if (cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Column names come from the statement itself, so this works on an empty table. The match
     * ignores case, so "dispname" finds "DispName". Returns false when no column matches.
     */
    public static boolean isColumnExists(SQLiteDatabase db, String szTblName, String szColName) {

        String sql = "select * from " + szTblName + " limit 1;";

        Cursor cur = db.rawQuery(sql, null);
        String[] szCols = cur.getColumnNames();
        cur.close();
        boolean bFound = false;

        String s = szColName.toLowerCase();

        for(int i=0 ; i < szCols.length ; i++) {
            if (szCols[i].toLowerCase().equals(s)) bFound = true;
        }
        return bFound;
    }
}
