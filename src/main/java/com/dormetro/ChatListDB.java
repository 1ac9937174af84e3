package com.dormetro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dormetro.utility.Comm;
import com.dormetro.utility.EncUtil;
import com.dormetro.utility.JK;
import com.dormetro.utility.MainDB;
import com.dormetro.utility.PhoneContact;
import com.dormetro.utility.Storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListDB extends MainDB {
    public static final int CHAT_MSG_FLOW_NON = 0;
    public static final int CHAT_MSG_FLOW_ADMIN_TO_POST = 1;
    public static final int CHAT_MSG_FLOW_ADMIN_TO_USER = 2;
    public static final int CHAT_MSG_FLOW_USER_TO_ADMIN = 3;

    public static final int CHAT_ACC_TYPE_NON = 0;
    public static final int CHAT_ACC_TYPE_CHAT = 1;
    public static final int CHAT_ACC_TYPE_GROUP = 2;
    public static final int CHAT_ACC_TYPE_POST_CHAT = 3;
    public static final int CHAT_ACC_TYPE_FRIEND_DOWNLOAD = 4;


    /**
     * These action flags are bits that can be combined with OR. updateActionTime tests them with a
     * bitwise AND.
     */
    public static final long CHAT_ACTION_TYPE_RECV_MSG=1;
    public static final long CHAT_ACTION_TYPE_READ_MSG=2;
    public static final long CHAT_ACTION_TYPE_READ_TYPING=4;
    public static final long CHAT_ACTION_TYPE_READ_STOP_TYPING=8;

    /**
     * Placeholder chat message ID for rows queued locally and not yet confirmed by the server.
     * Using Long.MAX_VALUE puts them after every real ID in an ID-descending sort, such as the one
     * in getChatLastMsg.
     */
    static final public long CHAT_MSG_ID_UN_SEND = Long.MAX_VALUE;
    public static final int MSGTYPE_MESSAGE=1;
    public static final int MSGTYPE_IMAGE=2;
    public static final int MSGTYPE_AUDIO=3;
    public static final int MSGTYPE_VIDEO=4;
    public static final int MSGTYPE_DOC=5;
    public static final int MSGTYPE_MAP=6;
    public static final int MSGTYPE_HTML=7;
    /**
     * Message types at 21 and above are system or local entries. Unread counts filter with "< 21"
     * and last-message lookups with "<= MSGTYPE_HTML", so any new user-visible type must stay at 7
     * or below.
     */
    public static final int MSGTYPE_SYS_ACC_HDR_GROUP_CREATED=21;
    public static final int MSGTYPE_SYS_ACC_HDR_CHAT_CREATED=22;
    public static final int MSGTYPE_GROUP_MEMBER_ADD=23;
    public static final int MSGTYPE_GROUP_MEMBER_DEL=24;
    public static final int MSGTYPE_LOCAL_MSG_TOP=25;
    public static final int MSGTYPE_SYS_ACC_DTL_GROUP_ADD=26;
    /**
     * Accounts with at most this many members are included in getChatAccHdrDtlDiffID's
     * member-count check.
     */
    public static final int MAX_CHAT_FULL_DTL=6;

    // All Static variables
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_CHAT_ACC_HDR = "TblChatAccHdr";
    public static final String TABLE_CHAT_ACC_ME_HDR = "TblChatAccMeHdr";
    public static final String TABLE_CHAT_ACC_DTL = "TblChatAccDtl";
    public static final String TABLE_CHAT_MSG = "TblChatMsg";


    // Lables table chatacchdr Names
    private static final String KEY_DBID = "dbid";
    public static final String KEY_CHAT_ACC_HDR_ID = "ChatAccHdrID";
    public static final String KEY_CHAT_ACC_HDR_NAME = "ChatAccHdrName";
    private static final String KEY_CHAT_ACC_HDR_ACC_TYPE = "ChatAccType";
    private static final String KEY_CHAT_ACC_HDR_TNFILE_TOKEN = "TNFileToken";
    private static final String KEY_CHAT_ACC_HDR_FSFILE_TOKEN = "FSFileToken";
    private static final String KEY_CHAT_ACC_HDR_CSFILE_TOKEN = "CSFileToken";
    private static final String KEY_CHAT_ACC_HDR_PARENT_ID = "ChatAccHdrParentID";
    private static final String KEY_CHAT_ACC_HDR_SYSTEM_ROW_STATUS = "SystemRowStatus";
    private static final String KEY_CHAT_ACC_HDR_EXPIRE_TIME = "ExpireTime";
    private static final String KEY_CHAT_ACC_HDR_ROWVERSION = "RowVersion";
    private static final String KEY_CHAT_ACC_HDR_OA_ID = "OAID";
    public static final String KEY_CHAT_ACC_HDR_DELETE_TIME = "DeleteTime";
    private static final String KEY_CHAT_ACC_HDR_LAST_MSG_SVR_TIME = "LastMsgSvrTime";
    private static final String KEY_CHAT_ACC_HDR_NOTICE = "Notice";
    private static final String KEY_CHAT_ACC_HDR_TOTAL_DTL = "TotalDtl";
    private static final String KEY_CHAT_ACC_HDR_UNREAD_COUNT = "UnReadCount";
    private static final String KEY_CHAT_ACC_HDR_LAST_MSG_ID = "LastChatMsgID";
    private static final String KEY_CHAT_ACC_HDR_LAST_MSG_TYPE = "LastMsgType";
    private static final String KEY_CHAT_ACC_HDR_LAST_MSG_TEXT = "LastMsgText";
    private static final String KEY_CHAT_ACC_HDR_PC_IS_SINGLE_MEMBER = "IsSingleMember";
    private static final String KEY_CHAT_ACC_HDR_PC_HDR_NAME = "PostChatHdrName";


    // Lables table chat Names
    public static final String KEY_CHAT_MSG_CHAT_ID = "ChatMsgID";
    private static final String KEY_CHAT_MSG_FROM_USER_ID = "FromUserID";
    private static final String KEY_CHAT_MSG_TO_USER_ID = "ToUserID";
    private static final String KEY_CHAT_MSG_FLOW_TYPE = "FlowType";
    private static final String KEY_CHAT_MSG_SEND_REFID = "SendRefID";
    private static final String KEY_CHAT_MSG_SVR_CREATE_TIME = "SvrCreateTime";
    private static final String KEY_CHAT_MSG_MESSAGE = "TextMsg";
    private static final String KEY_CHAT_MSG_DELETE_USER = "DeleteUser";
    private static final String KEY_CHAT_MSG_MSGTYPE = "MsgType";
    private static final String KEY_CHAT_MSG_TN_FILE_TOKEN = "TNFileToken";
    private static final String KEY_CHAT_MSG_FS_FILE_TOKEN = "FSFileToken";
    private static final String KEY_CHAT_MSG_CS_FILE_TOKEN = "CSFileToken";
    private static final String KEY_CHAT_MSG_TN_FILESIZE = "SizeTN";
    private static final String KEY_CHAT_MSG_FS_FILESIZE = "SizeFS";
    private static final String KEY_CHAT_MSG_CS_FILESIZE = "SizeCS";
    private static final String KEY_CHAT_MSG_FS_FILE_NAME = "FileNameFS";
    private static final String KEY_CHAT_MSG_CS_FILE_NAME = "FileNameCS";

    private static final String KEY_CHAT_MSG_IMG_WIDTH = "ImgWidth";
    private static final String KEY_CHAT_MSG_IMG_HEIGHT = "ImgHeight";
    private static final String KEY_CHAT_MSG_LOC_X = "LocX";
    private static final String KEY_CHAT_MSG_LOC_Y = "LocY";
    private static final String KEY_CHAT_MSG_JSON_FILE = "JsonSendFile";
    private static final String KEY_CHAT_MSG_JSON_DATA = "JsonSendData";
    private static final String KEY_CHAT_MSG_DURATION = "Duration";
    private static final String KEY_CHAT_MSG_ORIGIN_USER_ID = "OriginUserID";
    private static final String KEY_CHAT_MSG_ROWVERSION = "RowVersion";
    private static final String KEY_CHAT_MSG_BURN_TIME = "BurnTime";
    private static final String KEY_CHAT_MSG_LOCAL_TIME = "LocalTime";
    private static final String KEY_CHAT_MSG_VOICE_READ = "VoiceRead";
    private static final String KEY_CHAT_MSG_VOICE_UNSAVE = "VoiceReadUnsave";
    private static final String KEY_CHAT_MSG_VOICE_MY_READ = "VoiceMyRead";
    private static final String KEY_CHAT_MSG_SENDING_TIME = "SendingTime";


    // Lables Chat acc dtl Names
    public static final String KEY_CHAT_ACC_DTL_ID = "ChatAccDtlID";
    private static final String KEY_CHAT_ACC_DTL_INDEX = "DtlIndex";
    private static final String KEY_CHAT_ACC_DTL_USER_ID = "UserID";
    public static final String KEY_CHAT_ACC_DTL_LEVEL = "ChatAccDtlLevel";
    private static final String KEY_CHAT_ACC_DTL_ROWVERSION = "RowVersion";
    private static final String KEY_CHAT_ACC_DTL_DELETETIME = "DeleteTime";
    private static final String KEY_CHAT_ACC_DTL_READ_TIME = "ReadTime";
    private static final String KEY_CHAT_ACC_DTL_RECV_TIME = "RecvTime";
    private static final String KEY_CHAT_ACC_DTL_BLOCK_USER_ID = "BlockUserID";
    private static final String KEY_CHAT_ACC_DTL_READ_ONLY = "ReadOnly";
    public static final String KEY_CHAT_ACC_DTL_DISP_NAME = "DispName";


    // Lables Chat acc ME hdr Names
    private static final String KEY_CHAT_ACC_ME_HDR_MSG_CLEAR_MSG_ID = "MsgClearMsgID";
    private static final String KEY_CHAT_ACC_ME_HDR_MUTE_NOTIFY = "MuteNotify";
    private static final String KEY_CHAT_ACC_ME_HDR_NOTIFY_SOUND = "NotifySound";
    private static final String KEY_CHAT_ACC_ME_HDR_ROWVERSION = "RowVersion";

    private static final String KEY_CHAT_ACC_ME_HDR_PRIVATE_ALIAS = "PrivateAlias";
    private static final String KEY_CHAT_ACC_ME_HDR_PRIVATE_CODE = "PrivateCode";
    private static final String KEY_CHAT_ACC_ME_HDR_PRIVATE_NOTIFY_ALIAS = "PrivateNotifyAlias";
    private static final String KEY_CHAT_ACC_ME_HDR_TNFILE_TOKEN = "TNFileToken";
    private static final String KEY_CHAT_ACC_ME_HDR_FSFILE_TOKEN = "FSFileToken";
    private static final String KEY_CHAT_ACC_ME_HDR_CSFILE_TOKEN = "CSFileToken";
    private static final String KEY_CHAT_ACC_ME_HDR_HIDE_HDR = "HideHdr";


    public Context _context;

    public ChatListDB(Context context) {
        super(context);
        _context = context;
    }


    // Labels table record
    public static class ChatAccHdrItem implements Cloneable {
        public long _lChatAccHdrID;
        public long _dbid;
        public int _ChatAccType;
        public String _szChatAccHdrName;
        public String _szTNFileToken;
        public String _szFSFileToken;
        public String _szCSFileToken;
        public int _SystemRowStatus;
        public long _lExpireTime;
        public long _lRowVersion;
        public long _lDeleteTime;
        public long _lLastMsgSvrTime;
        public long _lChatAccHdrParentID;
        public String _szNotice;
        public int _nTotalDtl;
        public int _nUnRead;
        public long _lLastChatMsgID;
        public int _nLastMsgType;
        public String _szLastMsgText;
        public boolean _bPostChatSingleMember;
        public String _szChatAccPostChatName;
        public long _lSingleChatUserID;
        public long _lPostChatMemberChildID;
        public String _szChatAccDispTime;

        public int _nDtlLevel;
        public long _lAdpChatAccHdrID;
        public ChatAccAdapter.ViewHolder _viewHolder;


        @Override
        public String toString() {
            return Long.toString(_lChatAccHdrID);
        }

        /**
         * Makes a shallow copy, so the copy and the original share the same _viewHolder and the
         * same string references.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }


    public static class ChatAccDtlItem {
        public long _dbid;
        public long _lChatAccHdrID;
        public long _lChatAccDtlID;
        public int _nIndex;
        public long _lUserID;
        public long _lChatDtlLevel;
        public long _lRowVersion;
        public long _lDeleteTime;
        public long _lReadTime;
        public long _lRecvTime;
        public long _lBlockUserID;
        public boolean _bReadOnly;
        public String _szDispName;
        public String _szUserTNFileToken;
        private String _szUserName;

        @Override
        public String toString() {
            return Long.toString(_lChatAccDtlID);
        }

        /**
         * ChatDtlLevel is a bit mask: 1 admin, 2 official, 4 member, 8 group admin. Some queries
         * compare the whole value to 4, which matches only rows where the member bit is the only
         * bit set.
         */
        public Boolean IsPostChatAdmin() {
            return (_lChatDtlLevel & 1) != 0;
        }

        public Boolean IsPostChatOfficial() {
            return (_lChatDtlLevel & 2) != 0;
        }

        public Boolean IsPostChatMember() {
            return (_lChatDtlLevel & 4) != 0;
        }

        public Boolean IsGroupAdmin() {
            return (_lChatDtlLevel & 8) != 0;
        }

        /**
         * Works out the name once and caches it. The order is: phone contact name first, then the
         * display name stored on the row, then the UserDB name. Each fallback is used only when
         * the previous one is empty.
         */
        public String getUserName(Context context) {
            if (_szUserName == null || _szUserName.length() == 0) {
                _szUserName = PhoneContact.getContactNameByUserID(context, _lUserID);
                // Has no null check here, so this relies on getContactNameByUserID returning a
                // non-null string.
                if (_szUserName.length() == 0) {
                    _szUserName = _szDispName;
                    if (_szUserName.length() == 0) {
                        UserDB db = new UserDB(context);
                        _szUserName = db.getUserName(_lUserID);
                    }
                }
            }
            return _szUserName;
        }
        /**
         * Caches the thumbnail token from UserDB the first time it is asked for.
         */
        public String getTNFileToken(Context context) {
            if (_szUserTNFileToken == null || _szUserTNFileToken.length() == 0) {
                UserDB db = new UserDB(context);
                _szUserTNFileToken = db.getTNFileToken(_lUserID);
            }
            return _szUserTNFileToken;
        }
    }

    public static class ChatAccMeHdrItem {
        public long _dbid;
        public long _lChatAccHdrID;
        public long _lChatAccDtlID;
        public long _lUserID;

        public long _lRowVersion;
        public long _lMsgClearMsgID;
        public boolean _bMuteNotify;
        public String _szNotifySound;
        public String _szPrivateAlias;
        public String _szPrivateCodes;
        public String _szPrivateNotifyAlias;
        public String _szTNFileToken;
        public String _szFSFileToken;
        public String _szCSFileToken;

        @Override
        public String toString() {
            return Long.toString(_lChatAccDtlID);
        }

    }

    public static class PostChatMemberDtl {
        public long _lChatAccDtlLevel;
        public long _lChatAccHdrID;
        public String _szPhoneNum;
        public String _szPhoneUserName;
        public String _szTNFileToken;
        public String _szUserName;
    }

    /**
     * Drops all four chat tables. The data is lost, and DoCreate has to run afterwards to rebuild
     * them.
     */
    public static void deleteDB(SQLiteDatabase db) {
        // Drop older table if existed
        String szSQL = "DROP TABLE IF EXISTS " + TABLE_CHAT_MSG;
        db.execSQL(szSQL);

        // Drop older table if existed
        szSQL = "DROP TABLE IF EXISTS " + TABLE_CHAT_ACC_HDR;
        db.execSQL(szSQL);

        // Drop older table if existed
        szSQL = "DROP TABLE IF EXISTS " + TABLE_CHAT_ACC_ME_HDR;
        db.execSQL(szSQL);

        // Drop older table if existed
        szSQL = "DROP TABLE IF EXISTS " + TABLE_CHAT_ACC_DTL;
        db.execSQL(szSQL);
    }

    /**
     * Creates each table only if it is missing, so it is safe to call on a database that already
     * exists. Because readers map columns by position, the column order here must not change.
     */
    public static void DoCreate(SQLiteDatabase db) {
        String CREATE_TABLE;

        // Chat Hdr table create statement
        if (!isTableExists(TABLE_CHAT_ACC_HDR, db)) {
            CREATE_TABLE = "CREATE TABLE " + TABLE_CHAT_ACC_HDR + "("
                    + KEY_DBID + " INTEGER PRIMARY KEY,"
                    + KEY_CHAT_ACC_HDR_ID + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_ACC_TYPE + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_NAME + " TEXT,"
                    + KEY_CHAT_ACC_HDR_TNFILE_TOKEN + " TEXT,"
                    + KEY_CHAT_ACC_HDR_FSFILE_TOKEN + " TEXT,"
                    + KEY_CHAT_ACC_HDR_CSFILE_TOKEN + " TEXT,"
                    + KEY_CHAT_ACC_HDR_SYSTEM_ROW_STATUS + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_EXPIRE_TIME + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_ROWVERSION + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_OA_ID + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_DELETE_TIME + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_LAST_MSG_SVR_TIME + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_PARENT_ID + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_NOTICE + " TEXT,"
                    + KEY_CHAT_ACC_HDR_TOTAL_DTL + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_UNREAD_COUNT + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_LAST_MSG_ID + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_LAST_MSG_TYPE + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_LAST_MSG_TEXT + " TEXT,"
                    + KEY_CHAT_ACC_HDR_PC_IS_SINGLE_MEMBER + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_PC_HDR_NAME + " TEXT"
                    + ")";
            db.execSQL(CREATE_TABLE);
        }

        // Chat Me Hdr table create statement
        if (!isTableExists(TABLE_CHAT_ACC_ME_HDR, db)) {
            CREATE_TABLE = "CREATE TABLE " + TABLE_CHAT_ACC_ME_HDR + "("
                    + KEY_DBID + " INTEGER PRIMARY KEY,"
                    + KEY_CHAT_ACC_HDR_ID + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_ID + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_USER_ID + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_ROWVERSION + " INTEGER,"

                    + KEY_CHAT_ACC_ME_HDR_MSG_CLEAR_MSG_ID + " INTEGER,"
                    + KEY_CHAT_ACC_ME_HDR_MUTE_NOTIFY + " INTEGER,"
                    + KEY_CHAT_ACC_ME_HDR_NOTIFY_SOUND + " TEXT,"
                    + KEY_CHAT_ACC_ME_HDR_PRIVATE_ALIAS + " TEXT,"
                    + KEY_CHAT_ACC_ME_HDR_PRIVATE_CODE + " TEXT,"
                    + KEY_CHAT_ACC_ME_HDR_PRIVATE_NOTIFY_ALIAS + " TEXT,"
                    + KEY_CHAT_ACC_ME_HDR_TNFILE_TOKEN + " TEXT,"
                    + KEY_CHAT_ACC_ME_HDR_FSFILE_TOKEN + " TEXT,"
                    + KEY_CHAT_ACC_ME_HDR_CSFILE_TOKEN + " TEXT,"
                    + KEY_CHAT_ACC_ME_HDR_HIDE_HDR + " INTEGER"
                    + ")";
            db.execSQL(CREATE_TABLE);
        }

        // Chat Hdr Dtl table create statement
        if (!isTableExists(TABLE_CHAT_ACC_DTL, db)) {
            CREATE_TABLE = "CREATE TABLE " + TABLE_CHAT_ACC_DTL + "("
                    + KEY_DBID + " INTEGER PRIMARY KEY,"
                    + KEY_CHAT_ACC_HDR_ID + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_ID + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_INDEX + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_USER_ID + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_LEVEL + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_ROWVERSION + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_DELETETIME + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_READ_TIME + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_RECV_TIME + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_BLOCK_USER_ID + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_READ_ONLY + " INTEGER,"
                    + KEY_CHAT_ACC_DTL_DISP_NAME + " TEXT"
                    + ")";
            db.execSQL(CREATE_TABLE);
        }

        // Chat message table create statement
        if (!isTableExists(TABLE_CHAT_MSG, db)) {
            CREATE_TABLE = "CREATE TABLE " + TABLE_CHAT_MSG + "("
                    + KEY_DBID + " INTEGER PRIMARY KEY,"
                    + KEY_CHAT_MSG_CHAT_ID + " INTEGER,"
                    + KEY_CHAT_ACC_HDR_ID + " INTEGER,"

                    + KEY_CHAT_MSG_FROM_USER_ID + " INTEGER,"
                    + KEY_CHAT_MSG_TO_USER_ID + " INTEGER,"
                    + KEY_CHAT_MSG_FLOW_TYPE + " INTEGER,"
                    + KEY_CHAT_MSG_SEND_REFID + " INTEGER,"
                    + KEY_CHAT_MSG_MSGTYPE + " INTEGER,"
                    + KEY_CHAT_MSG_LOC_X + " REAL,"
                    + KEY_CHAT_MSG_LOC_Y + " REAL,"

                    + KEY_CHAT_MSG_JSON_DATA + " TEXT,"
                    + KEY_CHAT_MSG_JSON_FILE + " TEXT,"
                    + KEY_CHAT_MSG_SVR_CREATE_TIME + " INTEGER,"
                    + KEY_CHAT_MSG_DELETE_USER + " INTEGER,"
                    + KEY_CHAT_MSG_MESSAGE + " TEXT,"

                    + KEY_CHAT_MSG_TN_FILE_TOKEN + " TEXT,"
                    + KEY_CHAT_MSG_FS_FILE_TOKEN + " TEXT,"
                    + KEY_CHAT_MSG_CS_FILE_TOKEN + " TEXT,"
                    + KEY_CHAT_MSG_TN_FILESIZE + " INTEGER,"
                    + KEY_CHAT_MSG_FS_FILESIZE + " INTEGER,"
                    + KEY_CHAT_MSG_CS_FILESIZE + " INTEGER,"
                    + KEY_CHAT_MSG_IMG_WIDTH + " INTEGER,"
                    + KEY_CHAT_MSG_IMG_HEIGHT + " INTEGER,"
                    + KEY_CHAT_MSG_DURATION + " INTEGER,"
                    + KEY_CHAT_MSG_ORIGIN_USER_ID + " INTEGER,"
                    + KEY_CHAT_MSG_ROWVERSION + " INTEGER,"
                    + KEY_CHAT_MSG_BURN_TIME + " INTEGER,"
                    + KEY_CHAT_MSG_LOCAL_TIME + " INTEGER,"
                    + KEY_CHAT_MSG_VOICE_READ + " INTEGER,"
                    + KEY_CHAT_MSG_VOICE_UNSAVE + " INTEGER,"
                    + KEY_CHAT_MSG_VOICE_MY_READ + " INTEGER,"

                    + KEY_CHAT_MSG_FS_FILE_NAME + " TEXT,"
                    + KEY_CHAT_MSG_CS_FILE_NAME + " TEXT,"
                    + KEY_CHAT_MSG_SENDING_TIME + " INTEGER"
                    + ")";
            db.execSQL(CREATE_TABLE);
        }
    }

    /**
     * Each step checks whether its column already exists before adding it, so the upgrade can run
     * more than once and ignores oldVersion and newVersion. New columns are appended at the end of
     * the table, which keeps the column positions that the readers expect.
     */
    public static void DoUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {
        String szSQL;
        if (!isColumnExists(db, TABLE_CHAT_MSG, KEY_CHAT_MSG_FS_FILE_NAME)) {
            szSQL = "ALTER TABLE  " + TABLE_CHAT_MSG + " ADD " + KEY_CHAT_MSG_FS_FILE_NAME + " TEXT";
            db.execSQL(szSQL);

            szSQL = "ALTER TABLE  " + TABLE_CHAT_MSG + " ADD " + KEY_CHAT_MSG_CS_FILE_NAME + " TEXT";
            db.execSQL(szSQL);

            // Back-fills '' so that rows existing before the upgrade never hold NULL in these
            // columns.
            szSQL = "Update  " + TABLE_CHAT_MSG + " SET " + KEY_CHAT_MSG_FS_FILE_NAME + "='',"+KEY_CHAT_MSG_CS_FILE_NAME +"=''";
            db.execSQL(szSQL);

        }
        if (!isColumnExists(db, TABLE_CHAT_MSG, KEY_CHAT_MSG_SENDING_TIME)) {
            szSQL = "ALTER TABLE  " + TABLE_CHAT_MSG + " ADD " + KEY_CHAT_MSG_SENDING_TIME + " INTEGER";
            db.execSQL(szSQL);
            db.execSQL("Update "+ ChatListDB.TABLE_CHAT_MSG+" set " + KEY_CHAT_MSG_SENDING_TIME + "=0");
        }

        if (!isColumnExists(db, TABLE_CHAT_ACC_ME_HDR, KEY_CHAT_ACC_ME_HDR_HIDE_HDR)) {
            szSQL = "ALTER TABLE  " + TABLE_CHAT_ACC_ME_HDR + " ADD " + KEY_CHAT_ACC_ME_HDR_HIDE_HDR + " INTEGER";
            db.execSQL(szSQL);
            db.execSQL("Update "+ ChatListDB.TABLE_CHAT_ACC_ME_HDR+" set " + KEY_CHAT_ACC_ME_HDR_HIDE_HDR + "=0");
        }


        // Only LastMsgType is checked, but four columns are added together. If LastMsgType is
        // already present, the other three are assumed to be present as well.
        if (!isColumnExists(db, TABLE_CHAT_ACC_HDR, KEY_CHAT_ACC_HDR_LAST_MSG_TYPE)) {
            szSQL = "ALTER TABLE  " + TABLE_CHAT_ACC_HDR + " ADD " + KEY_CHAT_ACC_HDR_LAST_MSG_TYPE + " INTEGER";
            db.execSQL(szSQL);
            szSQL = "ALTER TABLE  " + TABLE_CHAT_ACC_HDR + " ADD " + KEY_CHAT_ACC_HDR_LAST_MSG_TEXT + " TEXT";
            db.execSQL(szSQL);
            szSQL = "ALTER TABLE  " + TABLE_CHAT_ACC_HDR + " ADD " + KEY_CHAT_ACC_HDR_PC_IS_SINGLE_MEMBER + " INTEGER";
            db.execSQL(szSQL);
            szSQL = "ALTER TABLE  " + TABLE_CHAT_ACC_HDR + " ADD " + KEY_CHAT_ACC_HDR_PC_HDR_NAME + " TEXT";
            db.execSQL(szSQL);
        }

        if (!isColumnExists(db, TABLE_CHAT_ACC_DTL, KEY_CHAT_ACC_DTL_DISP_NAME)) {
            szSQL = "ALTER TABLE  " + TABLE_CHAT_ACC_DTL + " ADD " + KEY_CHAT_ACC_DTL_DISP_NAME + " TEXT";
            db.execSQL(szSQL);
            szSQL = "UPDATE  " + TABLE_CHAT_ACC_DTL + " SET " + KEY_CHAT_ACC_DTL_DISP_NAME + "=''";
            db.execSQL(szSQL);
        }
    }


    /**
     * Queues an outgoing message with the un-sent placeholder ID and server time 0. It then
     * refreshes the header's last-message summary and returns the row it just inserted.
     */
    public ChatListAdapter.ChatListItem addSendChatQueue(long lChatAccHdrID, long lFromUserID, long lToUserID, int FlowType, long lSendRefID,
                                                     int nMsgType, String szJsonData,String szJsonFile, String szMsg, double fLocX, double fLocY, String szFileNameTN, String szFileNameFS, String szFileNameCS, long sizeTN, long sizeFS, long sizeCS, String szFSFileName, String szCSFileName,
                                                     long lImgWidth, long lImgHeight, long lDuration, long lOriginUserID, boolean bSendingTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_CHAT_ID, CHAT_MSG_ID_UN_SEND);
        values.put(KEY_CHAT_ACC_HDR_ID, lChatAccHdrID);
        values.put(KEY_CHAT_MSG_FROM_USER_ID, lFromUserID);
        values.put(KEY_CHAT_MSG_TO_USER_ID, lToUserID);
        values.put(KEY_CHAT_MSG_FLOW_TYPE, FlowType);
        values.put(KEY_CHAT_MSG_SEND_REFID, lSendRefID);

        values.put(KEY_CHAT_MSG_JSON_DATA, szJsonData);
        values.put(KEY_CHAT_MSG_JSON_FILE, szJsonFile);

        // This overwrites the szJsonFile value put two lines above, so the JSON file column is
        // always stored empty by this method.
        values.put(KEY_CHAT_MSG_JSON_FILE, "");


        values.put(KEY_CHAT_MSG_DELETE_USER, 0L);
        values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, 0L);

        values.put(KEY_CHAT_MSG_MSGTYPE, nMsgType);
        values.put(KEY_CHAT_MSG_MESSAGE, szMsg);


        values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, szFileNameTN);
        values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, szFileNameFS);
        values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, szFileNameCS);
        values.put(KEY_CHAT_MSG_TN_FILESIZE, sizeTN);
        values.put(KEY_CHAT_MSG_FS_FILESIZE, sizeFS);
        values.put(KEY_CHAT_MSG_CS_FILESIZE, sizeCS);
        values.put(KEY_CHAT_MSG_IMG_WIDTH, lImgWidth);
        values.put(KEY_CHAT_MSG_IMG_HEIGHT, lImgHeight);
        values.put(KEY_CHAT_MSG_DURATION, lDuration);
        values.put(KEY_CHAT_MSG_ORIGIN_USER_ID, lOriginUserID);
        values.put(KEY_CHAT_MSG_LOC_X, fLocX);
        values.put(KEY_CHAT_MSG_LOC_Y, fLocY);
        values.put(KEY_CHAT_MSG_ROWVERSION, 0L);
        values.put(KEY_CHAT_MSG_BURN_TIME, 0L);
        values.put(KEY_CHAT_MSG_LOCAL_TIME, System.currentTimeMillis());
        values.put(KEY_CHAT_MSG_VOICE_READ, 0);
        values.put(KEY_CHAT_MSG_FS_FILE_NAME, szFSFileName);
        values.put(KEY_CHAT_MSG_CS_FILE_NAME, szCSFileName);
        // A non-zero sending time marks the row as in flight. getUnsendJson skips such a row for
        // 60 seconds.
        values.put(KEY_CHAT_MSG_SENDING_TIME, bSendingTime ? System.currentTimeMillis():0L);

        // Inserting Row
        long ldbid = db.insert(TABLE_CHAT_MSG, null, values);
        //id is the auto increment ID
        db.close();

        addChatAccMsgInfo(lChatAccHdrID, 0);
        // The database was closed above, so addChatAccMsgInfo and getChat each open their own
        // connection.
        return getChat("select * from " + TABLE_CHAT_MSG + " where dbid=" + ldbid).get(0);
    }

    /**
     * Recomputes the header summary: unread count, last message ID, type, text and time. With a
     * parent ID of 0, it looks up the paired post-chat header, and when one exists both headers
     * are updated to the same values.
     */
    public void addChatAccMsgInfo(long lChatAccHdrID, long lParentChatAccHdrID) {
        long lOtherHdrID;
        if (lParentChatAccHdrID == 0)
            lOtherHdrID = getPostChatSingleMemberOtherHdrID(lChatAccHdrID);
        else
            lOtherHdrID = lParentChatAccHdrID;
        ChatListAdapter.ChatListItem chatItem = getChatLastMsg(lChatAccHdrID, lOtherHdrID);
        if (chatItem == null)
            return;
        // A system or local last message leaves the summary unchanged.
        if (chatItem._nMsgType >= MSGTYPE_SYS_ACC_HDR_GROUP_CREATED)
            return;

        int nUnRead = getChatUnReadMsgCount(lChatAccHdrID, lOtherHdrID);

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_ACC_HDR_UNREAD_COUNT, nUnRead);
        values.put(KEY_CHAT_ACC_HDR_LAST_MSG_ID, chatItem._lChatMsgID);
        values.put(KEY_CHAT_ACC_HDR_LAST_MSG_TYPE, chatItem._nMsgType);
        values.put(KEY_CHAT_ACC_HDR_LAST_MSG_TEXT, chatItem._szMsg);
        // A server time of 0 means the message has not been sent yet. It is stored as
        // Long.MAX_VALUE so that the account sorts as the newest one.
        values.put(KEY_CHAT_ACC_HDR_LAST_MSG_SVR_TIME, chatItem._lSvrCreateTime == 0 ? Long.MAX_VALUE : chatItem._lSvrCreateTime);

        if (lOtherHdrID > 0)
            db.update(TABLE_CHAT_ACC_HDR, values, KEY_CHAT_ACC_HDR_ID + " IN ( ?,?) ", new String[]{String.valueOf(lChatAccHdrID), String.valueOf(lOtherHdrID)});
        else
            db.update(TABLE_CHAT_ACC_HDR, values, KEY_CHAT_ACC_HDR_ID + " = ? ", new String[]{String.valueOf(lChatAccHdrID)});
        values.clear();
        db.close();
    }

    /**
     * Same as addSendChatQueue but with the type fixed to image. The sending time is always set,
     * so the row counts as in flight straight away.
     */
    public ChatListAdapter.ChatListItem addSendChatQueueImg(long lChatAccHdrID, long lFromUserID, long lToUserID, int FlowType, long lSendRefID,
                                                        String szJsonData,String szJsonFile, String szMsg, String szFileNameTN, String szFileNameFS, String szFileNameCS, String szRecFileNameFS, String szRecFileNameCS, long sizeTN, long sizeFS, long sizeCS,
                                                        long lImgWidth, long lImgHeight, long lOriginUserID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_CHAT_ID, CHAT_MSG_ID_UN_SEND);
        values.put(KEY_CHAT_ACC_HDR_ID, lChatAccHdrID);
        values.put(KEY_CHAT_MSG_FROM_USER_ID, lFromUserID);
        values.put(KEY_CHAT_MSG_TO_USER_ID, lToUserID);
        values.put(KEY_CHAT_MSG_FLOW_TYPE, FlowType);
        values.put(KEY_CHAT_MSG_SEND_REFID, lSendRefID);

        values.put(KEY_CHAT_MSG_JSON_DATA, szJsonData);
        values.put(KEY_CHAT_MSG_JSON_FILE, szJsonFile);

        values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, 0L);
        values.put(KEY_CHAT_MSG_DELETE_USER, 0L);

        values.put(KEY_CHAT_MSG_MSGTYPE, MSGTYPE_IMAGE);
        values.put(KEY_CHAT_MSG_MESSAGE, szMsg);
        values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, szFileNameTN);
        values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, szFileNameFS);
        values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, szFileNameCS);
        values.put(KEY_CHAT_MSG_TN_FILESIZE, sizeTN);
        values.put(KEY_CHAT_MSG_FS_FILESIZE, sizeFS);
        values.put(KEY_CHAT_MSG_CS_FILESIZE, sizeCS);
        values.put(KEY_CHAT_MSG_IMG_WIDTH, lImgWidth);
        values.put(KEY_CHAT_MSG_IMG_HEIGHT, lImgHeight);

        values.put(KEY_CHAT_MSG_ORIGIN_USER_ID, lOriginUserID);
        values.put(KEY_CHAT_MSG_ROWVERSION, 0L);
        values.put(KEY_CHAT_MSG_BURN_TIME, 0L);
        values.put(KEY_CHAT_MSG_LOCAL_TIME, System.currentTimeMillis());
        values.put(KEY_CHAT_MSG_VOICE_READ, 0);
        values.put(KEY_CHAT_MSG_FS_FILE_NAME, szRecFileNameFS);
        values.put(KEY_CHAT_MSG_CS_FILE_NAME, szRecFileNameCS);
        values.put(KEY_CHAT_MSG_SENDING_TIME, System.currentTimeMillis());

        // Inserting Row
        long ldbid = db.insert(TABLE_CHAT_MSG, null, values);
        //id is the auto increment ID
        db.close();

        addChatAccMsgInfo(lChatAccHdrID, 0);
        return getChat("select * from " + TABLE_CHAT_MSG + " where dbid=" + ldbid).get(0);
    }

    /**
     * For voice messages, only the FS slot holds the file. VoiceMyRead is set to 1 because the
     * sender has already heard their own recording.
     */
    public ChatListAdapter.ChatListItem addSendChatQueueAudio(long lChatAccHdrID, long lFromUserID, long lToUserID, int FlowType, long lSendRefID,
                                                          String szJsonData,String szJsonFile, String szFileName, String szRecFileName, long sizeFile, long lDuration, long lOriginUserID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_CHAT_ID, CHAT_MSG_ID_UN_SEND);
        values.put(KEY_CHAT_ACC_HDR_ID, lChatAccHdrID);
        values.put(KEY_CHAT_MSG_FROM_USER_ID, lFromUserID);
        values.put(KEY_CHAT_MSG_TO_USER_ID, lToUserID);
        values.put(KEY_CHAT_MSG_FLOW_TYPE, FlowType);
        values.put(KEY_CHAT_MSG_SEND_REFID, lSendRefID);

        values.put(KEY_CHAT_MSG_JSON_DATA, szJsonData);
        values.put(KEY_CHAT_MSG_JSON_FILE, szJsonFile);

        values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, 0L);
        values.put(KEY_CHAT_MSG_DELETE_USER, 0L);

        values.put(KEY_CHAT_MSG_MSGTYPE, MSGTYPE_AUDIO);
        values.put(KEY_CHAT_MSG_MESSAGE, "");
        values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, "");
        values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, szFileName);
        values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, "");
        values.put(KEY_CHAT_MSG_TN_FILESIZE, 0);
        values.put(KEY_CHAT_MSG_FS_FILESIZE, sizeFile);
        values.put(KEY_CHAT_MSG_CS_FILESIZE, 0);

        values.put(KEY_CHAT_MSG_DURATION, lDuration);
        values.put(KEY_CHAT_MSG_ORIGIN_USER_ID, lOriginUserID);
        values.put(KEY_CHAT_MSG_ROWVERSION, 0L);
        values.put(KEY_CHAT_MSG_BURN_TIME, 0L);
        values.put(KEY_CHAT_MSG_LOCAL_TIME, System.currentTimeMillis());
        values.put(KEY_CHAT_MSG_VOICE_READ, 0);
        values.put(KEY_CHAT_MSG_VOICE_UNSAVE, 0);
        values.put(KEY_CHAT_MSG_VOICE_MY_READ, 1);

        values.put(KEY_CHAT_MSG_FS_FILE_NAME, szRecFileName);
        values.put(KEY_CHAT_MSG_CS_FILE_NAME, "");
        values.put(KEY_CHAT_MSG_SENDING_TIME, System.currentTimeMillis());

        // Inserting Row
        long ldbid = db.insert(TABLE_CHAT_MSG, null, values);
        db.close();

        addChatAccMsgInfo(lChatAccHdrID, 0);
        return getChat("select * from " + TABLE_CHAT_MSG + " where dbid=" + ldbid).get(0);
    }

    public ChatListAdapter.ChatListItem addSendChatQueueVideo(long lChatAccHdrID, long lFromUserID, long lToUserID, int FlowType, long lSendRefID,
                                                          String szJsonData,String szJsonFile, String szMsg, String szFileName,String szRecFileName, long sizeFile, String szFileNameTN, long sizeTN, long lImgWidth, long lImgHeight,
                                                          long lDuration, long lOriginUserID) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_CHAT_ID, CHAT_MSG_ID_UN_SEND);
        values.put(KEY_CHAT_ACC_HDR_ID, lChatAccHdrID);
        values.put(KEY_CHAT_MSG_FROM_USER_ID, lFromUserID);
        values.put(KEY_CHAT_MSG_TO_USER_ID, lToUserID);
        values.put(KEY_CHAT_MSG_FLOW_TYPE, FlowType);
        values.put(KEY_CHAT_MSG_SEND_REFID, lSendRefID);

        values.put(KEY_CHAT_MSG_JSON_DATA, szJsonData);
        values.put(KEY_CHAT_MSG_JSON_FILE, szJsonFile);

        values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, 0L);
        values.put(KEY_CHAT_MSG_DELETE_USER, 0L);

        values.put(KEY_CHAT_MSG_MSGTYPE, MSGTYPE_VIDEO);
        values.put(KEY_CHAT_MSG_MESSAGE, szMsg);
        values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, szFileNameTN);
        values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, szFileName);
        values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, "");
        values.put(KEY_CHAT_MSG_TN_FILESIZE, sizeTN);
        values.put(KEY_CHAT_MSG_FS_FILESIZE, sizeFile);
        values.put(KEY_CHAT_MSG_CS_FILESIZE, 0);

        values.put(KEY_CHAT_MSG_IMG_WIDTH, lImgWidth);
        values.put(KEY_CHAT_MSG_IMG_HEIGHT, lImgHeight);
        values.put(KEY_CHAT_MSG_DURATION, lDuration);


        values.put(KEY_CHAT_MSG_ORIGIN_USER_ID, lOriginUserID);
        values.put(KEY_CHAT_MSG_ROWVERSION, 0L);
        values.put(KEY_CHAT_MSG_BURN_TIME, 0L);
        values.put(KEY_CHAT_MSG_LOCAL_TIME, System.currentTimeMillis());
        values.put(KEY_CHAT_MSG_VOICE_READ, 0);
        values.put(KEY_CHAT_MSG_FS_FILE_NAME, szRecFileName);
        values.put(KEY_CHAT_MSG_CS_FILE_NAME, "");
        values.put(KEY_CHAT_MSG_SENDING_TIME, System.currentTimeMillis());

        // Inserting Row
        long ldbid = db.insert(TABLE_CHAT_MSG, null, values);
        //id is the auto increment ID
        db.close();

        addChatAccMsgInfo(lChatAccHdrID, 0);
        return getChat("select * from " + TABLE_CHAT_MSG + " where dbid=" + ldbid).get(0);
    }

    /**
     * Documents use only the CS slot. The original file name goes into FileNameCS.
     */
    public ChatListAdapter.ChatListItem addSendChatQueueDoc(long lChatAccHdrID, long lFromUserID, long lToUserID, int FlowType, long lSendRefID,
                                                        String szJsonData,String szJsonFile, String szFileName, String szFileNameCS, long sizeCS, long lOriginUserID) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_CHAT_ID, CHAT_MSG_ID_UN_SEND);
        values.put(KEY_CHAT_ACC_HDR_ID, lChatAccHdrID);
        values.put(KEY_CHAT_MSG_FROM_USER_ID, lFromUserID);
        values.put(KEY_CHAT_MSG_TO_USER_ID, lToUserID);
        values.put(KEY_CHAT_MSG_FLOW_TYPE, FlowType);
        values.put(KEY_CHAT_MSG_SEND_REFID, lSendRefID);

        values.put(KEY_CHAT_MSG_JSON_DATA, szJsonData);
        values.put(KEY_CHAT_MSG_JSON_FILE, szJsonFile);

        values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, 0L);
        values.put(KEY_CHAT_MSG_DELETE_USER, 0L);

        values.put(KEY_CHAT_MSG_MSGTYPE, MSGTYPE_DOC);
        values.put(KEY_CHAT_MSG_MESSAGE, "");
        values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, "");
        values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, "");
        values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, szFileNameCS);
        values.put(KEY_CHAT_MSG_TN_FILESIZE, 0);
        values.put(KEY_CHAT_MSG_FS_FILESIZE, 0);
        values.put(KEY_CHAT_MSG_CS_FILESIZE, sizeCS);

        values.put(KEY_CHAT_MSG_IMG_WIDTH, 0);
        values.put(KEY_CHAT_MSG_IMG_HEIGHT, 0);

        values.put(KEY_CHAT_MSG_ORIGIN_USER_ID, lOriginUserID);
        values.put(KEY_CHAT_MSG_ROWVERSION, 0L);
        values.put(KEY_CHAT_MSG_BURN_TIME, 0L);
        values.put(KEY_CHAT_MSG_LOCAL_TIME, System.currentTimeMillis());
        values.put(KEY_CHAT_MSG_VOICE_READ, 0);
        values.put(KEY_CHAT_MSG_FS_FILE_NAME, "");
        values.put(KEY_CHAT_MSG_CS_FILE_NAME, szFileName);
        values.put(KEY_CHAT_MSG_SENDING_TIME, System.currentTimeMillis());

        // Inserting Row
        long ldbid = db.insert(TABLE_CHAT_MSG, null, values);
        //id is the auto increment ID
        db.close();

        addChatAccMsgInfo(lChatAccHdrID, 0);
        return getChat("select * from " + TABLE_CHAT_MSG + " where dbid=" + ldbid).get(0);
    }

    /**
     * Location messages keep their coordinates along with a thumbnail in the TN slot.
     */
    public ChatListAdapter.ChatListItem addSendChatQueueLocation(long lChatAccHdrID, long lFromUserID, long lToUserID, int FlowType, long lSendRefID,
                                                             String szJsonData,String szJsonFile,
                                                             double fLocX, double fLocY, String szFileNameTN, long sizeTN, long lImgWidth, long lImgHeight, long lOriginUserID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_CHAT_ID, CHAT_MSG_ID_UN_SEND);
        values.put(KEY_CHAT_ACC_HDR_ID, lChatAccHdrID);
        values.put(KEY_CHAT_MSG_FROM_USER_ID, lFromUserID);
        values.put(KEY_CHAT_MSG_TO_USER_ID, lToUserID);
        values.put(KEY_CHAT_MSG_FLOW_TYPE, FlowType);
        values.put(KEY_CHAT_MSG_SEND_REFID, lSendRefID);
        values.put(KEY_CHAT_MSG_JSON_DATA, szJsonData);
        values.put(KEY_CHAT_MSG_JSON_FILE, szJsonFile);

        values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, 0L);
        values.put(KEY_CHAT_MSG_DELETE_USER, 0L);

        values.put(KEY_CHAT_MSG_MSGTYPE, MSGTYPE_MAP);
        values.put(KEY_CHAT_MSG_MESSAGE, "");
        values.put(KEY_CHAT_MSG_LOC_X, fLocX);
        values.put(KEY_CHAT_MSG_LOC_Y, fLocY);
        values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, szFileNameTN);
        values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, "");
        values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, "");
        values.put(KEY_CHAT_MSG_TN_FILESIZE, sizeTN);
        values.put(KEY_CHAT_MSG_FS_FILESIZE, 0);
        values.put(KEY_CHAT_MSG_CS_FILESIZE, 0);
        values.put(KEY_CHAT_MSG_IMG_WIDTH, lImgWidth);
        values.put(KEY_CHAT_MSG_IMG_HEIGHT, lImgHeight);

        values.put(KEY_CHAT_MSG_ORIGIN_USER_ID, lOriginUserID);
        values.put(KEY_CHAT_MSG_ROWVERSION, 0L);
        values.put(KEY_CHAT_MSG_BURN_TIME, 0L);
        values.put(KEY_CHAT_MSG_LOCAL_TIME, System.currentTimeMillis());
        values.put(KEY_CHAT_MSG_VOICE_READ, 0);
        values.put(KEY_CHAT_MSG_FS_FILE_NAME, "");
        values.put(KEY_CHAT_MSG_CS_FILE_NAME, "");
        values.put(KEY_CHAT_MSG_SENDING_TIME, System.currentTimeMillis());

        // Inserting Row
        long ldbid = db.insert(TABLE_CHAT_MSG, null, values);
        //id is the auto increment ID
        db.close();

        addChatAccMsgInfo(lChatAccHdrID, 0);
        return getChat("select * from " + TABLE_CHAT_MSG + " where dbid=" + ldbid).get(0);
    }

    public class MyPostChatInfo {
        Long _lChatAccHdrID;
        Long _lLevel;
    };

    /**
     * Each array element is applied on its own. An element with a malformed entry is logged and
     * skipped, and the rest are still applied.
     */
    public void updateChatAccHdrItem(JSONArray jsonAry, boolean bUpdateReadTime, boolean bDel) {
        if (jsonAry.length() == 0)
            return;
        for (int i = 0; i < jsonAry.length(); i++) {
            try {
                JSONObject jsonObjTmp = jsonAry.getJSONObject(i);
                updateChatAccHdrItem(jsonObjTmp, bUpdateReadTime, false, bDel);
            } catch (JSONException e) {
                Comm.AppendLog(_context, "updateChatAccHdrItem", e);
                Log.e("------JSONException", e.toString());
            }
        }
    }

    public void updateChatAccMeHdrItem(JSONArray jsonAry) {
        if (jsonAry.length() == 0)
            return;
        for (int i = 0; i < jsonAry.length(); i++) {
            try {
                JSONObject jsonObjTmp = jsonAry.getJSONObject(i);
                updateChatAccMeHdrItem(jsonObjTmp, true, false);
            } catch (JSONException e) {
                Comm.AppendLog(_context, "updateChatAccMeHdrItem", e);
                Log.e("------JSONException", e.toString());
            }
        }
    }

    public void updateChatAccDtlItem(JSONArray jsonAry, boolean bDel) {
        if (jsonAry.length() == 0)
            return;
        for (int i = 0; i < jsonAry.length(); i++) {
            try {
                JSONObject jsonObjTmp = jsonAry.getJSONObject(i);
                updateChatAccDtlItem(jsonObjTmp, false, bDel);
            } catch (JSONException e) {
                Comm.AppendLog(_context, "updateChatAccDtlItem", e);
                Log.e("------JSONException", e.toString());
            }
        }
    }

    /**
     * Renames one-to-one and post-chat headers that the given user belongs to. The current user's
     * own ID is ignored.
     */
    public void XXXXupdateChatAccHdrName(long lUserID, String szPhoneNum, String szDispName, String szTNToken) {
        if(lUserID==Comm.getMyID(_context))
            return;
        String selectQuery = "select  "+ TABLE_CHAT_ACC_HDR+"."+KEY_CHAT_ACC_HDR_ID+", "+ TABLE_CHAT_ACC_HDR+"."+ KEY_CHAT_ACC_HDR_PARENT_ID+", "+ TABLE_CHAT_ACC_HDR+"."+ ChatListDB.KEY_CHAT_ACC_HDR_ACC_TYPE+" from " + TABLE_CHAT_ACC_HDR + " INNER JOIN  " + TABLE_CHAT_ACC_DTL +
                "  ON "+TABLE_CHAT_ACC_HDR+"."+KEY_CHAT_ACC_HDR_ID+"="+TABLE_CHAT_ACC_DTL+"."+KEY_CHAT_ACC_HDR_ID+" WHERE  "+TABLE_CHAT_ACC_DTL+"."+ KEY_CHAT_ACC_DTL_DELETETIME+"=0 " +
                " AND ("+TABLE_CHAT_ACC_HDR+"."+ ChatListDB.KEY_CHAT_ACC_HDR_ACC_TYPE+"="+ChatListDB.CHAT_ACC_TYPE_CHAT+" OR "+TABLE_CHAT_ACC_HDR+"."+ ChatListDB.KEY_CHAT_ACC_HDR_ACC_TYPE+"="+ChatListDB.CHAT_ACC_TYPE_POST_CHAT+")" +
                " AND "+TABLE_CHAT_ACC_HDR+"."+ KEY_CHAT_ACC_HDR_DELETE_TIME + "=" + 0
                + "  AND "+TABLE_CHAT_ACC_DTL+"."+ KEY_CHAT_ACC_DTL_USER_ID + "="+lUserID;
        List<Long> listChatAccHdrID=new ArrayList<>();
        List<Long> listChatAccParentID=new ArrayList<>();
        List<Long> listChatAccHdrType=new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                listChatAccHdrID.add(cursor.getLong(0));
                listChatAccParentID.add(cursor.getLong(1));
                listChatAccHdrType.add(cursor.getLong(2));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if(listChatAccHdrID.size()>0){
            String szHdrName;
            for(int i=0;i<listChatAccHdrID.size();i++) {
                // szHdrName is always empty at this point, so the display name is always the value
                // used.
                szHdrName = "";
                if (szHdrName.length() == 0)
                    szHdrName = szDispName;
                ContentValues values = new ContentValues();
                values.put(KEY_CHAT_ACC_HDR_NAME, szHdrName);
                // For post-chat, only child headers where the user's level is exactly 4 are
                // updated, and the token goes into the FS column. Other post-chat rows are
                // skipped.
                if(listChatAccHdrType.get(i)==CHAT_ACC_TYPE_POST_CHAT){
                    if(listChatAccParentID.get(i)==0 || listChatAccParentID.get(i)<=0)
                        continue;
                    selectQuery = "SELECT "+KEY_CHAT_ACC_DTL_LEVEL+" FROM "+TABLE_CHAT_ACC_DTL+" WHERE "+KEY_CHAT_ACC_HDR_ID+"="
                            + String.valueOf(listChatAccHdrID.get(i))+ " AND "+KEY_CHAT_ACC_DTL_USER_ID
                            + "="+ String.valueOf(lUserID);
                    long lDtlLevel = 0;
                    cursor = db.rawQuery(selectQuery, null);
                    if(cursor.moveToFirst()){
                        lDtlLevel =cursor.getLong(0);
                    }
                    cursor.close();
                    if(lDtlLevel==4)
                        values.put(KEY_CHAT_ACC_HDR_FSFILE_TOKEN, szTNToken);
                    else
                        continue;
                }
                else
                    values.put(KEY_CHAT_ACC_HDR_TNFILE_TOKEN, szTNToken);
                db.update(TABLE_CHAT_ACC_HDR, values, "ChatAccHdrID = ? ", new String[]{String.valueOf(listChatAccHdrID.get(i))});
            }
        }
        db.close();
    }

    /**
     * Upserts a header from server JSON. It inserts when no row has that ID. Otherwise it updates
     * only when RowVersion differs, so a repeated payload does nothing. A non-zero DeleteTime or
     * bDel removes the whole account.
     */
    public ChatAccHdrItem updateChatAccHdrItem(JSONObject jsonObj, boolean bUpdateReadTime, boolean bNeedRet, boolean bDel) {
        long lChatAccHdrID = 0;
        ContentValues values = new ContentValues();
        try {
            lChatAccHdrID = jsonObj.getLong(JK.JK_ChatAccHdrID);
            long lRowVersion = jsonObj.getLong(JK.JK_RowVersion);
            int ChatAccType = jsonObj.getInt(JK.JK_ChatAccType);

            SQLiteDatabase db = this.getWritableDatabase();
            boolean bAdd;
            String selectQuery = "select count(*) from " + ChatListDB.TABLE_CHAT_ACC_HDR + " where ChatAccHdrID=" + String.valueOf(lChatAccHdrID);
            Cursor cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            bAdd = cursor.getInt(0) == 0 ? true : false;
            cursor.close();
            // A delete for a header that is not stored locally has nothing to do.
            if(bDel && bAdd){
                db.close();
                return null;
            }
            if (jsonObj.getLong(JK.JK_DeleteTime) == 0 && !bDel) {
                long lParentChatAccHdrID = jsonObj.getLong(JK.JK_ChatAccHdrParentID);
                values.put(KEY_CHAT_ACC_HDR_ID, lChatAccHdrID);
                values.put(KEY_CHAT_ACC_HDR_ACC_TYPE, ChatAccType);
                values.put(KEY_CHAT_ACC_HDR_PARENT_ID, lParentChatAccHdrID);
                values.put(KEY_CHAT_ACC_HDR_NAME, jsonObj.getString(JK.JK_ChatAccHdrName));
                values.put(KEY_CHAT_ACC_HDR_TNFILE_TOKEN, jsonObj.getString(JK.JK_TNFileToken));
                values.put(KEY_CHAT_ACC_HDR_FSFILE_TOKEN, jsonObj.getString(JK.JK_FSFileToken));
                values.put(KEY_CHAT_ACC_HDR_CSFILE_TOKEN, jsonObj.getString(JK.JK_CSFileToken));
                values.put(KEY_CHAT_ACC_HDR_SYSTEM_ROW_STATUS, jsonObj.getLong(JK.JK_SystemRowStatus));
                values.put(KEY_CHAT_ACC_HDR_EXPIRE_TIME, jsonObj.getLong(JK.JK_ExpireTime));
                values.put(KEY_CHAT_ACC_HDR_ROWVERSION, jsonObj.getLong(JK.JK_RowVersion));
                values.put(KEY_CHAT_ACC_HDR_OA_ID, jsonObj.getLong(JK.JK_OAID));
                values.put(KEY_CHAT_ACC_HDR_DELETE_TIME, jsonObj.getLong(JK.JK_DeleteTime));
                values.put(KEY_CHAT_ACC_HDR_NOTICE, jsonObj.getString(JK.JK_Notice));
                values.put(KEY_CHAT_ACC_HDR_TOTAL_DTL, jsonObj.getInt(JK.JK_TotalDtl));
                values.put(KEY_CHAT_ACC_HDR_PC_IS_SINGLE_MEMBER, "");
                values.put(KEY_CHAT_ACC_HDR_PC_HDR_NAME, "");

                // On insert without a server time, the last-message time comes from the newest
                // locally stored message. MAX over no rows returns one row holding NULL, which
                // getLong reads as 0.
                if (bUpdateReadTime)
                    values.put(KEY_CHAT_ACC_HDR_LAST_MSG_SVR_TIME, jsonObj.getLong(JK.JK_SvrTime));
                else if (bAdd) {
                    selectQuery = "select Max(" + KEY_CHAT_MSG_SVR_CREATE_TIME + ") from " + TABLE_CHAT_MSG + " where  " + KEY_CHAT_ACC_HDR_ID + "=" + jsonObj.getLong(JK.JK_ChatAccHdrID) + " order by " + KEY_CHAT_MSG_SVR_CREATE_TIME + " desc;";
                    cursor = db.rawQuery(selectQuery, null);
                    cursor.moveToFirst();
                    long lSvrCreateTime;
                    if (cursor.getCount() == 0)
                        lSvrCreateTime = 0;
                    else
                        lSvrCreateTime = cursor.getLong(0);
                    cursor.close();
                    values.put(KEY_CHAT_ACC_HDR_LAST_MSG_SVR_TIME, lSvrCreateTime);
                }
                if (bAdd)
                    db.insert(TABLE_CHAT_ACC_HDR, null, values);
                else
                    db.update(TABLE_CHAT_ACC_HDR, values, KEY_CHAT_ACC_HDR_ID + " = ? and " + KEY_CHAT_ACC_HDR_ROWVERSION + " <> ? ", new String[]{String.valueOf(lChatAccHdrID), String.valueOf(lRowVersion)});
            } else {
                delChatAcc(lChatAccHdrID);
            }
            db.close();
        } catch (JSONException e) {
            Comm.AppendLog(_context, "updateChatAccHdrItem", e);
            Log.e("------JSONException", e.toString());
        }
        // Runs even if the JSON failed to parse, in which case lChatAccHdrID may still be 0.
        addChatAccMsgInfo(lChatAccHdrID, 0);// Update last message info
        if (bNeedRet)
            return getChatAccHdrList("SELECT  * FROM " + TABLE_CHAT_ACC_HDR + " WHERE " + KEY_CHAT_ACC_HDR_ID + "=" + String.valueOf(lChatAccHdrID) + "; ").get(0);
        else
            return null;
    }

    /**
     * Upserts the caller's per-account settings with the same RowVersion guard. If parsing stops
     * part way, the values gathered so far are still written.
     */
    public ChatAccMeHdrItem updateChatAccMeHdrItem(JSONObject jsonObj, boolean bUpdateReadTime, boolean bNeedRet) {
        long lChatAccHdrID = 0, lRowVersion = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        boolean bAdd = false;
        ContentValues values = new ContentValues();
        try {
            lChatAccHdrID = jsonObj.getLong(JK.JK_ChatAccHdrID);
            // Reading the user ID here fails early, before any values are collected, when that key
            // is missing.
            jsonObj.getLong(JK.JK_UserID);
            lRowVersion = jsonObj.getLong(JK.JK_RowVersion);

            String selectQuery = "select count(*) from " + ChatListDB.TABLE_CHAT_ACC_ME_HDR + " where " + KEY_CHAT_ACC_HDR_ID + "=" + String.valueOf(lChatAccHdrID);
            Cursor cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            bAdd = cursor.getInt(0) == 0 ? true : false;
            cursor.close();

            values.put(KEY_CHAT_ACC_HDR_ID, jsonObj.getLong(JK.JK_ChatAccHdrID));
            values.put(KEY_CHAT_ACC_DTL_ID, jsonObj.getLong(JK.JK_ChatAccDtlID));
            values.put(KEY_CHAT_ACC_DTL_USER_ID, jsonObj.getLong(JK.JK_UserID));
            values.put(KEY_CHAT_ACC_HDR_ROWVERSION, jsonObj.getLong(JK.JK_RowVersion));
            values.put(KEY_CHAT_ACC_ME_HDR_MSG_CLEAR_MSG_ID, jsonObj.getLong(JK.JK_MsgClearMsgID));
            values.put(KEY_CHAT_ACC_ME_HDR_MUTE_NOTIFY, jsonObj.getBoolean(JK.JK_MuteNotify) ? 1 : 0);
            values.put(KEY_CHAT_ACC_ME_HDR_NOTIFY_SOUND, jsonObj.getString(JK.JK_NotifySound));
            // The boolean is stored through ContentValues as SQLite 1 or 0.
            values.put(KEY_CHAT_ACC_ME_HDR_HIDE_HDR, jsonObj.getBoolean(JK.JK_ChatAccMeHdrHideHdr));

            values.put(KEY_CHAT_ACC_ME_HDR_PRIVATE_ALIAS, jsonObj.getString(JK.JK_PrivateAlias));
            values.put(KEY_CHAT_ACC_ME_HDR_PRIVATE_CODE, jsonObj.getString(JK.JK_PrivateCode));
            values.put(KEY_CHAT_ACC_ME_HDR_PRIVATE_NOTIFY_ALIAS, jsonObj.getString(JK.JK_PrivateNotifyAlias));

            values.put(KEY_CHAT_ACC_ME_HDR_TNFILE_TOKEN, jsonObj.getString(JK.JK_TNFileToken));
            values.put(KEY_CHAT_ACC_ME_HDR_FSFILE_TOKEN, jsonObj.getString(JK.JK_FSFileToken));
            values.put(KEY_CHAT_ACC_ME_HDR_CSFILE_TOKEN, jsonObj.getString(JK.JK_CSFileToken));
        } catch (JSONException e) {
            Comm.AppendLog(_context, "updateChatAccMeHdrItem", e);
            Log.e("------JSONException", e.toString());
        }
        if (bAdd)
            db.insert(TABLE_CHAT_ACC_ME_HDR, null, values);
        else
            db.update(TABLE_CHAT_ACC_ME_HDR, values, KEY_CHAT_ACC_HDR_ID + " = ? and " + KEY_CHAT_ACC_HDR_ROWVERSION + " <> ? ", new String[]{String.valueOf(lChatAccHdrID), String.valueOf(lRowVersion)});
        db.close();
        if (bNeedRet)
            return getChatAccMeHdrList("SELECT  * FROM " + TABLE_CHAT_ACC_ME_HDR + " WHERE " + KEY_CHAT_ACC_HDR_ID + "=" + String.valueOf(lChatAccHdrID) + "; ").get(0);
        else
            return null;
    }

    /**
     * Deletes the account's messages, members, settings and header. Child headers that point to it
     * as parent are then cleared the same way, one level deep.
     */
    public void delChatAcc(long lChatAccHdrID)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CHAT_MSG, KEY_CHAT_ACC_HDR_ID + " = ?", new String[]{String.valueOf(lChatAccHdrID)});
        db.delete(TABLE_CHAT_ACC_DTL, KEY_CHAT_ACC_HDR_ID + " = ? ", new String[]{String.valueOf(lChatAccHdrID)});
        db.delete(TABLE_CHAT_ACC_ME_HDR, KEY_CHAT_ACC_HDR_ID + " = ? ", new String[]{String.valueOf(lChatAccHdrID)});
        db.delete(TABLE_CHAT_ACC_HDR, KEY_CHAT_ACC_HDR_ID + " = ?", new String[]{String.valueOf(lChatAccHdrID)});

        //Del Child
        String selectQuery = "select " + KEY_CHAT_ACC_HDR_ID + " from " + TABLE_CHAT_ACC_HDR + " where  " + KEY_CHAT_ACC_HDR_PARENT_ID + "=" + String.valueOf(lChatAccHdrID);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                long chatAccId = cursor.getLong(0);
                db.delete(TABLE_CHAT_MSG, KEY_CHAT_ACC_HDR_ID + " = ?", new String[]{String.valueOf(chatAccId)});
                db.delete(TABLE_CHAT_ACC_DTL, KEY_CHAT_ACC_HDR_ID + " = ? ", new String[]{String.valueOf(chatAccId)});
                db.delete(TABLE_CHAT_ACC_ME_HDR, KEY_CHAT_ACC_HDR_ID + " = ? ", new String[]{String.valueOf(chatAccId)});
                db.delete(TABLE_CHAT_ACC_HDR, KEY_CHAT_ACC_HDR_ID + " = ?", new String[]{String.valueOf(chatAccId)});
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

    }
    public void delChatAcc(JSONArray jsonAry) {
        for (int i = 0; i < jsonAry.length(); i++) {
            try {
                JSONObject jsonObj = jsonAry.getJSONObject(i);
                long lChatAccHdrID = jsonObj.getLong(JK.JK_ChatAccHdrID);
                delChatAcc(lChatAccHdrID);
            } catch (JSONException e) {
                Comm.AppendLog(_context, "updateChatAccDtlItem", e);
                Log.e("------JSONException", e.toString());
            }
        }
    }

    /**
     * Upserts one member row. A non-zero DeleteTime or bDel removes the row and its settings row.
     * The whole account is removed once no active member is left.
     */
    public ChatAccDtlItem updateChatAccDtlItem(JSONObject jsonObj, boolean bNeedRet, boolean bDel) {
        SQLiteDatabase db = this.getWritableDatabase();
        long  lChatAccDtlID = 0,lRowVersion = 0;
        boolean bAdd ;
        ContentValues values = new ContentValues();
        try {
            lChatAccDtlID = jsonObj.getLong(JK.JK_ChatAccDtlID);
            long lChatAccHdrID = jsonObj.getLong(JK.JK_ChatAccHdrID);
            lRowVersion = jsonObj.getLong(JK.JK_RowVersion);
            String selectQuery = "select count(*) from " + ChatListDB.TABLE_CHAT_ACC_DTL + " where " + KEY_CHAT_ACC_DTL_ID + "=" + String.valueOf(lChatAccDtlID);
            Cursor cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            bAdd = cursor.getInt(0) == 0 ? true : false;
            cursor.close();
            if (bDel && bAdd) {
                db.close();
                return null;
            }
            if (jsonObj.getLong(JK.JK_DeleteTime) == 0 && !bDel) {//Add or modify
                // Always true inside this branch, because DeleteTime was already checked to be 0.
                if (jsonObj.getLong(JK.JK_DeleteTime) == 0 || !bAdd) {
                    values.put(KEY_CHAT_ACC_HDR_ID, jsonObj.getLong(JK.JK_ChatAccHdrID));
                    values.put(KEY_CHAT_ACC_DTL_ID, jsonObj.getLong(JK.JK_ChatAccDtlID));
                    values.put(KEY_CHAT_ACC_DTL_INDEX, jsonObj.getInt(JK.JK_Index));
                    values.put(KEY_CHAT_ACC_DTL_USER_ID, jsonObj.getLong(JK.JK_UserID));
                    values.put(KEY_CHAT_ACC_DTL_LEVEL, jsonObj.getLong(JK.JK_ChatDtlLevel));
                    values.put(KEY_CHAT_ACC_DTL_ROWVERSION, jsonObj.getLong(JK.JK_RowVersion));

                    values.put(KEY_CHAT_ACC_DTL_DELETETIME, jsonObj.getLong(JK.JK_DeleteTime));
                    values.put(KEY_CHAT_ACC_DTL_READ_TIME, jsonObj.getLong(JK.JK_ReadTime));
                    values.put(KEY_CHAT_ACC_DTL_RECV_TIME, jsonObj.getLong(JK.JK_RecvTime));
                    values.put(KEY_CHAT_ACC_DTL_BLOCK_USER_ID, jsonObj.getLong(JK.JK_BlockUserID));
                    values.put(KEY_CHAT_ACC_DTL_READ_ONLY, jsonObj.getBoolean(JK.JK_ReadOnly) ? 1 : 0);
                    if (jsonObj.has(JK.JK_ChatGrpDispName))
                        values.put(KEY_CHAT_ACC_DTL_DISP_NAME, jsonObj.getString(JK.JK_ChatGrpDispName));
                    else
                        values.put(KEY_CHAT_ACC_DTL_DISP_NAME, "");

                    if (bAdd)
                        db.insert(TABLE_CHAT_ACC_DTL, null, values);
                    else
                        db.update(TABLE_CHAT_ACC_DTL, values, KEY_CHAT_ACC_DTL_ID + " = ? and " + KEY_CHAT_ACC_DTL_ROWVERSION + " <> ? ", new String[]{String.valueOf(lChatAccDtlID), String.valueOf(lRowVersion)});
                }
            } else {//Del
                db.delete(TABLE_CHAT_ACC_DTL, KEY_CHAT_ACC_DTL_ID + " = ? ", new String[]{String.valueOf(lChatAccDtlID)});
                db.delete(TABLE_CHAT_ACC_ME_HDR, KEY_CHAT_ACC_DTL_ID + " = ? ", new String[]{String.valueOf(lChatAccDtlID)});
                // Remove the whole account when no member is left
                selectQuery = "select count(*) from " + TABLE_CHAT_ACC_DTL + " where "+KEY_CHAT_ACC_DTL_DELETETIME+"=0 AND "+ KEY_CHAT_ACC_HDR_ID + "="+lChatAccHdrID;
                cursor = db.rawQuery(selectQuery, null);
                cursor.moveToFirst();
                int nCnt =cursor.getInt(0);
                cursor.close();
                if(nCnt==0)
                    delChatAcc(lChatAccHdrID);
            }
        } catch (JSONException e) {
            Comm.AppendLog(_context, "updateChatAccDtlItem", e);
            Log.e("------JSONException", e.toString());
        }
        db.close();
        if (bNeedRet)
            return getChatAccDtlList("SELECT  * FROM " + TABLE_CHAT_ACC_DTL + " WHERE " + KEY_CHAT_ACC_DTL_ID + "=" + String.valueOf(lChatAccDtlID) + "; ").get(0);
        else
            return null;
    }

    // Deleting single record
    public void deleteSendChat(long lSendRefID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CHAT_MSG, KEY_CHAT_MSG_SEND_REFID + " = ?", new String[]{String.valueOf(lSendRefID)});
        db.close();
    }

    /**
     * The "<>" guard compares against the string form of the boolean, while the column stores 1 or
     * 0.
     */
    public void setHideHdr(long lChatAccHdrID, boolean bHideHdr) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_ACC_ME_HDR_HIDE_HDR, bHideHdr);
        db.update(TABLE_CHAT_ACC_ME_HDR, values, KEY_CHAT_ACC_HDR_ID + " = ? and " + KEY_CHAT_ACC_ME_HDR_HIDE_HDR + " <> ? ", new String[]{String.valueOf(lChatAccHdrID), String.valueOf(bHideHdr)});
        db.close();
    }

    /**
     * Returns top-level, non-deleted accounts with at most MAX_CHAT_FULL_DTL members where the
     * local count of active members differs from TotalDtl. Example: TotalDtl 3 with 2 local rows
     * is returned. An account with no active member rows never appears, because of the inner join.
     */
    public List<Long> getChatAccHdrDtlDiffID() {
        List<Long> listHdrID = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select count(*),"
                + TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_TOTAL_DTL + ","
                + TABLE_CHAT_ACC_HDR + "." + ChatListDB.KEY_CHAT_ACC_HDR_ID
                + " from " + TABLE_CHAT_ACC_DTL
                + " INNER JOIN " + TABLE_CHAT_ACC_HDR
                + "   ON " + TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_ID + "=" + TABLE_CHAT_ACC_DTL + "." + KEY_CHAT_ACC_HDR_ID
                + " WHERE "
                + TABLE_CHAT_ACC_DTL + "." + KEY_CHAT_ACC_DTL_DELETETIME + "=0 "
                + " AND " + TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_TOTAL_DTL + "<= " + MAX_CHAT_FULL_DTL
                + " AND " + TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_DELETE_TIME + "=0"
                + " AND " + TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_PARENT_ID + "=0 "
                + " group by " + TABLE_CHAT_ACC_DTL + "." + ChatListDB.KEY_CHAT_ACC_HDR_ID + ","
                + TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_TOTAL_DTL + ","
                + TABLE_CHAT_ACC_HDR + "." + ChatListDB.KEY_CHAT_ACC_HDR_ID;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                int nCount = cursor.getInt(0);
                int nTotalDtl = cursor.getInt(1);
                if (nCount != nTotalDtl)
                    listHdrID.add(cursor.getLong(2));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return listHdrID;
    }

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

    public long getQueryLong(String selectQuery) {
        long lRet = 0;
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
     * Applies the server's reply to a queued send. When the list holds 2 entries, the first is a
     * new message to insert and the second is the confirmation. The queued row found by SendRefID
     * gets the server ID, tokens and times, and its send fields are cleared.
     */
    public List<ChatListAdapter.ChatListItem> updateSendChat(JSONObject jsonObjRoot) {
        ChatListAdapter.ChatListItem chatListItem;
        List<ChatListAdapter.ChatListItem> listChatListItemRet = new ArrayList<>();
        String szAction ="updateSendChat";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            JSONObject jsonObjChatMsg;

            if (jsonObjRoot.getJSONArray(JK.JK_ListOfMsg).length() == 2) {
                szAction ="updateSendChat";
                jsonObjChatMsg = jsonObjRoot.getJSONArray(JK.JK_ListOfMsg).getJSONObject(0);
                // *********** Update ID 0
                ContentValues values = new ContentValues();
                szAction = "updateSendChat";
                Comm.AppendLog(_context, "updateSendChat1", String.valueOf(jsonObjChatMsg.getLong(JK.JK_ChatMsgID)));
                values.put(KEY_CHAT_MSG_CHAT_ID, jsonObjChatMsg.getLong(JK.JK_ChatMsgID));
                values.put(KEY_CHAT_ACC_HDR_ID, jsonObjChatMsg.getLong(JK.JK_ChatAccHdrID));

                values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, "");
                values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, "");
                values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, "");

                values.put(KEY_CHAT_MSG_JSON_DATA, "");
                values.put(KEY_CHAT_MSG_JSON_FILE, "");
                values.put(KEY_CHAT_MSG_SEND_REFID, 0L);

                values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, jsonObjChatMsg.getLong(JK.JK_SvrCreateTime));
                values.put(KEY_CHAT_MSG_MESSAGE, jsonObjChatMsg.getString(JK.JK_TextMsg));
                values.put(KEY_CHAT_MSG_DELETE_USER, 0L);
                values.put(KEY_CHAT_MSG_MSGTYPE, jsonObjChatMsg.getInt(JK.JK_MsgType));
                values.put(KEY_CHAT_MSG_BURN_TIME, 0L);
                values.put(KEY_CHAT_MSG_ROWVERSION, jsonObjChatMsg.getLong(JK.JK_RowVersion));
                values.put(KEY_CHAT_MSG_LOCAL_TIME, 0L);
                values.put(KEY_CHAT_MSG_VOICE_READ,0);
                values.put(KEY_CHAT_MSG_FS_FILE_NAME, "");
                values.put(KEY_CHAT_MSG_CS_FILE_NAME, "");
                values.put(KEY_CHAT_MSG_SENDING_TIME, 0L);


                long ldbid = db.insert(TABLE_CHAT_MSG, null, values);
                //id is the auto increment ID
                db.close();

                addChatAccMsgInfo(jsonObjChatMsg.getLong(JK.JK_ChatAccHdrID), 0);
                // get(0) fails on an empty result before the null check below could run.
                chatListItem = getChat("SELECT  * FROM " + TABLE_CHAT_MSG + " WHERE dbid=" + Long.toString(ldbid) + ";").get(0);
                szAction ="updateSendChat";
                if (chatListItem == null) {
                    szAction ="updateSendChat";
                    Comm.AppendLog(_context, "ERROR", "updateSendChat : chatListItem==null : 1");
                    return listChatListItemRet;
                }

                listChatListItemRet.add(chatListItem);
                jsonObjChatMsg = jsonObjRoot.getJSONArray(JK.JK_ListOfMsg).getJSONObject(1);
            } else
                jsonObjChatMsg = jsonObjRoot.getJSONArray(JK.JK_ListOfMsg).getJSONObject(0);

            szAction ="updateSendChat";
            List<ChatListAdapter.ChatListItem> chatList =
                    getChat("SELECT  * FROM " + TABLE_CHAT_MSG + " WHERE " + KEY_CHAT_MSG_SEND_REFID + "=" + Long.toString(jsonObjChatMsg.getLong(JK.JK_SendRefID)) + "  ");

            szAction ="updateSendChat";
            // If no queued row matches the SendRefID, the message is stored as a fresh incoming
            // one.
            if (chatList.size() == 0) {

                szAction ="updateSendChat";
                addChatJSONAry(null, jsonObjChatMsg);
                long lChatMsgID = jsonObjChatMsg.getLong(JK.JK_ChatMsgID);
                String selectQuery = "Select * from " + TABLE_CHAT_MSG + " WHERE " + KEY_CHAT_MSG_CHAT_ID + "=" + lChatMsgID + ";";
                chatListItem = getChat(selectQuery).get(0);
                if (chatListItem == null) {
                    Comm.AppendLog(_context, "ERROR", "updateSendChat : chatListItem==null : 2");
                    return listChatListItemRet;
                }
                listChatListItemRet.add(getChat(selectQuery).get(0));
                return listChatListItemRet;
            }
            chatListItem = chatList.get(0);
            szAction ="updateSendChat";
            db = this.getWritableDatabase();
            // ******  Update Send Photo
            renameImage(chatListItem._szTNFileToken, chatListItem._szFSFileToken, chatListItem._szCSFileToken, jsonObjChatMsg);
            chatListItem._szTNFileToken = jsonObjChatMsg.getString(JK.JK_TNFileToken);
            chatListItem._szFSFileToken = jsonObjChatMsg.getString(JK.JK_FSFileToken);
            chatListItem._szCSFileToken = jsonObjChatMsg.getString(JK.JK_CSFileToken);

            // *********** Update ID
            ContentValues values = new ContentValues();
            szAction ="updateSendChat";
            Comm.AppendLog(_context, "updateSendChat", String.valueOf(jsonObjChatMsg.getLong(JK.JK_ChatMsgID)));
            values.put(KEY_CHAT_MSG_CHAT_ID, jsonObjChatMsg.getLong(JK.JK_ChatMsgID));
            values.put(KEY_CHAT_ACC_HDR_ID, jsonObjChatMsg.getLong(JK.JK_ChatAccHdrID));

            // An empty server token keeps the local value already stored in the row.
            if (chatListItem._szTNFileToken.length() > 0)
                values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, chatListItem._szTNFileToken);
            if (chatListItem._szFSFileToken.length() > 0)
                values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, chatListItem._szFSFileToken);
            if (chatListItem._szCSFileToken.length() > 0)
                values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, chatListItem._szCSFileToken);

            values.put(KEY_CHAT_MSG_JSON_DATA, "");
            values.put(KEY_CHAT_MSG_JSON_FILE, "");
            values.put(KEY_CHAT_MSG_SEND_REFID, 0L);

            values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, jsonObjChatMsg.getLong(JK.JK_SvrCreateTime));
            values.put(KEY_CHAT_MSG_DELETE_USER, jsonObjChatMsg.getLong(JK.JK_DelUser));
            values.put(KEY_CHAT_MSG_BURN_TIME, jsonObjChatMsg.getLong(JK.JK_BurnTime));
            values.put(KEY_CHAT_MSG_ROWVERSION, jsonObjChatMsg.getLong(JK.JK_RowVersion));
            values.put(KEY_CHAT_MSG_LOCAL_TIME, 0L);
            values.put(KEY_CHAT_MSG_VOICE_READ, jsonObjChatMsg.getInt(JK.JK_VRead));

            values.put(KEY_CHAT_MSG_FS_FILE_NAME, jsonObjChatMsg.getString(JK.JK_FSFileName));
            values.put(KEY_CHAT_MSG_CS_FILE_NAME, jsonObjChatMsg.getString(JK.JK_CSFileName));
            values.put(KEY_CHAT_MSG_SENDING_TIME, 0L);
            db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_SEND_REFID + " = ?", new String[]{String.valueOf(jsonObjChatMsg.getLong(JK.JK_SendRefID))});

            if (chatListItem._lSvrCreateTime < jsonObjChatMsg.getLong(JK.JK_SvrCreateTime)) {
                values = new ContentValues();
                values.put(KEY_CHAT_ACC_HDR_LAST_MSG_SVR_TIME, jsonObjChatMsg.getLong(JK.JK_SvrCreateTime));
                db.update(TABLE_CHAT_ACC_HDR, values, KEY_CHAT_ACC_HDR_ID + " = ?", new String[]{String.valueOf(jsonObjChatMsg.getLong(JK.JK_ChatAccHdrID))});
            }

            db.close();

            addChatAccMsgInfo(jsonObjChatMsg.getLong(JK.JK_ChatAccHdrID), 0);
            chatListItem._lChatAccHdrID = jsonObjChatMsg.getLong(JK.JK_ChatAccHdrID);
            chatListItem._lChatMsgID = jsonObjChatMsg.getLong(JK.JK_ChatMsgID);
            chatListItem._szJsonSendData = "";
            chatListItem._szJsonSendFile = "";
            chatListItem._szFSFileName = jsonObjChatMsg.getString(JK.JK_FSFileName);
            chatListItem._szCSFileName = jsonObjChatMsg.getString(JK.JK_CSFileName);
            chatListItem._lSvrCreateTime = jsonObjChatMsg.getLong(JK.JK_SvrCreateTime);
            chatListItem._lDeleteUser = jsonObjChatMsg.getLong(JK.JK_DelUser);
            chatListItem._lSendRefID = 0;
            chatListItem._lBurnTime = jsonObjChatMsg.getLong(JK.JK_BurnTime);
            listChatListItemRet.add(chatListItem);
        } catch (JSONException e) {
            Comm.AppendLog(_context, szAction, e);
            Log.e("------JSONException", e.toString());
        }
        return listChatListItemRet;
    }

    /**
     * Applies server updates only to rows whose RowVersion differs. When bNeedRet is set, it
     * returns the touched rows by ID. A parse error stops the loop, and the rows before it stay
     * applied.
     */
    public List<ChatListAdapter.ChatListItem> updateChatMsg(JSONArray jsonAryMsg, boolean bNeedRet) {
        long lChatMsgID = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        StringBuilder szID= new StringBuilder();
        for (int i = 0; i < jsonAryMsg.length(); i++) {
            try {
                JSONObject jsonObjChatMsg = jsonAryMsg.getJSONObject(i);
                lChatMsgID = jsonObjChatMsg.getLong(JK.JK_ChatMsgID);
                Comm.AppendLog(_context, "updateChatMsg", String.valueOf(lChatMsgID));
                ContentValues values = new ContentValues();
                values.put(KEY_CHAT_MSG_CHAT_ID, lChatMsgID);
                values.put(KEY_CHAT_ACC_HDR_ID, jsonObjChatMsg.getLong(JK.JK_ChatAccHdrID));
                values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, jsonObjChatMsg.getString(JK.JK_TNFileToken));
                values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, jsonObjChatMsg.getString(JK.JK_FSFileToken));
                values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, jsonObjChatMsg.getString(JK.JK_CSFileToken));
                values.put(KEY_CHAT_MSG_JSON_DATA, "");
                values.put(KEY_CHAT_MSG_JSON_FILE, "");
                values.put(KEY_CHAT_MSG_SEND_REFID, 0L);
                values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, jsonObjChatMsg.getLong(JK.JK_SvrCreateTime));
                values.put(KEY_CHAT_MSG_DELETE_USER, jsonObjChatMsg.getLong(JK.JK_DelUser));
                values.put(KEY_CHAT_MSG_BURN_TIME, jsonObjChatMsg.getLong(JK.JK_BurnTime));
                values.put(KEY_CHAT_MSG_ROWVERSION, jsonObjChatMsg.getLong(JK.JK_RowVersion));
                values.put(KEY_CHAT_MSG_LOCAL_TIME, 0L);
                values.put(KEY_CHAT_MSG_VOICE_READ, jsonObjChatMsg.getInt(JK.JK_VRead));
                values.put(KEY_CHAT_MSG_FS_FILE_NAME, jsonObjChatMsg.getString(JK.JK_FSFileName));
                values.put(KEY_CHAT_MSG_CS_FILE_NAME, jsonObjChatMsg.getString(JK.JK_CSFileName));
                values.put(KEY_CHAT_MSG_SENDING_TIME, 0L);
                db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_CHAT_ID + " = ? AND " + KEY_CHAT_MSG_ROWVERSION + "<> ?", new String[]{String.valueOf(lChatMsgID), String.valueOf(jsonObjChatMsg.getLong(JK.JK_RowVersion))});

                if (bNeedRet) {
                    // The comma follows the loop index, not the number of IDs already appended. If
                    // the first element fails before its ID is appended, the list would start with
                    // a comma.
                    if (i > 0)
                        szID.append(",");
                    szID.append(lChatMsgID);
                }
            } catch (JSONException e) {
                Comm.AppendLog(_context, "updateChatMsg", e);
                Log.e("------JSONException", e.toString());
                break;
            }
        }
        db.close();
        if (bNeedRet)
            return getChat("select * from " + TABLE_CHAT_MSG + " where "+KEY_CHAT_MSG_CHAT_ID +" IN ("+szID.toString()+")" );
        return null;
    }

    /**
     * Deletes messages up to and including the given ID, then inserts a local marker row with type
     * MSGTYPE_LOCAL_MSG_TOP and ID 0.
     */
    public ChatListAdapter.ChatListItem deleteAndClearChatMsg(Long lChatAccHdrID, Long lChatMsgID) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CHAT_MSG, KEY_CHAT_MSG_CHAT_ID + "<= ? AND "+ KEY_CHAT_ACC_HDR_ID+"= ?", new String[]{String.valueOf(lChatMsgID),String.valueOf(lChatAccHdrID)});

        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_CHAT_ID, 0);
        values.put(KEY_CHAT_ACC_HDR_ID, lChatAccHdrID);


        values.put(KEY_CHAT_MSG_FROM_USER_ID, 0);
        values.put(KEY_CHAT_MSG_TO_USER_ID, 0);
        values.put(KEY_CHAT_MSG_FLOW_TYPE, 0);
        values.put(KEY_CHAT_MSG_SEND_REFID, 0);

        values.put(KEY_CHAT_MSG_JSON_DATA, "");
        values.put(KEY_CHAT_MSG_JSON_FILE, "");

        values.put(KEY_CHAT_MSG_DELETE_USER, 0L);
        values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, 0L);

        values.put(KEY_CHAT_MSG_MSGTYPE, MSGTYPE_LOCAL_MSG_TOP);

        values.put(KEY_CHAT_MSG_MESSAGE, "");

        values.put(KEY_CHAT_MSG_ROWVERSION, 0L);
        values.put(KEY_CHAT_MSG_BURN_TIME, 0L);
        values.put(KEY_CHAT_MSG_LOCAL_TIME, System.currentTimeMillis());
        values.put(KEY_CHAT_MSG_VOICE_READ, 0);
        values.put(KEY_CHAT_MSG_FS_FILE_NAME, "");
        values.put(KEY_CHAT_MSG_CS_FILE_NAME, "");
        values.put(KEY_CHAT_MSG_SENDING_TIME, 0L);

        // Inserting Row
        long ldbid = db.insert(TABLE_CHAT_MSG, null, values);
        //id is the auto increment ID
        db.close();


        return getChat("select * from " + TABLE_CHAT_MSG + " where dbid=" + ldbid).get(0);
    }

    // Deleting single record
    public void removeChatMsgDBid(Long lChatMsgDBID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CHAT_MSG, KEY_DBID + "= ?", new String[]{String.valueOf(lChatMsgDBID)});
        db.close();
    }

    public void removeChatMsgID(Long lChatMsgID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CHAT_MSG, KEY_CHAT_MSG_CHAT_ID + "= ?", new String[]{String.valueOf(lChatMsgID)});
        db.close();
    }

    /**
     * Returns the queued JSON data for this SendRefID, or "" if no row matches, and also clears
     * the row's JSON file column.
     */
    public String getUpdateSendFileChatMsgBySendRefID(long lSendRefID) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "select " + KEY_CHAT_MSG_JSON_DATA + " from " + TABLE_CHAT_MSG + " where " + KEY_CHAT_MSG_SEND_REFID + "=" + lSendRefID;

        Cursor cursor = db.rawQuery(selectQuery, null);

        String szJsonSendData;
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return "";
        }
        szJsonSendData = cursor.getString(0);
        cursor.close();


        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_JSON_FILE, "");
        db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_SEND_REFID + " = ?", new String[]{String.valueOf(lSendRefID)});

        db.close();
        return szJsonSendData;
    }

    /**
     * Only a voice message not yet heard, read or flagged gets both flags set. VoiceReadUnsave=1
     * marks it for getVoiceUnSaveID.
     */
    public void markVoiceMyRead(long lChatMsgID) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_VOICE_MY_READ, 1);
        values.put(KEY_CHAT_MSG_VOICE_UNSAVE, 1);
        db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_CHAT_ID + " = ? AND "+KEY_CHAT_MSG_VOICE_MY_READ
                +"<>1 AND "+KEY_CHAT_MSG_VOICE_READ +"<>1 AND "+KEY_CHAT_MSG_VOICE_UNSAVE+"<>1", new String[]{String.valueOf(lChatMsgID)});
        db.close();

    }

    /**
     * szChatMsgID is pasted into IN(...) as a comma-separated list of IDs.
     */
    public void updateVoiceMyRead(String szChatMsgID) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_VOICE_MY_READ, 1);
        values.put(KEY_CHAT_MSG_VOICE_UNSAVE, 0);
        db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_CHAT_ID + " IN ("+szChatMsgID+")", null);
        db.close();
    }

    public void updateVoiceAllRead(String szChatMsgID) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_VOICE_READ, 1);
        values.put(KEY_CHAT_MSG_VOICE_UNSAVE, 0);
        db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_CHAT_ID + " IN ("+szChatMsgID+") ", null);
        db.close();
    }

    /**
     * Returns IDs flagged with VoiceReadUnsave as a comma list, for example "5,9", or "" if none
     * are flagged.
     */
    public String getVoiceUnSaveID() {

        String selectQuery = "select " + KEY_CHAT_MSG_CHAT_ID + "" +
                " from " + TABLE_CHAT_MSG
                +"  WHERE "+KEY_CHAT_MSG_VOICE_UNSAVE+"=1;";
        StringBuilder ids = new StringBuilder();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                if(ids.length()>0)
                    ids.append(",");
                ids.append(cursor.getLong(0));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return ids.toString();
    }

    public long getSingleChatAccHdrByUser(long lUserID) {
        long lChatAccHdrID = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select  " + ChatListDB.TABLE_CHAT_ACC_DTL + "." + ChatListDB.KEY_CHAT_ACC_HDR_ID +
                " from " + ChatListDB.TABLE_CHAT_ACC_HDR +
                " LEFT JOIN " + ChatListDB.TABLE_CHAT_ACC_DTL + " ON " + ChatListDB.TABLE_CHAT_ACC_HDR + "." + ChatListDB.KEY_CHAT_ACC_HDR_ID + "=" + ChatListDB.TABLE_CHAT_ACC_DTL + "." + ChatListDB.KEY_CHAT_ACC_HDR_ID +
                " WHERE " + ChatListDB.TABLE_CHAT_ACC_DTL + "." + ChatListDB.KEY_CHAT_ACC_DTL_USER_ID + "=" + lUserID + " AND "+ KEY_CHAT_ACC_HDR_ACC_TYPE+"="+CHAT_ACC_TYPE_CHAT+";";
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
            lChatAccHdrID = cursor.getLong(0);
        cursor.close();
        db.close();
        return lChatAccHdrID;
    }

    //Post Chat
    public List<MyPostChatInfo> getPostChatUserHdrID() {
        List<MyPostChatInfo> _listinfo = new ArrayList<MyPostChatInfo>();

        SQLiteDatabase db = this.getReadableDatabase();
        // level mask 7: admin | official | member
        String selectQuery = "select " + ChatListDB.KEY_CHAT_ACC_HDR_ID + "," + KEY_CHAT_ACC_DTL_LEVEL + " from " + TABLE_CHAT_ACC_DTL +
                " where " + ChatListDB.KEY_CHAT_ACC_DTL_DELETETIME + "=0 " +
                " AND (" + ChatListDB.KEY_CHAT_ACC_DTL_LEVEL + " & " + 7 + ") <> 0" +
                " AND " + ChatListDB.KEY_CHAT_ACC_DTL_USER_ID + "=" + Comm.getMyID(_context);

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                MyPostChatInfo info = new MyPostChatInfo();
                info._lChatAccHdrID = cursor.getLong(0);
                info._lLevel = cursor.getLong(1);
                _listinfo.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return _listinfo;
    }

    /**
     * Finds where the current user is a plain member (level 4) of this header or one of its
     * children. It returns the other side of the pair: the parent when this header matched itself,
     * or the child ID otherwise. It returns 0 if no such row exists.
     */
    public long getPostChatSingleMemberOtherHdrID(long lChatAccHdrID) {
        long lHdrID = 0;
        String selectQuery = "select  " + TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_ID +", "+TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_PARENT_ID+
                " FROM " + TABLE_CHAT_ACC_DTL +
                " INNER JOIN " + TABLE_CHAT_ACC_HDR +
                " ON " + TABLE_CHAT_ACC_DTL + "." + ChatListDB.KEY_CHAT_ACC_HDR_ID + "=" + TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_ID+ " " +
                " WHERE " + TABLE_CHAT_ACC_DTL + "." + KEY_CHAT_ACC_DTL_DELETETIME + "=0 " +
                " AND (" + TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_ID + " =" + lChatAccHdrID + " "+
                " OR "+ TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_PARENT_ID + " =" + lChatAccHdrID + ") "+
                " AND ("+TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_ID + " <> 0) AND (" + TABLE_CHAT_ACC_HDR + "." + KEY_CHAT_ACC_HDR_PARENT_ID + " <> 0) "+
                " AND " + TABLE_CHAT_ACC_DTL + "." + ChatListDB.KEY_CHAT_ACC_DTL_USER_ID + "=" + Comm.getMyID(_context)+
                " AND " + TABLE_CHAT_ACC_DTL + "." + ChatListDB.KEY_CHAT_ACC_DTL_LEVEL + "=" + 4
                ;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
        {
            lHdrID = cursor.getLong(0);
            if(lHdrID==lChatAccHdrID)
                lHdrID = cursor.getLong(1);
        }
        cursor.close();
        db.close();
        return lHdrID;
    }

    public ChatAccDtlItem getPostChatMemberDtl(long lChatAccHdrID) {
        String selectQuery = "select  * from " + TABLE_CHAT_ACC_DTL + " " +
                " WHERE " + ChatListDB.KEY_CHAT_ACC_DTL_DELETETIME + "=0 " +
                " AND " + KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID + " " +
                " AND " + KEY_CHAT_ACC_DTL_LEVEL + "=" + 4;
        List<ChatAccDtlItem> dtlItem = getChatAccDtlList(selectQuery);
        if(dtlItem.size()==0)
            return null;
        return dtlItem.get(0);
    }

    /**
     * Rows are sorted by header and then level, so the admin or official row (level 1 or 2) for a
     * header comes before the member row (level 4). The loop relies on that order.
     */
    public List<PostChatMemberDtl> getPostChatMemberDtlList(String szChatAccHdrID) {
        String selectQuery = "select  d."+ChatListDB.KEY_CHAT_ACC_HDR_ID+",u.UserName,u.TNFileToken"
                +",u.PhoneNum,d."+ChatListDB.KEY_CHAT_ACC_DTL_LEVEL+",d."+ChatListDB.KEY_CHAT_ACC_DTL_DISP_NAME+" " +
                " FROM " + TABLE_CHAT_ACC_DTL +" d"+
                " INNER JOIN TblUser u ON d."+ChatListDB.KEY_CHAT_ACC_DTL_USER_ID +"=u.UserID "+
                " WHERE d." + ChatListDB.KEY_CHAT_ACC_DTL_DELETETIME + "=0 " +
                " AND d." + KEY_CHAT_ACC_HDR_ID + " IN (" + szChatAccHdrID + ") " +
                " AND (" +
                "d." + KEY_CHAT_ACC_DTL_LEVEL + "=" + 4 +
                " OR  (" +
                "(d." + KEY_CHAT_ACC_DTL_LEVEL + "=" + 1 +
                " OR d." + KEY_CHAT_ACC_DTL_LEVEL + "=" + 2 + ")" +
                " AND d." + ChatListDB.KEY_CHAT_ACC_DTL_USER_ID + "=" + Comm.getMyID(_context) + "" +
                ")) ORDER BY d." + ChatListDB.KEY_CHAT_ACC_HDR_ID + ",d." + KEY_CHAT_ACC_DTL_LEVEL+";";
        List<PostChatMemberDtl> cadList = new ArrayList<PostChatMemberDtl>();
        long lPrevId = 0;
        PostChatMemberDtl cadItem = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        StringBuilder strHdrID = new StringBuilder();
        List<PhoneContact.ContactNameByPhone> listCn=null;
        if (cursor.moveToFirst()) {
            do {
                if(strHdrID.length()>0)
                    strHdrID.append(",");
                if(cursor.getLong(0)==675) {}
                // Each phone number goes into the contact lookup twice, as given and without its
                // first character.
                strHdrID.append("'"+cursor.getString(3)+"','"+cursor.getString(3).substring(1)+"'");

            } while (cursor.moveToNext());
            listCn = PhoneContact.getContactNameByPhoneList(_context, strHdrID.toString());
        }

        if (cursor.moveToFirst()) {
            do {
                long lChatAccHdrID = cursor.getLong(0);
                // A second row for the same header becomes the member of the item started by the
                // first row. The item is then added, carrying the level from the first row.
                if (  (lPrevId != 0) && (lPrevId == lChatAccHdrID)) {
                    cadItem._szUserName = PhoneContact.getContactName(listCn, cursor.getString(3));
                    if(cadItem._szUserName.length()==0) {
                        if (cursor.getString(5).length() == 0)
                            cadItem._szUserName = cursor.getString(1);
                        else
                            cadItem._szUserName = cursor.getString(5);
                    }
                    cadItem._szTNFileToken = cursor.getString(2);
                    cadItem._szPhoneNum = cursor.getString(3);
                    cadItem._szPhoneUserName=cadItem._szUserName;

                    cadList.add(cadItem);
                } else {
                    cadItem = new PostChatMemberDtl();
                    cadItem._lChatAccHdrID = lChatAccHdrID;
                    lPrevId = cadItem._lChatAccHdrID;
                    if (cursor.getInt(4) == 4) {
                        cadItem._lChatAccDtlLevel = cursor.getInt(4);

                        cadItem._szUserName = PhoneContact.getContactName(listCn, cursor.getString(3));
                        if(cadItem._szUserName.length()==0) {
                            if (cursor.getString(5).length() == 0)
                                cadItem._szUserName = cursor.getString(1);
                            else
                                cadItem._szUserName = cursor.getString(5);
                        }

                        cadItem._szTNFileToken = cursor.getString(2);
                        cadItem._szPhoneNum = cursor.getString(3);
                        cadItem._szPhoneUserName=cadItem._szUserName;
                        cadList.add(cadItem);

                    } else if (cursor.getInt(4) == 1 ||
                            cursor.getInt(4) == 2) {
                        cadItem._lChatAccDtlLevel = cursor.getInt(4);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        if (cadList.size() == 0)
            return null;

        return cadList;
    }

    public ChatAccDtlItem getMyChatAccDtl(long lChatAccHdrID) {
        String selectQuery = "select  * from " + ChatListDB.TABLE_CHAT_ACC_DTL + " " +
                " WHERE " + ChatListDB.KEY_CHAT_ACC_DTL_USER_ID + "=" + Comm.getMyID(_context) + " " +
                " AND " + ChatListDB.KEY_CHAT_ACC_DTL_DELETETIME + "=0" +
                " AND " + ChatListDB.KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID + ";";
        List<ChatAccDtlItem> dtlItem = getChatAccDtlList(selectQuery);
        if(dtlItem.size()==0)
            return null;
        return dtlItem.get(0);
    }

    public ChatAccMeHdrItem getMyChatAccMeHdr(long lChatAccHdrID) {
        String selectQuery = "select  * from " + ChatListDB.TABLE_CHAT_ACC_ME_HDR + " " +
                " WHERE " + ChatListDB.KEY_CHAT_ACC_DTL_ID + "=(select  " + ChatListDB.KEY_CHAT_ACC_DTL_ID + " from " + ChatListDB.TABLE_CHAT_ACC_DTL + "  " +
                " WHERE " + ChatListDB.KEY_CHAT_ACC_DTL_USER_ID + "=" + Comm.getMyID(_context) + "" +
                " AND " + ChatListDB.KEY_CHAT_ACC_DTL_DELETETIME + "=0" +
                " AND " + ChatListDB.KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID + ");";
        List<ChatAccMeHdrItem> dtlItem = getChatAccMeHdrList(selectQuery);
        if(dtlItem.size()==0)
            return null;
        return dtlItem.get(0);
    }

    /**
     * Stores a read time far in the future, so every message counts as read in unread counts.
     */
    public void updateDummyMyReadTime(long lChatAccHdrID){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_ACC_DTL_READ_TIME, Comm.LStringToMilliSecond("2050-01-01T00:00:00.000"+Comm.getTimeZone()));
        db.update(ChatListDB.TABLE_CHAT_ACC_DTL, values, KEY_CHAT_ACC_HDR_ID + " = ? AND " + KEY_CHAT_ACC_DTL_USER_ID + " = ?", new String[]{String.valueOf(lChatAccHdrID), String.valueOf(Comm.getMyID(_context))});
        db.close();
    }

    /**
     * The read time is set on this header and on the parent header when there is one, and the
     * unread count is then recomputed for both.
     */
    public void updateMyReadTime(long lChatAccHdrID, long lChatParentAccHdrID,long lSvrTime ) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_ACC_DTL_READ_TIME, lSvrTime);
        db.update(ChatListDB.TABLE_CHAT_ACC_DTL, values, KEY_CHAT_ACC_HDR_ID + " = ? AND " + KEY_CHAT_ACC_DTL_USER_ID + " = ?", new String[]{String.valueOf(lChatAccHdrID), String.valueOf(Comm.getMyID(_context))});
        if (lChatParentAccHdrID != 0)
            db.update(ChatListDB.TABLE_CHAT_ACC_DTL, values, KEY_CHAT_ACC_HDR_ID + " = ? AND " + KEY_CHAT_ACC_DTL_USER_ID + " = ?", new String[]{String.valueOf(lChatParentAccHdrID), String.valueOf(Comm.getMyID(_context))});

        int nUnRead = getChatUnReadMsgCount( lChatAccHdrID,lChatParentAccHdrID);
        values.clear();
        values.put(KEY_CHAT_ACC_HDR_UNREAD_COUNT, nUnRead);
        if (lChatParentAccHdrID > 0)
            db.update(TABLE_CHAT_ACC_HDR, values, KEY_CHAT_ACC_HDR_ID + " IN ( ?,?) ", new String[]{String.valueOf(lChatAccHdrID), String.valueOf(lChatParentAccHdrID)});
        else {
            db.update(TABLE_CHAT_ACC_HDR, values, KEY_CHAT_ACC_HDR_ID + " = ? ", new String[]{String.valueOf(lChatAccHdrID)});
        }

        db.close();

    }

    public void setItemHeight(long lChatMsgID, int nHeight) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_IMG_HEIGHT, nHeight);
        db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_CHAT_ID + " = ?", new String[]{String.valueOf(lChatMsgID)});
        db.close();
    }

    /**
     * ActionType is a bit mask: bit 1 sets the receive time, bit 2 sets the read time. The parent
     * detail row also gets the same times, with its own RowVersion.
     */
    public void updateActionTime(JSONObject jsonObj) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if ((jsonObj.getLong(JK.JK_ActionType) & CHAT_ACTION_TYPE_RECV_MSG) != 0)
                values.put(KEY_CHAT_ACC_DTL_RECV_TIME, jsonObj.getLong(JK.JK_SvrTime));
            if ((jsonObj.getLong(JK.JK_ActionType) & CHAT_ACTION_TYPE_READ_MSG) != 0)
                values.put(KEY_CHAT_ACC_DTL_READ_TIME, jsonObj.getLong(JK.JK_SvrTime));
            values.put(KEY_CHAT_ACC_DTL_ROWVERSION, jsonObj.getLong(JK.JK_ChatAccDtlRowVersion));
            db.update(TABLE_CHAT_ACC_DTL, values, KEY_CHAT_ACC_DTL_ID + " = ?", new String[]{String.valueOf(jsonObj.getLong(JK.JK_ChatAccDtlID))});
            if (jsonObj.getLong(JK.JK_ChatAccDtlID_Parent) > 0) {
                values.put(KEY_CHAT_ACC_DTL_ROWVERSION, jsonObj.getLong(JK.JK_ChatAccDtlRowVersion_Parent));
                db.update(TABLE_CHAT_ACC_DTL, values, KEY_CHAT_ACC_DTL_ID + " = ?", new String[]{String.valueOf(jsonObj.getLong(JK.JK_ChatAccDtlID_Parent))});
            }
            // lOtherHdrID is fixed at 0, so only this header's unread count is refreshed.
            long lOtherHdrID = 0,lChatAccHdrID =jsonObj.getLong(JK.JK_ChatAccHdrID);
            int nUnRead = getChatUnReadMsgCount( lChatAccHdrID,lOtherHdrID);
            values.clear();
            values.put(KEY_CHAT_ACC_HDR_UNREAD_COUNT, nUnRead);
            if (lOtherHdrID > 0)
                db.update(TABLE_CHAT_ACC_HDR, values, KEY_CHAT_ACC_HDR_ID + " IN ( ?,?) ", new String[]{String.valueOf(lChatAccHdrID), String.valueOf(lOtherHdrID)});
            else {
                db.update(TABLE_CHAT_ACC_HDR, values, KEY_CHAT_ACC_HDR_ID + " = ? ", new String[]{String.valueOf(lChatAccHdrID)});
            }
            db.close();
        } catch (JSONException e) {
            Comm.AppendLog(_context, "JSONException updateActionTime", e.getMessage());
            Log.e("------JSONException", e.toString());
        }
    }

    /**
     * Copies each local file to the server token name only when the token differs and the resolved
     * target stays inside the type's folder. Text messages, and types not listed, return without
     * copying.
     */
    private void renameImage(String TNFileToken, String FSFileToken, String CSFileToken, JSONObject jsonObj) {
        try {
            int nMsgType = jsonObj.getInt(JK.JK_MsgType);
            if (nMsgType == MSGTYPE_MESSAGE)
                return;

            String szFSFileFolder, szTNFileFolder, szTmpPath;
            if (nMsgType == MSGTYPE_IMAGE) {
                szTNFileFolder = Storage.getChatTNDir(_context);
                szFSFileFolder = Storage.getChatImgDir(_context);
            } else if (nMsgType == MSGTYPE_AUDIO) {
                szTNFileFolder = Storage.getChatTNDir(_context);
                szFSFileFolder = Storage.getChatVoiceDir(_context);
            } else if (nMsgType == MSGTYPE_VIDEO) {
                szTNFileFolder = Storage.getChatTNDir(_context);
                szFSFileFolder = Storage.getChatVideoDir(_context);
            } else if (nMsgType == MSGTYPE_DOC) {
                szTNFileFolder = Storage.getChatTNDir(_context);
                szFSFileFolder = Storage.getChatDocDir(_context);
            } else if (nMsgType == MSGTYPE_MAP) {
                szTNFileFolder = Storage.getChatTNDir(_context);
                szFSFileFolder = Storage.getChatDocDir(_context);
            } else
                return;

            szTmpPath = jsonObj.getString(JK.JK_TNFileToken);
            if (TNFileToken.length() > 0 && !TNFileToken.equals(szTmpPath) && isInFolder(szTNFileFolder, szTmpPath))
                Comm.copyFile(_context,TNFileToken, szTNFileFolder + szTmpPath);
            szTmpPath = jsonObj.getString(JK.JK_FSFileToken);
            if (FSFileToken.length() > 0 && !FSFileToken.equals(szTmpPath) && isInFolder(szFSFileFolder, szTmpPath))
                Comm.copyFile(_context,FSFileToken, szFSFileFolder + szTmpPath);

            szTmpPath = jsonObj.getString(JK.JK_CSFileToken);
            if (CSFileToken.length() > 0 && !CSFileToken.equals(szTmpPath) && isInFolder(szFSFileFolder, szTmpPath))
                Comm.copyFile(_context,CSFileToken, szFSFileFolder + szTmpPath);

        } catch (JSONException e) {
            Comm.AppendLog(_context, "renameImage", e);
            Log.e("------JSONException", "renameImage: " + e.toString());
        }
    }

    /**
     * Rejects names that resolve outside the folder, such as ones containing "../". An I/O error
     * while resolving the path is treated as outside.
     */
    private static boolean isInFolder(String szFolder, String szName) {
        try {
            File base = new File(szFolder).getCanonicalFile();
            File target = new File(szFolder + szName).getCanonicalFile();
            // The separator is appended so that a sibling folder whose name only starts with the
            // base name does not match.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A non-null jsonObj is handled on its own and jsonAry is ignored. Otherwise jsonAry must not
     * be null.
     */
    public void addChatJSONAry(JSONArray jsonAry, JSONObject jsonObj) {
        if (jsonObj != null)
            updateChatMsg(jsonObj, true);
        else
            for (int i = 0; i < jsonAry.length(); i++) {
                try {
                    JSONObject jsonObjChatMsgTmp = jsonAry.getJSONObject(i);
                    updateChatMsg(jsonObjChatMsgTmp, true);

                } catch (JSONException e) {
                    Comm.AppendLog(_context, "addChatJSONAry", e);
                    Log.e("------JSONException", e.toString());
                }
            }
    }

    /**
     * Inserts one local marker row, with ID 0 and type MSGTYPE_LOCAL_MSG_TOP, for each account in
     * the array.
     */
    public void addChatStopPoint(JSONArray jsonAry) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 0; i < jsonAry.length(); i++) {
            try {

                JSONObject jsonObjChatMsg = jsonAry.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(KEY_CHAT_MSG_CHAT_ID, 0L);
                values.put(KEY_CHAT_ACC_HDR_ID, jsonObjChatMsg.getLong(JK.JK_ChatAccHdrID));

                values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, "");
                values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, "");
                values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, "");

                values.put(KEY_CHAT_MSG_JSON_DATA, "");
                values.put(KEY_CHAT_MSG_JSON_FILE, "");
                values.put(KEY_CHAT_MSG_SEND_REFID, 0L);

                values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, 0L);
                values.put(KEY_CHAT_MSG_MESSAGE, "");
                values.put(KEY_CHAT_MSG_DELETE_USER, 0L);
                values.put(KEY_CHAT_MSG_MSGTYPE, MSGTYPE_LOCAL_MSG_TOP);
                values.put(KEY_CHAT_MSG_BURN_TIME, 0L);
                values.put(KEY_CHAT_MSG_ROWVERSION, 0L);
                values.put(KEY_CHAT_MSG_LOCAL_TIME, System.currentTimeMillis());
                values.put(KEY_CHAT_MSG_VOICE_READ, 0);
                values.put(KEY_CHAT_MSG_DURATION, 0L);

                values.put(KEY_CHAT_MSG_ORIGIN_USER_ID, 0L);
                values.put(KEY_CHAT_MSG_FS_FILE_NAME, "");
                values.put(KEY_CHAT_MSG_CS_FILE_NAME, "");
                values.put(KEY_CHAT_MSG_SENDING_TIME, 0L);
                db.insert(TABLE_CHAT_MSG, null, values);

            } catch (JSONException e) {
                Comm.AppendLog(_context, "addChatStopPoint", e);
                Log.e("------JSONException", e.toString());
            }
        }
        db.close();
    }

    public void addChatStopPoint(long lChatAccHdrID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_CHAT_ID, 0L);
        values.put(KEY_CHAT_ACC_HDR_ID, lChatAccHdrID);


        values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, "");
        values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, "");
        values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, "");

        values.put(KEY_CHAT_MSG_JSON_DATA, "");
        values.put(KEY_CHAT_MSG_JSON_FILE, "");
        values.put(KEY_CHAT_MSG_SEND_REFID, 0L);

        values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, 0L);
        values.put(KEY_CHAT_MSG_MESSAGE, "");
        values.put(KEY_CHAT_MSG_DELETE_USER, 0L);
        values.put(KEY_CHAT_MSG_MSGTYPE, MSGTYPE_LOCAL_MSG_TOP);
        values.put(KEY_CHAT_MSG_BURN_TIME, 0L);
        values.put(KEY_CHAT_MSG_ROWVERSION, 0L);
        values.put(KEY_CHAT_MSG_LOCAL_TIME, System.currentTimeMillis());
        values.put(KEY_CHAT_MSG_VOICE_READ, 0);
        values.put(KEY_CHAT_MSG_DURATION, 0L);

        values.put(KEY_CHAT_MSG_ORIGIN_USER_ID, 0L);
        values.put(KEY_CHAT_MSG_FS_FILE_NAME, "");
        values.put(KEY_CHAT_MSG_CS_FILE_NAME, "");
        values.put(KEY_CHAT_MSG_SENDING_TIME, 0L);
        db.insert(TABLE_CHAT_MSG, null, values);
        db.close();
    }

    /**
     * A message ID of 0 is ignored. The message is inserted if new, otherwise updated only on a
     * RowVersion change. Voice flags are reset only on insert.
     */
    private void updateChatMsg(JSONObject jsonObj, boolean bUpdateDtl) {
        long lChatMsgID = 0;
        try {
            lChatMsgID = jsonObj.getLong(JK.JK_ChatMsgID);
            if (lChatMsgID == 0)
                return;

            SQLiteDatabase db = this.getWritableDatabase();
            boolean bAdd;
            String selectQuery = "Select count(*) from " +TABLE_CHAT_MSG + " WHERE " + KEY_CHAT_MSG_CHAT_ID + "=" + lChatMsgID + " ";
            Cursor cursor = db.rawQuery(selectQuery, null);

            cursor.moveToFirst();
            bAdd = cursor.getInt(0)==0?true:false;
            cursor.close();


            ContentValues values = new ContentValues();
            values.put(KEY_CHAT_MSG_CHAT_ID, jsonObj.getLong(JK.JK_ChatMsgID));
            values.put(KEY_CHAT_ACC_HDR_ID, jsonObj.getLong(JK.JK_ChatAccHdrID));
            values.put(KEY_CHAT_MSG_FROM_USER_ID, jsonObj.getLong(JK.JK_FromUserID));
			values.put(KEY_CHAT_MSG_TO_USER_ID, jsonObj.getLong(JK.JK_ToUserID));
            values.put(KEY_CHAT_MSG_FLOW_TYPE, jsonObj.getInt(JK.JK_FlowType));
            values.put(KEY_CHAT_MSG_SEND_REFID, 0L);
            values.put(KEY_CHAT_MSG_SVR_CREATE_TIME, jsonObj.getLong(JK.JK_SvrCreateTime));
            values.put(KEY_CHAT_MSG_DELETE_USER, jsonObj.getLong(JK.JK_DelUser));
            values.put(KEY_CHAT_MSG_MSGTYPE, jsonObj.getInt(JK.JK_MsgType));
            values.put(KEY_CHAT_MSG_MESSAGE, jsonObj.getString(JK.JK_TextMsg));
            values.put(KEY_CHAT_MSG_TN_FILE_TOKEN, jsonObj.getString(JK.JK_TNFileToken));
            values.put(KEY_CHAT_MSG_FS_FILE_TOKEN, jsonObj.getString(JK.JK_FSFileToken));
            values.put(KEY_CHAT_MSG_CS_FILE_TOKEN, jsonObj.getString(JK.JK_CSFileToken));
            values.put(KEY_CHAT_MSG_TN_FILESIZE, jsonObj.getLong(JK.JK_TNFileSize));
            values.put(KEY_CHAT_MSG_FS_FILESIZE, jsonObj.getLong(JK.JK_FSFileSize));
            values.put(KEY_CHAT_MSG_CS_FILESIZE, jsonObj.getLong(JK.JK_CSFileSize));

            if (jsonObj.has(JK.JK_FSFileName)) {
                values.put(KEY_CHAT_MSG_FS_FILE_NAME, jsonObj.getString(JK.JK_FSFileName));
                values.put(KEY_CHAT_MSG_CS_FILE_NAME, jsonObj.getString(JK.JK_CSFileName));
            }
            else {
                values.put(KEY_CHAT_MSG_FS_FILE_NAME, "");
                values.put(KEY_CHAT_MSG_CS_FILE_NAME, "");
            }

            values.put(KEY_CHAT_MSG_SENDING_TIME, 0L);
            values.put(KEY_CHAT_MSG_IMG_WIDTH, jsonObj.getLong(JK.JK_ImgWidth));
            values.put(KEY_CHAT_MSG_IMG_HEIGHT, jsonObj.getLong(JK.JK_ImgHeight));
			values.put(KEY_CHAT_MSG_LOC_X, jsonObj.getDouble(JK.JK_LocX));
			values.put(KEY_CHAT_MSG_LOC_Y, jsonObj.getDouble(JK.JK_LocY));
			values.put(KEY_CHAT_MSG_DURATION, jsonObj.getLong(JK.JK_Duration));
			values.put(KEY_CHAT_MSG_ORIGIN_USER_ID, jsonObj.getLong(JK.JK_OriginUserID));
			values.put(KEY_CHAT_MSG_ROWVERSION, jsonObj.getLong(JK.JK_RowVersion));
			values.put(KEY_CHAT_MSG_BURN_TIME, jsonObj.getLong(JK.JK_BurnTime));
            values.put(KEY_CHAT_MSG_VOICE_READ, jsonObj.getInt(JK.JK_VRead));
            if(bAdd) {
                values.put(KEY_CHAT_MSG_VOICE_UNSAVE, 0);
                values.put(KEY_CHAT_MSG_VOICE_MY_READ, 0);
                db.insert(TABLE_CHAT_MSG, null, values);
            }
            else
				db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_CHAT_ID + " = ? AND "+KEY_CHAT_MSG_ROWVERSION+" <> ?", new String[]{String.valueOf(lChatMsgID),String.valueOf(jsonObj.getLong(JK.JK_RowVersion))});
			// The header time only moves forward. The sender's read and receive times are set to
			// the message time.
			if (bUpdateDtl) {

                values = new ContentValues();
                values.put(KEY_CHAT_ACC_HDR_LAST_MSG_SVR_TIME, jsonObj.getLong(JK.JK_SvrCreateTime));
                db.update(TABLE_CHAT_ACC_HDR, values, KEY_CHAT_ACC_HDR_ID + " = ? AND "+KEY_CHAT_ACC_HDR_LAST_MSG_SVR_TIME+"<"+String.valueOf(jsonObj.getLong(JK.JK_SvrCreateTime)), new String[]{String.valueOf(jsonObj.getLong(JK.JK_ChatAccHdrID))});

                values = new ContentValues();
                values.put(KEY_CHAT_ACC_DTL_READ_TIME, jsonObj.getLong(JK.JK_SvrCreateTime));
                values.put(KEY_CHAT_ACC_DTL_RECV_TIME, jsonObj.getLong(JK.JK_SvrCreateTime));
                db.update(ChatListDB.TABLE_CHAT_ACC_DTL, values,
                        KEY_CHAT_ACC_HDR_ID + " = ? AND " + KEY_CHAT_ACC_DTL_USER_ID + " = ?",
                        new String[]{String.valueOf(jsonObj.getLong(JK.JK_ChatAccHdrID)), String.valueOf(jsonObj.getLong(JK.JK_FromUserID))});
            }
            else {
                // Without the member update, the header time is recomputed from the newest stored
                // message. With no messages, MAX returns NULL, which reads as 0.
                selectQuery = "select Max(" + KEY_CHAT_MSG_SVR_CREATE_TIME + ") from " + TABLE_CHAT_MSG + " where  " + KEY_CHAT_ACC_HDR_ID + "=" + jsonObj.getLong(JK.JK_ChatAccHdrID) + " order by " + KEY_CHAT_MSG_SVR_CREATE_TIME + " desc;";
                cursor = db.rawQuery(selectQuery, null);
                cursor.moveToFirst();
                long lSvrCreateTime;
                if (cursor.getCount() == 0)
                    lSvrCreateTime = 0;
                else
                    lSvrCreateTime = cursor.getLong(0);
                cursor.close();
                values = new ContentValues();
                values.put(KEY_CHAT_ACC_HDR_LAST_MSG_SVR_TIME, lSvrCreateTime);
                db.update(TABLE_CHAT_ACC_HDR, values, KEY_CHAT_ACC_HDR_ID + " = ?", new String[]{String.valueOf(jsonObj.getLong(JK.JK_ChatAccHdrID))});
            }

            db.close();

            addChatAccMsgInfo(jsonObj.getLong(JK.JK_ChatAccHdrID), 0);
            return;
        } catch (JSONException e) {
            Comm.AppendLog(_context, "updateChatMsg", e);
            Log.e("------JSONException", e.toString());
        }
        return;
    }

    /**
     * Returns at most one queued message as [SendRefID, JsonData, JsonFile], oldest local time
     * first. Rows in flight are skipped unless their sending time is over 60000 ms old, which lets
     * a stalled send be retried.
     */
    public List<String> getUnsendJson() {

        List<String> invList = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT  "+ ChatListDB.KEY_CHAT_MSG_SEND_REFID+","+ ChatListDB.KEY_CHAT_MSG_JSON_DATA+","+ ChatListDB.KEY_CHAT_MSG_JSON_FILE
                +" FROM " + ChatListDB.TABLE_CHAT_MSG + " " +
                "WHERE "+ KEY_CHAT_MSG_JSON_DATA+"<>'' " +
                " AND ("+KEY_CHAT_MSG_SENDING_TIME +"=0 OR ("+KEY_CHAT_MSG_SENDING_TIME +"!=0 AND "+KEY_CHAT_MSG_SENDING_TIME +"<"+Long.toString(System.currentTimeMillis()-60000)+"))" +
                "  order by " + ChatListDB.KEY_CHAT_MSG_LOCAL_TIME + " limit 1";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                invList.add(String.valueOf(cursor.getLong(0)));
                invList.add(cursor.getString(1));
                invList.add(cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return invList;
    }

    public boolean setSending(long lSendRefID, boolean bSet) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_SENDING_TIME, bSet?System.currentTimeMillis():0L);
        db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_SEND_REFID + " = ?", new String[]{String.valueOf(lSendRefID)});
        db.close();
        return true;
    }

    /**
     * Clears the sending mark of the queued rows, so the next drain of the outbox sends them at
     * once. Always returns true.
     */
    public boolean resetSending() {
        List<String> invList = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        final String sql = "SELECT  "+ ChatListDB.KEY_CHAT_MSG_SENDING_TIME+","+ ChatListDB.KEY_CHAT_MSG_JSON_DATA+","+ ChatListDB.KEY_CHAT_MSG_JSON_FILE
                +" FROM " + ChatListDB.TABLE_CHAT_MSG + " " +
                "WHERE "+ KEY_CHAT_MSG_JSON_DATA+"<>'' " +
                " AND ("+KEY_CHAT_MSG_SENDING_TIME +">0 )" +
                "  order by " + ChatListDB.KEY_CHAT_MSG_LOCAL_TIME + " ";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                invList.add(String.valueOf(cursor.getLong(0)));
                invList.add(cursor.getString(1));
                invList.add(cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_SENDING_TIME, 0L);
        db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_JSON_DATA + "<>'' AND " + KEY_CHAT_MSG_SENDING_TIME + ">0", null);
        db.close();
        return true;
    }

    /**
     * Counts messages from others, excluding system types, that are newer than the latest read
     * time of the current user across this header and the other header. If the current user has no
     * active member row, the subquery is NULL, the comparison fails, and the count is 0.
     */
    public int getChatUnReadMsgCount(long lChatAccHdrID, long lOtherHdrID) {
        long lMyID = Comm.getMyID(_context);
        String selectQuery = "(Select " + KEY_CHAT_ACC_DTL_READ_TIME + " from " + TABLE_CHAT_ACC_DTL +" " +
                "WHERE "+" ("+KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID+" or "+KEY_CHAT_ACC_HDR_ID + "=" + lOtherHdrID + ")"+
                "  AND "+KEY_CHAT_ACC_DTL_USER_ID+"="+lMyID+" AND "+ KEY_CHAT_ACC_DTL_DELETETIME+"=0 "+
                "order by " + KEY_CHAT_ACC_DTL_READ_TIME + " desc limit 1) ";
        selectQuery = "Select count(*) from " + TABLE_CHAT_MSG + " WHERE " +
                " ("+KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID+" or "+KEY_CHAT_ACC_HDR_ID + "=" + lOtherHdrID + ") "+
                " AND  (" + KEY_CHAT_MSG_FROM_USER_ID + "<>" +lMyID+") "+
                "AND  "+KEY_CHAT_MSG_MSGTYPE + "<" + MSGTYPE_SYS_ACC_HDR_GROUP_CREATED+""+
                "  AND "+ KEY_CHAT_MSG_SVR_CREATE_TIME+">"+selectQuery;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int nCount = cursor.getInt(0);
        cursor.close();

        return nCount;
    }

    /**
     * Uses the single latest read time across all accounts, and has no message-type filter.
     */
    public int getChatAllUnReadMsgCount() {
        long lMyID = Comm.getMyID(_context);
        String selectQuery = "(Select " + KEY_CHAT_ACC_DTL_READ_TIME + " from " + TABLE_CHAT_ACC_DTL +" " +
                "WHERE   "+KEY_CHAT_ACC_DTL_USER_ID+"="+lMyID+" AND "+ KEY_CHAT_ACC_DTL_DELETETIME+"=0 "+
                "order by " + KEY_CHAT_ACC_DTL_READ_TIME + " desc limit 1) ";
        selectQuery = "Select count(*) from " + TABLE_CHAT_MSG + " WHERE " +
                "   (" + KEY_CHAT_MSG_FROM_USER_ID + "<>" +lMyID+") "+

                "AND  "+ KEY_CHAT_MSG_SVR_CREATE_TIME+">"+selectQuery;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int nCount = cursor.getInt(0);
        cursor.close();
        db.close();
        return nCount;
    }

    /**
     * Counts other admins or officials (level mask 3) whose read time is at least the newest
     * message time in this account.
     */
    public int getPostChatReadMsgCount(long lChatAccHdrID) {
        SQLiteDatabase db = this.getReadableDatabase();

        // level mask 3: admin | official
        String selectQuery = "(Select " + KEY_CHAT_MSG_SVR_CREATE_TIME + " from " + TABLE_CHAT_MSG +" " +
                "WHERE "+" ("+KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID+")"+
                " order by " + KEY_CHAT_MSG_SVR_CREATE_TIME + " desc limit 1)";
        selectQuery = "Select count(*) from " + TABLE_CHAT_ACC_DTL + " WHERE " +
                " ("+KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID+") "+
                " AND "+ KEY_CHAT_ACC_DTL_USER_ID+"<>"+Comm.getMyID(_context)+
                " AND (" + KEY_CHAT_ACC_DTL_LEVEL+" & "+3+") <>0 "+
                "AND "+ KEY_CHAT_ACC_DTL_READ_TIME+">="+selectQuery;

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int nCount = cursor.getInt(0);
        cursor.close();
        db.close();
        return nCount;
    }

    /**
     * True when the newest message's sender has the admin or official bit (mask 3) in this
     * account.
     */
    public boolean isPostChatAdminRepliedMsg(long lChatAccHdrID) {
        SQLiteDatabase db = this.getReadableDatabase();

        // level mask 3: admin | official
        String selectQuery = "(Select " + KEY_CHAT_MSG_FROM_USER_ID + " from " + TABLE_CHAT_MSG +" " +
                "WHERE "+" ("+KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID+")"+
                " order by " + KEY_CHAT_MSG_SVR_CREATE_TIME + " desc limit 1)";
        selectQuery = "Select count(*) from " + TABLE_CHAT_ACC_DTL + " WHERE " +
                " ("+KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID+") "+
                " AND (" + KEY_CHAT_ACC_DTL_LEVEL+" & "+3+") <>0 "+
                "AND "+ KEY_CHAT_ACC_DTL_USER_ID+"="+selectQuery;

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int nCount = cursor.getInt(0);
        cursor.close();
        db.close();
        return nCount != 0;
    }


    /**
     * Both FlowType branches build the same query. For read time in the non-user-to-admin case,
     * the order is ascending, which gives the earliest read time among the other members.
     */
    public long getUserRecvReadTime(long lChatAccHdrID, boolean bRecv,int ChatAccType, int FlowType) {
        String selectQuery;
        if(bRecv ) {
            if(FlowType==CHAT_MSG_FLOW_USER_TO_ADMIN)
                selectQuery = "select "+ KEY_CHAT_ACC_DTL_RECV_TIME +" from " + TABLE_CHAT_ACC_DTL
                        +" where "+KEY_CHAT_ACC_DTL_DELETETIME+"=0 and "+KEY_CHAT_ACC_DTL_USER_ID+"<>"+Comm.getMyID(_context)
                        + " and "+KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID
                        + " order by " + KEY_CHAT_ACC_DTL_RECV_TIME +" desc limit 1;";
            else
                selectQuery = "select "+ KEY_CHAT_ACC_DTL_RECV_TIME +" from " + TABLE_CHAT_ACC_DTL
                        +" where "+KEY_CHAT_ACC_DTL_DELETETIME+"=0 and "+KEY_CHAT_ACC_DTL_USER_ID+"<>"+Comm.getMyID(_context)
                        + " and "+KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID
                        + " order by " + KEY_CHAT_ACC_DTL_RECV_TIME +" desc limit 1;";
        }
        else {
            if(FlowType==CHAT_MSG_FLOW_USER_TO_ADMIN)
                selectQuery = "select " + KEY_CHAT_ACC_DTL_READ_TIME + " from " + TABLE_CHAT_ACC_DTL
                        + " where " + KEY_CHAT_ACC_DTL_DELETETIME + "=0 and " + KEY_CHAT_ACC_DTL_USER_ID + "<>" + Comm.getMyID(_context)
                        + " and " + KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID
                        + " order by " + KEY_CHAT_ACC_DTL_READ_TIME + " desc limit 1;";
            else
                selectQuery = "select " + KEY_CHAT_ACC_DTL_READ_TIME + " from " + TABLE_CHAT_ACC_DTL
                    + " where " + KEY_CHAT_ACC_DTL_DELETETIME + "=0 and " + KEY_CHAT_ACC_DTL_USER_ID + "<>" + Comm.getMyID(_context)
                    + " and " + KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID
                    + " order by " + KEY_CHAT_ACC_DTL_READ_TIME + " limit 1;";
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        long lReadTime;
        if (cursor.getCount() == 0)
            lReadTime = 0;
        else
            lReadTime = cursor.getLong(0);
        cursor.close();
        db.close();
        return lReadTime;
    }

    public long getHdrParentID(long lChatAccHdrID) {
        // The DeleteTime column name here applies to the header table, which has a column with the
        // same name.
        String selectQuery = " SELECT  "+ ChatListDB.KEY_CHAT_ACC_HDR_PARENT_ID+" FROM "+ ChatListDB.TABLE_CHAT_ACC_HDR+" WHERE "
                + ChatListDB.KEY_CHAT_ACC_DTL_DELETETIME + "=0"+" AND  " + KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID + "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        long lChatAccHdrParentID;
        if (cursor.getCount() == 0)
            lChatAccHdrParentID = 0;
        else {
            cursor.moveToFirst();
            lChatAccHdrParentID = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return lChatAccHdrParentID;
    }

    public List<Long> getPostChatChildID(long lChatAccParentID, List<Long> listChildID) {
        String selectQuery = " SELECT  "+ ChatListDB.KEY_CHAT_ACC_HDR_ID+" FROM "+ ChatListDB.TABLE_CHAT_ACC_HDR+" WHERE "
                + ChatListDB.KEY_CHAT_ACC_DTL_DELETETIME + "=0"+" AND  " + KEY_CHAT_ACC_HDR_PARENT_ID + "=" + lChatAccParentID + "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                listChildID.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return listChildID;
    }

    public ChatListAdapter.ChatListItem getChatLastMsg(long lChatAccHdrID, long lOtherHdrID) {
        String selectQuery ;
        if(lOtherHdrID==0)
            selectQuery = "Select * from " + TABLE_CHAT_MSG + " WHERE " +
                KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID+
                " AND "+KEY_CHAT_MSG_MSGTYPE + "<=" + MSGTYPE_HTML+""+
                " order by " + KEY_CHAT_MSG_CHAT_ID + " desc ,dbid desc limit 1";
        else
            selectQuery = "Select * from " + TABLE_CHAT_MSG + " WHERE " +
                    "("+KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID+" or "+KEY_CHAT_ACC_HDR_ID + "=" + lOtherHdrID + ")"+
                    " AND "+KEY_CHAT_MSG_MSGTYPE + "<=" + MSGTYPE_HTML+""+
                    " order by " + KEY_CHAT_MSG_CHAT_ID + " desc ,dbid desc limit 1";
        List<ChatListAdapter.ChatListItem> chatList = getChat(selectQuery);
        if (chatList == null)
            return null;
        if (chatList.size() == 0)
            return null;
        return chatList.get(0);
    }

    public ChatListAdapter.ChatListItem getChatByChatMsgID(long lChatMsgID, long lChatAccHdrID) {
        String selectQuery;
        if (lChatMsgID == CHAT_MSG_ID_UN_SEND)
            selectQuery = "Select * from " + TABLE_CHAT_MSG + " WHERE " + KEY_CHAT_MSG_CHAT_ID + "=" + lChatMsgID
                + " AND "+KEY_CHAT_ACC_HDR_ID+"="+lChatAccHdrID;
        else
            selectQuery = "Select * from " + TABLE_CHAT_MSG + " WHERE " + KEY_CHAT_MSG_CHAT_ID + "=" + lChatMsgID;
        List<ChatListAdapter.ChatListItem> chatList = getChat(selectQuery);
        if (chatList == null)
            return null;
        if (chatList.size() == 0)
            return null;

        return chatList.get(0);
    }

    public boolean havePrivateCode(long lChatAccHdrID) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT  " + KEY_CHAT_ACC_ME_HDR_PRIVATE_CODE + " FROM " + TABLE_CHAT_ACC_ME_HDR + " WHERE " + KEY_CHAT_ACC_HDR_ID + "=" + Long.toString(lChatAccHdrID) + " ", null);
        boolean bHavePrivateCode = false;
        cursor.moveToFirst();
        // Fails if no settings row exists for the header, or if PrivateCode is NULL.
        if (cursor.getString(0).length() != 0) {
            bHavePrivateCode = true;
        }
        cursor.close();
        db.close();
        return bHavePrivateCode;
    }

    public void deleteMesssage(String szChatMsgID, long lDelUserID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CHAT_MSG_DELETE_USER, lDelUserID);
        db.update(TABLE_CHAT_MSG, values, KEY_CHAT_MSG_CHAT_ID + " IN ("+szChatMsgID+")", null);
        db.close();
    }

    public void updateChatDispName() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ChatListDB.KEY_CHAT_ACC_DTL_DISP_NAME, "HHHH");
        db.update(TABLE_CHAT_ACC_DTL, values, KEY_CHAT_ACC_HDR_ID + " <1000", null);
        db.close();
    }


    public List<Long> getLongList(String selectQuery) {
        List<Long> list = new ArrayList<Long>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return list;

    }

    /**
     * Maps each row by column position, so it relies on the exact column order of the message
     * table as built in DoCreate, with the file-name columns last. Columns added by DoUpgrade are
     * appended, so an upgraded table ends in the same order. Position 25 (RowVersion) is skipped,
     * and the sending time at position 33 is not read.
     */
    public List<ChatListAdapter.ChatListItem> getChat(String selectQuery ) {
        List<ChatListAdapter.ChatListItem> chatList = new ArrayList<ChatListAdapter.ChatListItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ChatListAdapter.ChatListItem cChat = new ChatListAdapter.ChatListItem();
                cChat._dbid = cursor.getLong(0);
                cChat._lChatMsgID = cursor.getLong(1);
                cChat._lChatAccHdrID = cursor.getLong(2);
                cChat._lFromUserID = cursor.getLong(3);
                cChat._lToUserID = cursor.getLong(4);
                cChat._nFlowType = cursor.getInt(5);
                cChat._lSendRefID = cursor.getLong(6);
                cChat._nMsgType = cursor.getInt(7);

                // LocX and LocY are REAL columns, but they are read back through getFloat.
                // Coordinates therefore lose the precision they had as doubles.
                cChat._locX = cursor.getFloat(8);
                cChat._locY = cursor.getFloat(9);

                cChat._szJsonSendData = cursor.getString(10);
                cChat._szJsonSendFile = cursor.getString(11);

                cChat._lSvrCreateTime = cursor.getLong(12);
                cChat._lDeleteUser = cursor.getLong(13);
                // The message text passes through EncUtil.decodeMsg together with the account
                // header ID, so the stored text is never handed to callers unchanged.
                cChat._szMsg =EncUtil.decodeMsg(_context, cursor.getString(14),cChat._lChatAccHdrID);
                cChat._szTNFileToken =cursor.isNull(15)?"":cursor.getString(15);
                cChat._szFSFileToken =cursor.isNull(16)?"":cursor.getString(16);
                cChat._szCSFileToken =cursor.isNull(17)?"":cursor.getString(17);

                cChat._lSizeTN=cursor.isNull(18)?0:cursor.getLong(18);
                cChat._lSizeFS=cursor.isNull(19)?0:cursor.getLong(19);
                cChat._lSizeCS=cursor.isNull(20)?0:cursor.getLong(20);


                cChat._lImgWidth = cursor.getLong(21);
                cChat._lImgHeight = cursor.getLong(22);
                cChat._lDuration = cursor.getLong(23);

                cChat._lOriginUserID = cursor.getLong(24);
                cChat._lBurnTime = cursor.getLong(26);
                cChat._lLocalCreateTime = cursor.getLong(27);
                cChat._bVoiceAllRead = cursor.getInt(28) == 1;
                cChat._bVoiceReadUnsend = cursor.getInt(29) == 1;
                cChat._bVoiceMyRead = cursor.getInt(30) == 1;

                cChat._szFSFileName =cursor.getString(31)==null?"":cursor.getString(31);
                cChat._szCSFileName =cursor.getString(32)==null?"":cursor.getString(32);

                chatList.add(cChat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return chatList;
    }

    public ChatAccHdrItem getChatAccHdrByID(long lChatAccHdrID) {
        String selectQuery = "select * from " + TABLE_CHAT_ACC_HDR + " where "
                + KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID ;
        List<ChatAccHdrItem> item = getChatAccHdrList(selectQuery);
        if(item.size()==0)
            return null;
        return item.get(0);
    }

    /**
     * Maps header rows by position in DoCreate order. Position 10 (OAID) is skipped, and position
     * 22 is not read at all.
     */
    public List<ChatAccHdrItem> getChatAccHdrList(String selectQuery) {
        List<ChatAccHdrItem> cahList = new ArrayList<ChatAccHdrItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ChatAccHdrItem cahItem = new ChatAccHdrItem();
                cahItem._dbid = cursor.getLong(0);
                cahItem._lChatAccHdrID = cursor.getLong(1);
                cahItem._ChatAccType = cursor.getInt(2);
                cahItem._szChatAccHdrName = cursor.getString(3);
                cahItem._szTNFileToken = cursor.getString(4);
                cahItem._szFSFileToken = cursor.getString(5);
                cahItem._szCSFileToken = cursor.getString(6);
                cahItem._SystemRowStatus = cursor.getInt(7);
                cahItem._lExpireTime = cursor.getLong(8);
                cahItem._lRowVersion = cursor.getLong(9);
                cahItem._lDeleteTime = cursor.getLong(11);
                cahItem._lLastMsgSvrTime = cursor.getLong(12);
                cahItem._lChatAccHdrParentID = cursor.getLong(13);
                cahItem._szNotice = cursor.getString(14);
                cahItem._nTotalDtl = cursor.getInt(15);
                cahItem._nUnRead = cursor.getInt(16);

                cahItem._lLastChatMsgID = cursor.getLong(17);
                cahItem._nLastMsgType = cursor.getInt(18);
                cahItem._szLastMsgText = cursor.getString(19);
                // IsSingleMember is written as an empty string in updateChatAccHdrItem. An empty
                // string never equals 1, so this flag reads false for those rows.
                cahItem._bPostChatSingleMember = cursor.getInt(20)==1;
                cahItem._szChatAccPostChatName =cursor.getString(21);

                cahItem._lAdpChatAccHdrID =cahItem._lChatAccHdrID;
                cahItem._szChatAccDispTime =Comm.TimeChatShort(_context,cahItem._lLastMsgSvrTime);
                cahList.add(cahItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return cahList;
    }

    public String getChatAccDtlRowVerByHdrID(long lChatAccHdrID) {
        StringBuilder rowVers = new StringBuilder();
        String selectQuery = "select " + KEY_CHAT_ACC_DTL_ROWVERSION
                + " from " + ChatListDB.TABLE_CHAT_ACC_DTL
                + " where "
                + ChatListDB.KEY_CHAT_ACC_HDR_ID + "=" + lChatAccHdrID;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                if (rowVers.length() > 0)
                    rowVers.append(",");
                rowVers.append(Long.toString(cursor.getLong(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return rowVers.toString();
    }

    public String getChatAccDtlRowVerByHdrID(String szChatAccHdrID) {
        StringBuilder rowVers = new StringBuilder();
        String selectQuery = "select " + KEY_CHAT_ACC_DTL_ROWVERSION
                + " from " + ChatListDB.TABLE_CHAT_ACC_DTL
                + " where  "+KEY_CHAT_ACC_DTL_DELETETIME+"=0 AND "
                + ChatListDB.KEY_CHAT_ACC_HDR_ID + " IN (" + szChatAccHdrID+");";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                if (rowVers.length() > 0)
                    rowVers.append(",");
                rowVers.append(Long.toString(cursor.getLong(0)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return rowVers.toString();
    }

    public List<ChatAccDtlItem> getChatAccDtlByHdrID(long lChatAccHdrID) {
        String selectQuery = "select * from " + ChatListDB.TABLE_CHAT_ACC_DTL
                + " where "+KEY_CHAT_ACC_DTL_DELETETIME+"=0 AND ChatAccHdrID=" + lChatAccHdrID;
        List<ChatAccDtlItem> item = getChatAccDtlList(selectQuery);
        return item;
    }
    public List<ChatAccDtlItem> getSiblingChatAccDtlByHdrID(long lChatAccHdrID) {
        String selectQuery = "select * from " + ChatListDB.TABLE_CHAT_ACC_DTL
                + " where "+KEY_CHAT_ACC_DTL_DELETETIME+"=0 AND ChatAccHdrID=" + lChatAccHdrID
                + " AND "+KEY_CHAT_ACC_DTL_USER_ID+"<>" + Comm.getMyID(_context);
        List<ChatAccDtlItem> item = getChatAccDtlList(selectQuery);
        return item;
    }

    public List<PostChatMemberDtl> getSiblingChatAccDtlByHdrID(String szChatAccHdrID) {
        String selectQuery = "select  d."+ChatListDB.KEY_CHAT_ACC_HDR_ID+",u.UserName,u.TNFileToken"
                +",u.PhoneNum,d."+ChatListDB.KEY_CHAT_ACC_DTL_DISP_NAME+" " +
                " FROM " + TABLE_CHAT_ACC_DTL +" d"+
                " INNER JOIN TblUser u ON d."+ChatListDB.KEY_CHAT_ACC_DTL_USER_ID +"=u.UserID "+
                " WHERE d." + ChatListDB.KEY_CHAT_ACC_DTL_DELETETIME + "=0 " +
                " AND d." + KEY_CHAT_ACC_HDR_ID + " IN (" + szChatAccHdrID + ")" +
                " AND d." + ChatListDB.KEY_CHAT_ACC_DTL_USER_ID + "<>" + Comm.getMyID(_context);

        List<PostChatMemberDtl> cadList = new ArrayList<PostChatMemberDtl>();
        PostChatMemberDtl cadItem = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        StringBuilder strHdrID = new StringBuilder();
        List<PhoneContact.ContactNameByPhone> listCn=null;
        if (cursor.moveToFirst()) {
            do {
                if(strHdrID.length()>0)
                    strHdrID.append(",");
                strHdrID.append("'"+cursor.getString(3)+"'");
            } while (cursor.moveToNext());
            listCn = PhoneContact.getContactNameByPhoneList(_context, strHdrID.toString());
        }

        if (cursor.moveToFirst()) {
            do {
                cadItem = new PostChatMemberDtl();
                cadItem._lChatAccHdrID = cursor.getLong(0);
                if(cursor.getString(4).length()==0)
                    cadItem._szUserName=cursor.getString(1);
                else
                    cadItem._szUserName=cursor.getString(4);
                cadItem._szTNFileToken = cursor.getString(2);
                cadItem._szPhoneNum = cursor.getString(3);

                cadItem._szPhoneUserName=PhoneContact.getContactName(listCn, cursor.getString(3));
                if(cadItem._szPhoneUserName.length()==0) {
                    if (cursor.getString(4).length() == 0)
                        cadItem._szPhoneUserName = cursor.getString(1);
                    else
                        cadItem._szPhoneUserName = cursor.getString(4);
                }

                cadList.add(cadItem);
            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();

        if (cadList.size() == 0)
            return null;

        return cadList;
    }


    public List<ChatAccMeHdrItem> getChatAccMeHdrByHdrID(long lChatAccHdrID) {
        String selectQuery = "select * from " + ChatListDB.TABLE_CHAT_ACC_ME_HDR
                + " where ChatAccHdrID=" + lChatAccHdrID;
        List<ChatAccMeHdrItem> item = getChatAccMeHdrList(selectQuery);
        return item;
    }

    /**
     * Maps detail rows by position in DoCreate order. DispName must stay at position 12.
     */
    public List<ChatAccDtlItem> getChatAccDtlList(String selectQuery) {
        List<ChatAccDtlItem> cadList = new ArrayList<ChatAccDtlItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ChatAccDtlItem cadItem = new ChatAccDtlItem();
                cadItem._dbid = cursor.getLong(0);
                cadItem._lChatAccHdrID = cursor.getLong(1);
                cadItem._lChatAccDtlID = cursor.getLong(2);
                cadItem._nIndex = cursor.getInt(3);
                cadItem._lUserID = cursor.getLong(4);
                cadItem._lChatDtlLevel = cursor.getLong(5);
                cadItem._lRowVersion = cursor.getLong(6);

                cadItem._lDeleteTime = cursor.getLong(7);
                cadItem._lReadTime = cursor.getLong(8);
                cadItem._lRecvTime = cursor.getLong(9);
                cadItem._lBlockUserID = cursor.getLong(10);
                cadItem._bReadOnly = cursor.getInt(11)==1;
                cadItem._szDispName = cursor.getString(12);

                // The user name is filled in later by getUserName, through contacts, the display
                // name or UserDB.
                cadItem._szUserName = "";
                cadList.add(cadItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return cadList;

    }


    /**
     * Maps rows by position. HideHdr at position 14 is not read into the item.
     */
    public List<ChatAccMeHdrItem> getChatAccMeHdrList(String selectQuery) {
        List<ChatAccMeHdrItem> cadList = new ArrayList<ChatAccMeHdrItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ChatAccMeHdrItem cadItem = new ChatAccMeHdrItem();
                cadItem._dbid = cursor.getLong(0);
                cadItem._lChatAccHdrID = cursor.getLong(1);
                cadItem._lChatAccDtlID = cursor.getLong(2);
                cadItem._lUserID = cursor.getLong(3);
                cadItem._lRowVersion = cursor.getLong(4);
                cadItem._lMsgClearMsgID = cursor.getLong(5);
                cadItem._bMuteNotify = cursor.getInt(6) == 1;
                cadItem._szNotifySound = cursor.getString(7);

                cadItem._szPrivateAlias = cursor.getString(8);
                cadItem._szPrivateCodes = cursor.getString(9);
                cadItem._szPrivateNotifyAlias = cursor.getString(10);

                cadItem._szTNFileToken = cursor.getString(11);
                cadItem._szFSFileToken = cursor.getString(12);
                cadItem._szCSFileToken = cursor.getString(13);

                cadList.add(cadItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return cadList;

    }

    /**
     * Adds member user IDs that have no TblUser row, leaving out the current user and IDs already
     * in the list.
     */
    public void getNewUserID(List<Long> userIdList) {
        String selectQuery = "select DISTINCT "+TABLE_CHAT_ACC_DTL+"."+KEY_CHAT_ACC_DTL_USER_ID+",TblUser.UserID"
                +" from " + TABLE_CHAT_ACC_DTL +" LEFT JOIN TblUser ON "+TABLE_CHAT_ACC_DTL+"."+KEY_CHAT_ACC_DTL_USER_ID+"=TblUser."+KEY_CHAT_ACC_DTL_USER_ID;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            long myID=Comm.getMyID(_context);
            do {
                if(cursor.isNull(1) &&  myID!=cursor.getLong(0) && !userIdList.contains(cursor.getLong(0)))
                    userIdList.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }
}
