/*
 * Application object that holds process-wide state for the app's screens: an activity stack, the
 * current activity and fragment, and public fields that screens read and write. It owns the single
 * HttpURLCtrl, and every request it sends names this object as listener, so each response comes
 * back to onHttpURLCtrlListener. That method picks a branch by the request's function name and
 * then updates local databases or hands the response to a static handler on the matching screen
 * class. A pull loop fetches pending server notifications: getSvrNotificaton sends
 * GetPendingNotify, and each reply either asks for the next batch or, at the end, starts a chain
 * that flushes unsent chats, then invites, then the send queue. Two timestamps with a 180000 ms
 * window stop these calls from piling up, and the connectivity receiver clears both timestamps
 * before restarting the pull.
 */
package com.dormetro;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dormetro.utility.Comm;
import com.dormetro.utility.DownlaodImageCtrl;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.JSONFile;
import com.dormetro.utility.MainDB;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class clsApp extends Application implements HttpURLCtrl.HttpURLCtrlListener {
    public static final boolean _TEST = false;
    public static final boolean _DB_REFRESH = false;
    /**
     * Not final, so it can change at runtime; getConnTimeout reads it to choose between its two
     * timeouts.
     */
    public static boolean _STATIC_DEBUG = true;
    public static final int CONNECTION_TIMEOUT_SHORT = 45000;
    public static final int ITEM_PER_PAGE = 100;
    public static final int ITEM_DOWNLOAD_PER_PAGE = 200;
    public static final int ITEM_START_PER_PAGE = 30;
    public static final int LENS_FACING_BACK = 1;
    public static final int LENS_FACING_FRONT = 0;
    /**
     * Intent actions sent by RefreshEnd; a receiver must use these exact strings to hear them.
     */
    public static final String TOKEN_BROADCAST_UPDATE_DB_ORG="TOKEN_BROADCAST_UPDATE_DB_ORG";
    public static final String TOKEN_BROADCAST_UPDATE_DB_CHAT="TOKEN_BROADCAST_UPDATE_DB_CHAT";
    public static final String TOKEN_BROADCAST_UPDATE_DB_ORG_INVITE="TOKEN_BROADCAST_UPDATE_DB_ORG_INVITE";


    public boolean _DEBUG=false;

    public static int PNONE_NUM_SCH_MIN_LENGHT=6;
    /**
     * Read by RefreshEnd: values 17, 18 and 1 trigger broadcasts and reset it to 0, and any other
     * value is left as it is.
     */
    public int _tokenBoardCast;
    /**
     * Created in onCreate and used for every request in this class, so it is null until onCreate
     * has run.
     */
    public HttpURLCtrl _httpURLCtrl;
    public DownlaodImageCtrl _downloadImgCtl;
    /**
     * Sampled once in onCreate, then kept current by the connectivity receiver.
     */
    public boolean _gbNetworkAvailable;
    public JSONObject _jsonObjPassing;
    public JSONArray _jsonAryPassing;
    public OfficialAccountAdapter.OAHdrItem _oaItemPassing;
    public InviteSendInfoActivity.InviteSendInfoRec _InviteSendInfoRecPassing;
    public OrgGpListAdapter.OrgGpListItem _orgGpItemPassing;
    public Bitmap _bmPassing;
    public Uri _uriPassing;
    public Long _lUniqueInc = 0L;
    public Long _lURLFileAync = 0L;
    public Long _lURLDataAync = 0L;
    public List<InviteSendUserAdapter.InviteSendUserItem> _SendUserList;
    public GateDB.GateItem _gateItemPassing;
    public OrgRptVisitorFilterActivity.RptVisitorFilter _passingRptVisitorFilter = null;
    public static String QR_PREFIX_USER_QR = "YGN";
    public static String QR_PREFIX_INVITE_QRCODE1 = "ZHL";
    public static String QR_PREFIX_INVITE_QRCODE2 = "PKV";
    private clsApp _me = this;
    /**
     * Set when a GetPendingNotify item has End 2, and cleared only after a RefreshDBTable response
     * has been fully parsed.
     */
    public boolean _bResetDB = false;
    public Fragment _ActiveFragment = null;
    public Fragment _ActivePrevFragment = null;
    public DrawerActivity _drawerActivity = null;
    public DrawerActivity _drawerActivityActive = null;
    public List<String> _listNotificationRaw = new ArrayList<String>();
    public List<Integer> _listNotificationTypeRaw = new ArrayList<Integer>();
    public List<SignalRService.NotifyItem> _listNotifyItem = new ArrayList<>();
    /**
     * The GetPendingNotify error fallback appends to this list just before SignalRService.DoNotice
     * is called.
     */
    public List<SignalRService.NotifyItem> _listDispNotifyItem = new ArrayList<>();
    public List<Long> _longListPassing = null;
    public List<String> _lstCameraVideoFileName = null;
    public List<GateEnterInfoActivity.VisitorImgItem> _lstViewPagerImgItem = null;
    private boolean mBound = false;
    private SignalRService mService;
    public Activity _ActiveActivity = null;
    public long _lStartTime=0L;
    /**
     * Set by getSvrNotificaton when a pull is asked for while another is marked as running; the
     * End 1 branch reads it and pulls again at once instead of finishing.
     */
    private boolean _bMsgNotEnd=false;
    private BroadcastReceiver _networkReceiver;
    /**
     * Time of the last GetPendingNotify response, used only to log the elapsed milliseconds
     * between responses.
     */
    private long _testtime=0L;
    public SignalRService _signalRService=null;
    /**
     * Start time of the last unsent flush. The end of a notification batch starts a new flush only
     * when this is 0 or older than 180000 ms; doSendQueue and the connectivity receiver reset it
     * to 0.
     */
    public long _lUnsendTime = 0L;
    /**
     * Non-zero while a notification pull is treated as running. getSvrNotificaton refuses to start
     * another within 180000 ms of it, and the batch-end paths set it back to 0.
     */
    public long _lGetPendingMsgTime = 0L;
    /**
     * Set when doUnSendChat or doUnSendInvite sends an item; doSendQueue clears it and pulls
     * notifications again.
     */
    public boolean _bNeedGetPendingMsg = false;
    public long _lHdridNotify=0;
    public int _nTypeNotify=0;

    /**
     * Raw list used as a stack with the newest activity last; pushActivity adds, popActivity
     * removes, and getCurrentActivity reads the top.
     */
    private LinkedList _pushpopActivity;
    /**
     * Queue of chat actions sent by SendChatMsgAction. It is cleared only in the ChatMsgAction and
     * ChatMsgActionList response branches, so a request that fails keeps the items for the next
     * send.
     */
    public List<ChatMsgActionItem> _listChatMsgActionItem = new ArrayList<>();

    /**
     * Value holder for one queued chat action. Its constructor and fields have package access, so
     * only classes in com.dormetro can build or read one.
     */
    public static class ChatMsgActionItem {
        long _lChatAccHdrID;
        long _lParentChatAccHdrID;
        long _lActionType;

        ChatMsgActionItem(long lChatAccHdrID, long lParentChatAccHdrID, long lActionType) {
            _lChatAccHdrID = lChatAccHdrID;
            _lParentChatAccHdrID = lParentChatAccHdrID;
            _lActionType = lActionType;
        }
    }

    /**
     * The stack is created here rather than in onCreate, so it already exists when the first
     * activity calls pushActivity.
     */
    public clsApp() {
        _pushpopActivity = new LinkedList();
    }

    /**
     * Order matters here: the crash handler goes in first so failures in later setup are still
     * logged, and the HTTP controller exists before the receiver can fire and send a request.
     */
    public void onCreate() {
        super.onCreate();
        // Replaces the default handler for every thread in the process; handleUncaughtException
        // ends the process, so no other handler runs after it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });
        _httpURLCtrl = new HttpURLCtrl();
        // The first line of the setting file, when there is one, is the server to use.
        List<String> listSetting = Storage.readSettingFile(this);
        // A null or empty list leaves HttpURLConnectionAync with its default connection; only the
        // first line is read and any further lines are ignored.
        if (listSetting != null && listSetting.size() > 0)
            HttpURLConnectionAync.setExtConnection(listSetting.get(0).trim());
        RegisterNetworkReceiver();
        Comm.AppendLog(this, "----------","-------------clsApp onCreate---------");

        _gbNetworkAvailable = Comm.isDeviceNetworkAvailable(getApplicationContext());
    }

    /**
     * Unregisters the connectivity receiver only if RegisterNetworkReceiver has created it.
     */
    public void onTerminate() {
        Comm.AppendLog(this, "----------","-------------clsApp onTerminate---------");
        if(_networkReceiver!=null)
            unregisterReceiver(_networkReceiver);
        super.onTerminate();
    }

    /**
     * Compares the new activity only with the top of the stack. Pushing A, B, A gives [A, B, A],
     * and pushing A once more leaves the stack unchanged.
     */
    public void pushActivity(Activity act) {
        if (_pushpopActivity.size() > 0) {
            Activity a = (Activity) _pushpopActivity.getLast();
            if (act.equals(a)) {
                //already on top, don't push it again
                return;
            }

            _pushpopActivity.addLast(act);
        } else {
            _pushpopActivity.addLast(act);
        }
    }

    /**
     * Removes the activity only when it is on top; otherwise nothing happens. With [A, B], popping
     * A leaves A in the stack.
     */
    public void popActivity(Activity act) {
        if (_pushpopActivity.size() > 0) {
            Activity a = (Activity) _pushpopActivity.getLast();
            if (act.equals(a)) {
                _pushpopActivity.pollLast();
            }
        }
    }

    /**
     * When bForce is false, the field is cleared only if act is the activity stored there, so a
     * late call from an older activity cannot clear a newer one. act must be non-null on that path
     * whenever an activity is stored.
     */
    public void clearCurrentActivity(Activity act, boolean bForce) {
        if (bForce) {
            _ActiveActivity = null;
        } else {
            if ((_ActiveActivity != null)
                    && act.equals(_ActiveActivity))

                _ActiveActivity = null;
        }
    }
    public void setCurrentActivity(Activity act) {
        _ActiveActivity = act;
    }

    /**
     * Returns the activity stored by setCurrentActivity, which is tracked apart from the push/pop
     * stack.
     */
    public Activity getCurrentActivity2() {
        return _ActiveActivity;
    }

    /**
     * Looks only at the top of the stack. If that activity is destroyed or finishing it returns
     * null rather than searching lower, and the response dispatch treats null as "no screen to
     * update".
     */
    public Activity getCurrentActivity() {
        if (_pushpopActivity.size() == 0)
            return null;

        Activity a = (Activity) _pushpopActivity.getLast();
        if (a.isDestroyed()) {
            return null;
        }

        if (a.isFinishing()) {
            return null;
        }

        return a;
    }

    /**
     * With _STATIC_DEBUG false the result is 45000 ms, the same value as CONNECTION_TIMEOUT_SHORT;
     * with its default of true the first constant is returned.
     */
    public static int getConnTimeout() {
        if (_STATIC_DEBUG == true)
            return 205032704;
        else
            return 45 * 1000;
    }

    /**
     * Builds a crash report of the message, toString, localized message, a separator line and one
     * line per stack frame. It appends the report to the app log, starts the log upload and then
     * ends the process with status 1.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        StringBuilder szTmp = new StringBuilder();
        // A null message is appended as the text "null", so this line never throws for an
        // exception without a message.
        szTmp.append(e.getMessage() + "\n");
        szTmp.append(e.toString() + "\n");
        szTmp.append(e.getLocalizedMessage() + "\n");
        szTmp.append("---------------------\n");
        StackTraceElement[] stackTraceElement = e.getStackTrace();
        for (int i = 0; i < stackTraceElement.length; i++) {
            szTmp.append(stackTraceElement[i].toString() + "\n");
        }
        Comm.AppendLog(this,"-->Exception", szTmp.toString());
        sendLogFile();

        System.exit(1);
    }

    /**
     * Sends one action straight away without touching the queue. Its reply arrives under the name
     * "ChatMsgAction", and that branch clears the whole queue as well.
     */
    public void SendChatMsgActionForce(long lChatAccHdrID, long lParentChatAccHdrID, long lActionType) {
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_ChatAccHdrID, lChatAccHdrID);
            postDataParams.put(JK.JK_ParentChatAccHdrID, lParentChatAccHdrID);
            postDataParams.put(JK.JK_ActionType, lActionType);
            postDataParams.put(JK.JK_LocX, 0);
            postDataParams.put(JK.JK_LocY, 0);

        } catch (JSONException e) {
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        String szLastConnURL = "Chat/ChatMsgAction";
        String szLastConnName = "ChatMsgAction";
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        if (_httpURLCtrl.run(httpURLItem) == false) {
            Toast.makeText(this, _httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends everything queued in _listChatMsgActionItem as a single request and does nothing when
     * the queue is empty. The queue is not cleared here; the response branch clears it.
     */
    public void SendChatMsgAction() {


        if (_listChatMsgActionItem.size() == 0) {
            return;
        }
        String szLastConnURL, szLastConnName;
        StringBuilder strID = new StringBuilder();
        StringBuilder strAction = new StringBuilder();

        JSONObject postDataParams;
        // One item goes to Chat/ChatMsgAction and includes the parent header ID; two or more go to
        // Chat/ChatMsgActionList, where the parent IDs are not sent.
        if (_listChatMsgActionItem.size() == 1) {
            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this, postDataParams);

                postDataParams.put(JK.JK_ChatAccHdrID, _listChatMsgActionItem.get(0)._lChatAccHdrID);
                postDataParams.put(JK.JK_ParentChatAccHdrID, _listChatMsgActionItem.get(0)._lParentChatAccHdrID);
                postDataParams.put(JK.JK_ActionType, _listChatMsgActionItem.get(0)._lActionType);
                postDataParams.put(JK.JK_LocX, 0);
                postDataParams.put(JK.JK_LocY, 0);

            } catch (JSONException e) {
                Comm.AppendLog(this,"SendChatMsgAction", e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return;
            }

            szLastConnURL = "Chat/ChatMsgAction";
            szLastConnName = "ChatMsgAction";
            Comm.AppendLog(this,"SendChatMsgAction","lChatAccHdrID:" + String.valueOf(_listChatMsgActionItem.get(0)._lChatAccHdrID));
        } else {


            // Builds parallel comma-separated lists. Items (5, action 1) and (9, action 2) give
            // the ID list "5,9" and the action list "1,2".
            for (int i = 0; i < _listChatMsgActionItem.size(); i++) {
                if (i > 0) {
                    strID.append(",");
                    strAction.append(",");
                }
                strID.append(String.valueOf(_listChatMsgActionItem.get(i)._lChatAccHdrID));
                strAction.append(String.valueOf(_listChatMsgActionItem.get(i)._lActionType));
            }

            try {
                postDataParams = new JSONObject();
                Comm.putStandardDataParams(this, postDataParams);

                postDataParams.put(JK.JK_ListChatAccHdrID, strID.toString());
                postDataParams.put(JK.JK_ListActionType, strAction.toString());
                postDataParams.put(JK.JK_LocX, 0);
                postDataParams.put(JK.JK_LocY, 0);

            } catch (JSONException e) {
                Comm.AppendLog(this,"SendChatMsgAction", e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return;
            }
            szLastConnURL = "Chat/ChatMsgActionList";
            szLastConnName = "ChatMsgActionList";
            Comm.AppendLog(this,"SendChatMsgAction","lChatAccHdrID:" + strID.toString());
        }

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        // A false result from run shows HttpURLCtrl's error text to the user; no retry is
        // scheduled from here.
        if (_httpURLCtrl.run(httpURLItem) == false) {
            Toast.makeText(this, _httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onHttpURLCtrlListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse) {
        String szFunc = httpURLItem._szFunc;
        if (szFunc.equals("GetPendingNotify")) {

            Log.d("-->_testtime", String.valueOf((System.currentTimeMillis() - _testtime)));
            _testtime = System.currentTimeMillis();
            // When the reply is exactly the internet-error text and a Firebase notification was
            // flagged, the stored Firebase message is shown as a local notice with zero IDs and an
            // empty title. The branch returns in both cases, so the pull timer is not reset here.
            if (objResponse.toString().equals("Error: "+ getString(R.string.internet_error_try_later))) {
                if (SharedPrefManager.getFireBaseNotify(getApplicationContext())) {
                    String szMsg = SharedPrefManager.getFireBaseNotifyMsg(getApplicationContext());

                    if (szMsg.length() > 0) {
                        SignalRService.NotifyItem fcmSvc = new SignalRService.NotifyItem();

                        fcmSvc.nType = 0;
                        fcmSvc.lHdrID = 0;
                        fcmSvc.lDtlID = 0;
                        fcmSvc.szTitle = "";
                        fcmSvc.szBody = szMsg;
                        fcmSvc.szLogo = "";
                        fcmSvc.bMute = false;

                        _listDispNotifyItem.add(fcmSvc);
                        SignalRService.DoNotice(getApplicationContext(), this);
                    }
                }
                return;
            }

            String szRespone = objResponse.toString();
            // DoError returns null for a normal reply. An error with SendRefID 0 stops here; an
            // error carrying a non-zero SendRefID falls through to the parsing below.
            HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
            if (er != null) {
                if (er._lSendRefID == 0) {
                    return;
                }
            }


            int nEnd = -1;
            long id = -1;
            try {
                // Only a JSON array is parsed; any other text leaves this branch without further
                // action.
                if (objResponse.toString().startsWith("[")) {
                    JSONArray ary = new JSONArray(objResponse.toString());
                    for (int i = 0; i < ary.length(); i++) {
                        JSONObject jsonObj = ary.getJSONObject(i);
                        JSONObject jsonObjHdr = jsonObj.getJSONObject(JK.JK_Header);
                        JSONObject jsonObjDtl = jsonObj.getJSONObject(JK.JK_Body);

                        // A stored device ID of 0 counts as unset, so the device ID is taken from
                        // the first item seen and then kept.
                        if (SharedPrefManager.getDeviceID(this) == 0) {
                            int nDeviceID = jsonObj.getInt(JK.JK_DeviceID);
                            SharedPrefManager.setDeviceID(this, nDeviceID);
                        }
                        nEnd = jsonObjHdr.getInt(JK.JK_End);
                        // End 1 closes the batch. After running the item, and if no new pull was
                        // asked for, an unsent flush starts only when none ran in the last 180000
                        // ms: 100 s since the last flush skips it, 200 s runs it. The flush chain
                        // can reach getSvrNotificaton and set _bMsgNotEnd, which is why the flag
                        // is checked a second time.
                        if (nEnd == 1) {
                            Comm.AppendLog(this,"--> ", "GetPendingNotify -- END");
                            SignalRService.DoRun(this, jsonObjHdr.toString(), jsonObjDtl.toString());
                            if (_bMsgNotEnd == false) {

                                if (_lUnsendTime == 0 || ((System.currentTimeMillis() - _lUnsendTime) > 180000)) {
                                    _lUnsendTime = System.currentTimeMillis();
                                    doUnSendChat();
                                }
                                if (_bMsgNotEnd == false) {

                                    // Clean finish: the Firebase flag is cleared, queued chat
                                    // actions are sent and the pull timer is reset so the next
                                    // getSvrNotificaton is not blocked.
                                    SharedPrefManager.setFireBaseNotify(this, false);
                                    SendChatMsgAction();
                                    _lGetPendingMsgTime = 0;
                                    Comm.AppendLog(this,"--> ", "GetPendingNotify -- END -- END");
                                } else {
                                    Comm.AppendLog(this,"--> ", "GetPendingNotify -- END -- Continue get 1");
                                    _bMsgNotEnd = false;
                                    _lGetPendingMsgTime = 0;
                                    getSvrNotificaton();
                                }
                            } else {
                                Comm.AppendLog(this,"--> ", "GetPendingNotify -- END -- Continue get 1");
                                _bMsgNotEnd = false;
                                _lGetPendingMsgTime = 0;
                                getSvrNotificaton();
                            }
                        } else if (nEnd == 0) {
                            _bMsgNotEnd = false;
                            Comm.AppendLog(this,"--> ", "GetPendingNotify -- NOT END -- nEnd==0");
                            _lGetPendingMsgTime = System.currentTimeMillis();

                            SignalRService.DoRun(this, jsonObjHdr.toString(), jsonObjDtl.toString());

                            JSONObject jsonObj1 = new JSONObject(jsonObjHdr.toString());
                            id = jsonObj1.getLong(JK.JK_ID);
                            Log.d("-->_testtime-P", String.valueOf((System.currentTimeMillis() - _testtime)));
                            _testtime = System.currentTimeMillis();

                        } else if (nEnd == 2) {
                            _bResetDB = true;
                            SharedPrefManager.setFireBaseNotify(this, false);
                            _lGetPendingMsgTime = 0;
                            MainDB gateThisDB = new MainDB(this);
                            gateThisDB.deleteAll();
                            RefreshDBTable();
                            if (_drawerActivityActive != null) {
                                _drawerActivityActive.doDBSyncStart();
                            }
                        } else if (nEnd == 3) {
                            Comm.AppendLog(this,"--> ", "GetPendingNotify -- NOT END -- nEnd==3");
                            _bMsgNotEnd = false;
                            _lGetPendingMsgTime = 0;
                            getSvrNotificaton();
                        }
                    }

                    // nEnd holds the value from the last item only. With items End 0 (ID 41) and
                    // End 0 (ID 42), one follow-up request goes out asking the server to delete
                    // 42.
                    if (nEnd == 0) {
                        _lGetPendingMsgTime = System.currentTimeMillis();

                        // request the next batch and delete the handled notification
                        JSONObject postDataParams;
                        try {
                            postDataParams = new JSONObject();
                            Comm.putStandardDataParams(this, postDataParams);
                            postDataParams.put(JK.JK_DeleteNotifyID, id);
                        } catch (JSONException e) {
                            Comm.AppendLog(this,"GetPendingNotify-DoRun2", e);
                            Log.d("------", e.toString());
                            e.printStackTrace();
                            return;
                        }
                        String szLastConnURL = "Common/GetPendingNotify";
                        String szLastConnName = "GetPendingNotify";
                        HttpURLCtrl.HttpURLItem httpURLItem1 = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams, 5);
                        if (_httpURLCtrl.run(httpURLItem1) == false) {
                            return;
                        }


                    }

                }
            } catch (JSONException e) {
                Comm.AppendLog(this,"GetPendingNotify", e);
                Log.d("------", e.toString());
                e.printStackTrace();

                return;
            }
        } else if (szFunc.equals("ChangeDeviceToken")) {
            String strToken = SharedPrefManager.getInstance(this).getTmpFirebaseMsgToken();
            SharedPrefManager.getInstance(getApplicationContext()).setFirebaseMsgToken(strToken);
            SharedPrefManager.getInstance(getApplicationContext()).setTmpFirebaseMsgToken("");
        } else if (szFunc.equals("GetSvrTime")) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(objResponse.toString());

                SharedPrefManager.setDiffSvrTime(getApplicationContext(), System.currentTimeMillis() - jsonObj.getLong(JK.JK_SvrTime));
            } catch (JSONException e) {
                Comm.AppendLog(this,"onHttpURLCtrlListener", e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return;
            }
        } else if (httpURLItem._szFunc.equals("GetUserContact")) {
            Comm.AppendLog(this,"http return", "GetUserContact-1");
            JSONObject jsonObj;
            try {
                UserDB db = new UserDB(this);
                JSONArray jsonAry = new JSONArray(objResponse.toString());
                Comm.AppendLog(this,"http return", "GetUserContact-2");
                for (int i = 0; i < jsonAry.length(); i++) {
                    jsonObj = jsonAry.getJSONObject(i);
                    db.updateItem(jsonObj, false);
                }

            } catch (JSONException e) {
                Comm.AppendLog(this,"onHttpURLCtrlListener", e);
                e.printStackTrace();
                return;
            }
            Comm.AppendLog(this,"http return", "GetUserContact-3");
            Comm.AppendLog(this,"http return", "GetUserContact-4");
        } else if (szFunc.equals("RefreshDBTable")) {
            String szRespone = objResponse.toString();
            HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
            // A server error with SendRefID 0 still calls doDBSyncFinish, so the drawer's sync
            // display ends even though nothing was stored.
            if (er != null) {
                if (er._lSendRefID == 0) {
                    Comm.AppendLog(this,"RefreshDBTable", szRespone);
                    if (_drawerActivityActive != null) {
                        _drawerActivityActive.doDBSyncFinish();
                    }
                    return;
                }
            }

            JSONObject jsonObj;
            try {
                // Every listed key must be present: a missing list throws before the flags are
                // cleared, so NeedRefreshDB stays set and doDBSyncFinish is not called.
                jsonObj = new JSONObject(objResponse.toString());
                JSONArray jsonAryChatHdr = jsonObj.getJSONArray(JK.JK_ListOfChatHdr);
                JSONArray jsonAryOrgHdr = jsonObj.getJSONArray(JK.JK_ListOfOrgHdr);
                UserDB userDB = new UserDB(this);
                userDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfUser));
                ChatListDB chatListDB = new ChatListDB(this);
                chatListDB.updateChatAccMeHdrItem(jsonObj.getJSONArray(JK.JK_ListOfChatMeHdr));
                chatListDB.updateChatAccDtlItem(jsonObj.getJSONArray(JK.JK_ListOfChatDtl), false);
                chatListDB.updateChatAccHdrItem(jsonAryChatHdr, false, false);
                chatListDB.addChatJSONAry(jsonObj.getJSONArray(JK.JK_ListOfChatMsg),null);
                chatListDB.addChatStopPoint(jsonObj.getJSONArray(JK.JK_ListOfStopPoint));
                OrgListDB orgListDB = new OrgListDB(this);
                orgListDB.updateItem(jsonAryOrgHdr);
                OrgGpListDB orggpListDB = new OrgGpListDB(this);
                orggpListDB.updateCarPlate(jsonObj.getJSONArray(JK.JK_ListOfCarPlate), 0L);
                orggpListDB.updateGrpItem(jsonObj.getJSONArray(JK.JK_ListOfOrgDtl));
                //GET invite_list
                InviteListDB inviteListDB = new InviteListDB(this);
                inviteListDB.updateItem(jsonObj.getJSONArray(JK.JK_ListOfInvite));
                // The server time offset is refreshed here in the same way as in the GetSvrTime
                // branch.
                SharedPrefManager.setDiffSvrTime(getApplicationContext(), System.currentTimeMillis() - jsonObj.getLong(JK.JK_SvrTime));


                // Header IDs returned by getChatAccHdrDtlDiffID have their detail rows fetched
                // with a second request, whose reply comes back as GetChatAccDtlByHdrID_Refresh.
                List<Long> listHdrID = chatListDB.getChatAccHdrDtlDiffID();
                if (listHdrID.size() > 0) {
                    GetChatAccDtlByHdrIDList(listHdrID);
                }
                SetDeviceActive();
                _bResetDB = false;
                SharedPrefManager.setNeedRefreshDB(this, false);

                if (_drawerActivityActive != null) {
                    _drawerActivityActive.doDBSyncFinish();
                }
            } catch (JSONException e) {
                Comm.AppendLog(this,"RefreshDBTable", e);
                Log.d("------", e.toString());
                e.printStackTrace();
                return;
            }
        } else if (szFunc.equals("GetOAList")) {
            // The fragment is passed only when the active fragment has the handler's type;
            // otherwise null goes in, so the handler can process the data without a screen. The
            // fragment branches below follow the same pattern.
            if (_ActiveFragment == null)
                OfficialAccountFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            else if (_ActiveFragment instanceof OfficialAccountFragment)
                OfficialAccountFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (OfficialAccountFragment) _ActiveFragment, objResponse);
            else
                OfficialAccountFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
        } else if (szFunc.equals("AddOAHdr")) {
            // This calls an instance method, so _drawerActivity must already be set when an
            // AddOAHdr reply arrives.
            if (_ActiveFragment == null)
                _drawerActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            else if (_ActiveFragment instanceof OfficialAccountFragment)
                _drawerActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (OfficialAccountFragment) _ActiveFragment, objResponse);
            else
                _drawerActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
        } else if (szFunc.equals("ClearChatMsg")) {
            // Activity branches use the same rule: the current activity is passed only when it has
            // the handler's type, otherwise null.
            if (getCurrentActivity() == null) {
                ChatListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            } else if (getCurrentActivity() instanceof ChatListActivity) {
                ChatListActivity currentActivity = (ChatListActivity) getCurrentActivity();
                ChatListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (ChatListActivity) getCurrentActivity(), objResponse);
            } else
                ChatListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);

            // The chat account fragment list is refreshed as well, because a cleared chat changes
            // what that list shows.
            if (_ActiveFragment != null && _ActiveFragment instanceof ChatAccFragment) {
                ((ChatAccFragment) _ActiveFragment).updateList();
            }
        } else if (szFunc.equals("ChatAccHideHdr")
                || szFunc.equals("DeleteChatAccDtlList_QuitGroup_Fragment")
                ) {
            if (getCurrentActivity() == null) {
                ChatListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            } else if (getCurrentActivity() instanceof ChatListActivity) {
                ChatListActivity currentActivity = (ChatListActivity) getCurrentActivity();
                ChatListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (ChatListActivity) getCurrentActivity(), objResponse);
            } else
                ChatListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
        } else if (szFunc.equals("DeleteChatMsgOwner")
                || szFunc.equals("DeleteChatMsgAll")
                || szFunc.equals("GetChatMsgList")
                || szFunc.equals("SendChatMsg")
                || szFunc.equals("BlockUser")
                || szFunc.equals("ChatAccMuteNotification")
                || szFunc.equals("DeleteVoiceReadRec")
                || szFunc.equals("ChatAccDtlChangeGroupDispName")
                || szFunc.equals("ClearChatMsg")
                || szFunc.equals("SendChatMsg_UnSend")
                ) {
            if (getCurrentActivity() == null) {
                ChatListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            } else if (getCurrentActivity() instanceof ChatListActivity) {
                ChatListActivity currentActivity = (ChatListActivity) getCurrentActivity();
                ChatListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (ChatListActivity) getCurrentActivity(), objResponse);
            } else
                ChatListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);

            // After a queued message is accepted, the next unsent message is sent. Each round trip
            // sends one message until the list is empty, and then doUnSendChat moves on to
            // invites.
            if (szFunc.equals("SendChatMsg_UnSend")) {
                String szRespone = objResponse.toString();
                HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
                if (er == null) {
                    doUnSendChat();
                }
            }
        } else if (szFunc.equals("SendChatMsg_File") || szFunc.equals("SendChatMsg_File_UnSend")) {
            String szRespone = objResponse.toString();
            HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
            // An error with SendRefID 0 is only logged. An error carrying a SendRefID clears that
            // message's sending mark so a later flush can pick it up again, and a normal reply is
            // saved through ChatListActivity.SaveFileRet.
            if (er != null) {
                if (er._lSendRefID == 0) {

                    Comm.AppendLog(this,szFunc, szRespone);
                    return;
                }
            }


            if (er != null) {
                ChatListDB db = new ChatListDB(getApplicationContext());
                db.setSending(er._lSendRefID, false);
            } else
                ChatListActivity.SaveFileRet(this, objResponse, "SendChatMsg_UnSend");
        } else if (szFunc.equals("GateCheckIn_File")) {
            // The reply is applied only while GateEnterInfoActivity is on top of the stack;
            // otherwise it is dropped.
            if (getCurrentActivity() instanceof GateEnterInfoActivity) {
                GateEnterInfoActivity activity = (GateEnterInfoActivity) getCurrentActivity();
                activity.SaveFileRet(this, objResponse);
            }
        } else if (szFunc.equals("ChatMsgAction")) {
            String szRespone = objResponse.toString();
            HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
            if (er != null) {
                if (er._lSendRefID == 0) {

                    Comm.AppendLog(this,szFunc, szRespone);
                    return;
                }
            }

            // The queue is cleared before the reply is parsed, so a malformed reply still empties
            // it.
            _listChatMsgActionItem.clear();

            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(objResponse.toString());
                ChatMsgAction(httpURLItem, jsonObj);
            } catch (JSONException e) {
                Comm.AppendLog(this,"xxx", e);
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", e.toString());
                return;
            }
        } else if (szFunc.equals("ChatMsgActionList")) {
            String szRespone = objResponse.toString();
            HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(this, szRespone);
            // Unlike the single-action branch, any error here keeps the queued actions for a later
            // send.
            if (er != null) {
                Comm.AppendLog(this,szFunc, szRespone);
                return;
            }
            _listChatMsgActionItem.clear();
        } else if (szFunc.equals("GetGateListQuery_InviteSendListFragment")
                || szFunc.equals("InviteList_InviteSendListFragment")
                || szFunc.equals("SendInvite")
                ) {
            // Invite list and send replies go to InviteSendListFragment's handler by the same
            // fragment rule.
            if (_ActiveFragment == null)
                InviteSendListFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            else if (_ActiveFragment instanceof InviteSendListFragment)
                InviteSendListFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (InviteSendListFragment) _ActiveFragment, objResponse);
            else
                InviteSendListFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
        } else if (szFunc.equals("GetGateListQuery_MyVisitFragment")) {
            // My-visit gate list replies go to MyVisitFragment's handler by the same fragment
            // rule.
            if (_ActiveFragment == null)
                MyVisitFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            else if (_ActiveFragment instanceof MyVisitFragment)
                MyVisitFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (MyVisitFragment) _ActiveFragment, objResponse);
            else
                MyVisitFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
        } else if (szFunc.equals("InviteList_InviteRecvListFragment")
                || szFunc.equals("UpdateRecvInvite")
                ) {
            // Received-invite list and update replies go to InviteRecvListFragment's handler by
            // the same fragment rule.
            if (_ActiveFragment == null)
                InviteRecvListFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            else if (_ActiveFragment instanceof InviteRecvListFragment)
                InviteRecvListFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (InviteRecvListFragment) _ActiveFragment, objResponse);
            else
                InviteRecvListFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
        } else if (szFunc.equals("ChangeUserQRCode")) {
            // QR code change replies go to ProfileQRCodeFragment's handler by the same fragment
            // rule.
            if (_ActiveFragment == null)
                ProfileQRCodeFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            else if (_ActiveFragment instanceof ProfileQRCodeFragment)
                ProfileQRCodeFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (ProfileQRCodeFragment) _ActiveFragment, objResponse);
            else
                ProfileQRCodeFragment.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
        } else if (szFunc.equals("ChangeInviteQRCode2")) {
            // Invite QR change replies go to InviteRecvDetailActivity's handler by the activity
            // rule.
            if (getCurrentActivity() == null) {
                InviteRecvDetailActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            } else if (getCurrentActivity() instanceof InviteRecvDetailActivity) {
                InviteRecvDetailActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (InviteRecvDetailActivity) getCurrentActivity(), objResponse);
            } else
                InviteRecvDetailActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
        } else if (szFunc.equals("GateCheckIn")
                || szFunc.equals("GetGateList")) {
            // When the gate entry screen is on top, it receives the raw reply through its own
            // listener instead of the gate list handler.
            if (getCurrentActivity() == null) {
                GateListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
            } else if (getCurrentActivity() instanceof GateListActivity) {
                GateListActivity currentActivity = (GateListActivity) getCurrentActivity();
                GateListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, (GateListActivity) getCurrentActivity(), objResponse);
            } else if (getCurrentActivity() instanceof GateEnterInfoActivity) {
                GateEnterInfoActivity currentActivity = (GateEnterInfoActivity) getCurrentActivity();
                currentActivity.onHttpURLCtrlListener(httpURLItem, objResponse);
            } else
                GateListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);

            // User IDs that GateDB reports as new are downloaded under the name "UserList", whose
            // reply goes to UserDB's handler. RefreshEnd then sends whatever broadcast
            // _tokenBoardCast asks for.
            List<Long> userIdList = new ArrayList<>();
            GateDB db = new GateDB(this, 1);
            db.getNewUserID(userIdList);
            if (userIdList.size() > 0)
                downloadUserTable(userIdList, "UserList", 0L, 0L, null);

            RefreshEnd();
        } else if (szFunc.equals("UpdateReadInvite")) {
            // The reply is handed to SendQueueDB.deleteSendQueue together with this context.
            SendQueueDB db = new SendQueueDB(this);
            db.deleteSendQueue(this, objResponse);
        } else if (szFunc.equals("GetOrgMainList")
                || szFunc.equals("GetOrgMainByID")) {
            // Org list replies are routed by the fragment rule, but this handler receives the
            // function name instead of the request item.
            if (_ActiveFragment == null)
                OrgListFragment.DoHttpURLConnectionResponseListener(szFunc, this, this, null, objResponse);
            else if (_ActiveFragment instanceof OrgListFragment)
                OrgListFragment.DoHttpURLConnectionResponseListener(szFunc, this, this, (OrgListFragment) _ActiveFragment, objResponse);
            else
                OrgListFragment.DoHttpURLConnectionResponseListener(szFunc, this, this, null, objResponse);
        } else if (szFunc.equals("GetOrgGrpByOrgID")) {
            OrgGrpListActivity.DoHttpURLConnectionResponseListener(httpURLItem, this, this, null, objResponse);
        } else if (szFunc.equals("UserList")
                || szFunc.equals("UserListAdd")
                ) {
            // Replies to user downloads go to UserDB's static handler, which takes the function
            // name rather than the request item.
            UserDB.DoHttpURLConnectionResponseListener(szFunc, this, this, objResponse);
        } else if (
                szFunc.equals("ChatAccHdr_DoNotification_User")
                        || szFunc.equals("GetChatAccDtlByHdrID_DoNotification")
                        || szFunc.equals("InviteRecvListFragment_DoNotification_User")
                        || szFunc.equals("InviteRecvListFragment_DoNotification_Org")) {
            // When DoSecondNotification returns false, the pending notice is shown directly
            // through SignalRService.DoNotice.
            if (DrawerActivity.DoSecondNotification(getApplicationContext(), this, _drawerActivity, httpURLItem, objResponse) == false) {
                SignalRService.DoNotice(getApplicationContext(), this);
            }
        } else if (httpURLItem._szFunc.equals("GetChatAccDtlByHdrID_Refresh")) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(objResponse.toString());
                // Users are written before the detail rows; a missing key stops the branch with a
                // toast and nothing further is written.
                JSONArray jsonAryDtl = jsonObj.getJSONArray(JK.JK_ListOfDtl);

                JSONArray ListOfUser = jsonObj.getJSONArray(JK.JK_ListOfUser);
                UserDB userDB = new UserDB(this);
                userDB.updateItem(ListOfUser);
                ChatListDB chatListDB = new ChatListDB(this);
                chatListDB.updateChatAccDtlItem(jsonAryDtl, false);
            } catch (JSONException e) {
                Comm.AppendLog(this,"GetChatAccDtlByHdrID_Refresh", e);
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
                Log.e("------JSONException", e.toString());
                return;
            }
        }
    }

    /**
     * Maps the token to broadcasts: 17 sends the ORG action, 18 sends the CHAT action and 1 sends
     * both, each then resetting the token to 0. Any other value sends nothing.
     */
    public void RefreshEnd() {
        if (_tokenBoardCast == 17) {
            Intent intent1 = new Intent(TOKEN_BROADCAST_UPDATE_DB_ORG);
            getApplicationContext().sendBroadcast(intent1);
            _tokenBoardCast = 0;
        } else if (_tokenBoardCast == 18) {
            Intent intent1 = new Intent(TOKEN_BROADCAST_UPDATE_DB_CHAT);
            getApplicationContext().sendBroadcast(intent1);
            _tokenBoardCast = 0;
        } else if (_tokenBoardCast == 1) {
            Intent intent1 = new Intent(TOKEN_BROADCAST_UPDATE_DB_ORG);
            getApplicationContext().sendBroadcast(intent1);
            Intent intent2 = new Intent(TOKEN_BROADCAST_UPDATE_DB_CHAT);
            getApplicationContext().sendBroadcast(intent2);
            _tokenBoardCast = 0;
        }
    }

    /**
     * Sends two requests with the same org ID list: GetOrgMainByID first, then GetOrgGrpByOrgID
     * only if the first was accepted by run. A fresh body is built for the second instead of
     * reusing the object given to the first request. An empty list still sends an empty array.
     */
    public void downloadOrgAndGrpTable(List<Long> orgIdList) {

        JSONObject postDataParams;
        try {

            JSONArray jsonAry= new JSONArray();
            for(int i=0; i<orgIdList.size(); i++){
                JSONObject jsonObj =new JSONObject();
                jsonObj.put(JK.JK_OrgID, orgIdList.get(i));
                jsonAry.put(jsonObj);
            }

            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_OrgIdList, jsonAry);

        } catch (JSONException e) {
            Comm.AppendLog(this,"downloadOrgAndGrpTable", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }


        String szLastConnURL = "Organization/GetOrgMainByID";
        String szLastConnName = "GetOrgMainByID";

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);

        if (_httpURLCtrl.run(httpURLItem) == false) {
            return;
        }


        JSONArray jsonAry;
        JSONObject jsonObj;
        try {
            jsonAry= new JSONArray();
            for(int i=0; i<orgIdList.size(); i++){
                jsonObj =new JSONObject();
                jsonObj.put(JK.JK_OrgID, orgIdList.get(i));
                jsonAry.put(jsonObj);
            }

            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_OrgIdList, jsonAry);

        } catch (JSONException e) {
            Comm.AppendLog(this,"downloadOrgAndGrpTable", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        szLastConnURL = "Organization/GetOrgGrpByOrgID";
        szLastConnName = "GetOrgGrpByOrgID";

        httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);

        if (_httpURLCtrl.run(httpURLItem) == false) {
            return;
        }

    }

    /**
     * Requests the same endpoint as GetOrgMainByID, but the reply comes back under szFuncName with
     * both passing IDs attached, so the caller chooses which dispatch branch handles it.
     */
    public void downloadOrgTable(List<Long> orgGrpIdList, String szFuncName, Long lPassingID, Long lPassing2ID) {

        JSONObject postDataParams;
        try {

            JSONArray jsonAry = new JSONArray();
            for (int i = 0; i < orgGrpIdList.size(); i++) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(JK.JK_OrgID, orgGrpIdList.get(i));
                jsonAry.put(jsonObj);
            }

            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_OrgIdList, jsonAry);

        } catch (JSONException e) {
            Comm.AppendLog(this,"xxx", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }
        String szLastConnURL = "Organization/GetOrgMainByID";
        String szLastConnName = szFuncName;

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams).setpassingID(lPassingID).setpassing2ID(lPassing2ID);

        if (_httpURLCtrl.run(httpURLItem) == false) {
            return;
        }

    }

    /**
     * Sends only when the network is up and the current time is more than 4000 ms after the stored
     * profile QR time. Stored 10000 and now 13000 skips; now 15000 sends; a clock earlier than the
     * stored time also skips. This method only reads that time.
     */
    public void changeUserQRCode() {
        if (Comm.isNetworkAvailable(this) == false) {
            return;
        }

        long lPrevTime = SharedPrefManager.getProfileQRCodeTime(this);
        long lTime = System.currentTimeMillis();
        if (lTime > lPrevTime) {
            if ((lTime - lPrevTime) <= 4 * 1000) {
                return;
            }
        } else {
            return;
        }

        JSONObject postDataParams = new JSONObject();
        Comm.putStandardDataParams(this, postDataParams);

        String szLastConnURL = "Common/ChangeUserQRCode";
        String szLastConnName = "ChangeUserQRCode";

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);

        if (_httpURLCtrl.run(httpURLItem) == false) {
            return;
        }
    }

    /**
     * Uses the same throttle and the same stored time as changeUserQRCode. The invite detail ID is
     * also set as the passing ID, so the reply handler can tell which invite it belongs to.
     */
    public void changeInviteQRCode2(long lInvDtlID) {
        if (Comm.isNetworkAvailable(this) == false) {
            return;
        }

        long lPrevTime = SharedPrefManager.getProfileQRCodeTime(this);
        long lTime = System.currentTimeMillis();
        if (lTime > lPrevTime) {
            if ((lTime - lPrevTime) <= 4 * 1000) {
                return;
            }
        } else {
            return;
        }

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_InvDtlID, lInvDtlID);
        } catch (JSONException e) {
            Comm.AppendLog(this,"changeInviteQRCode2", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }
        String szLastConnURL = "Common/ChangeInviteQRCode2";
        String szLastConnName = "ChangeInviteQRCode2";

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        httpURLItem._lPassingID = lInvDtlID;

        if (_httpURLCtrl.run(httpURLItem) == false) {
            return;
        }
    }

    /**
     * Returns false without queueing while the network is available. Offline, it adds one
     * "RefreshAllDB" entry to the send queue; the isExist check stops duplicates, so repeated
     * calls leave one entry.
     */
    public boolean sendRefreshQueue() {
        if (Comm.isNetworkAvailable(this) == true)
            return false;

        String szLastConnName = "RefreshAllDB";
        SendQueueDB db = new SendQueueDB(this);
        if (db.isExist(szLastConnName) == false)
            db.addSendQueue(szLastConnName, 0L, "", false);

        return true;
    }

    public void doSendQueue() {
        SendQueueDB db = new SendQueueDB(this);
        List<SendQueueDB.SendQueue> listSendQueue = db.getUnsendList();
        for (int i = 0; i < listSendQueue.size(); i++) {
            SendQueueDB.SendQueue sendItem = listSendQueue.get(i);

            sendItem._szFuncName.equals("RefreshAllDB");
        }

        // When an unsent item was sent during this flush, notifications are pulled again.
        // Otherwise the flush timer is reset so the next batch end can start a new flush without
        // waiting 180000 ms.
        if (_bNeedGetPendingMsg == true) {
            _bNeedGetPendingMsg = false;
            Log.e("------>", "_bNeedGetPendingMsg");
            getSvrNotificaton();
        } else {
            _lUnsendTime = 0;
        }
    }

    /**
     * Returns false when the body cannot be built or run rejects the request; true only means the
     * request was handed to HttpURLCtrl.
     */
    public boolean UpdateRecvInvite(Long lInvDtlID) {

        JSONObject postDataParams;
        try {

            JSONArray jsonAry = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            jsonAry.put(jsonObj);

            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);

            postDataParams.put(JK.JK_InvDtlID, lInvDtlID);

        } catch (JSONException e) {
            Comm.AppendLog(this,"UpdateRecvInvite", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return false;
        }

        String szLastConnURL = "Organization/UpdateRecvInvite";
        String szLastConnName = "UpdateRecvInvite";

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams).setpassingID(lInvDtlID);

        if (_httpURLCtrl.run(httpURLItem) == false) {
            return false;
        }

        return true;
    }

    /**
     * Called after a full DB refresh has been stored; the reply comes back under
     * "SetDeviceActive", which has no branch in the dispatcher.
     */
    public boolean SetDeviceActive() {
        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_DeviceActive, 1);

        } catch (JSONException e) {
            Comm.AppendLog(this,"SetDeviceActive", e);
            Log.d("------", e.toString());

            e.printStackTrace();
            return false;
        }

        String szLastConnURL = "Account/SetDeviceActive";
        String szLastConnName = "SetDeviceActive";
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);
        if (_httpURLCtrl.run(httpURLItem) == false) {

            return false;
        }


        return true;
    }

    /**
     * Wraps one user ID in a list and delegates to the list overload.
     */
    public boolean downloadUserTable(long userId, String szFuncName, Long lPassingID, Long lPassing2ID, HttpURLCtrl.HttpURLCtrlListener c) {
        List<Long> userIdList = new ArrayList<>();
        userIdList.add(userId);
        return downloadUserTable(userIdList, szFuncName, lPassingID, lPassing2ID, c);
    }

    /**
     * Row version 0 and IsRefreshList false are always sent. A null listener defaults to this
     * object, so the reply then goes through onHttpURLCtrlListener under szFuncName. A true result
     * means only that run accepted the request.
     */
    public boolean downloadUserTable(List<Long> userIdList, String szFuncName, Long lPassingID, Long lPassing2ID, HttpURLCtrl.HttpURLCtrlListener c) {
        JSONObject postDataParams;
        try {

            JSONArray jsonAry = new JSONArray();
            for (int i = 0; i < userIdList.size(); i++) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(JK.JK_UserID, userIdList.get(i));
                jsonAry.put(jsonObj);
            }

            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_RowVersion, 0);
            postDataParams.put(JK.JK_IsRefreshList, false);

            postDataParams.put(JK.JK_UserIdList, jsonAry);

        } catch (JSONException e) {
            Comm.AppendLog(this,"downloadUserTable", e);
            Log.d("------", e.toString());

            e.printStackTrace();
            return false;
        }
        String szLastConnURL = "Account/GetUserList";
        String szLastConnName = szFuncName;


        if (c == null)
            c = this;

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(c, szLastConnName, false, szLastConnURL, postDataParams).setpassingID(lPassingID).setpassing2ID(lPassing2ID);

        if (_httpURLCtrl.run(httpURLItem) == false) {

            return false;
        }


        return true;
    }

    /**
     * Writes the action time to ChatListDB first, then refreshes whichever screen shows it: the
     * chat list activity when it is on top, otherwise the chat account fragment when the drawer
     * exists. A JSON error shows a toast and stops before any screen update.
     */
    public void ChatMsgAction(HttpURLCtrl.HttpURLItem httpURLItem, JSONObject jsonObj) {

        long lChatAccHdrID;

        try {
            ChatListDB db = new ChatListDB(this);
            db.updateActionTime(jsonObj);

            lChatAccHdrID = jsonObj.getLong(JK.JK_ChatAccHdrID);
            Comm.AppendLog(this,"return DoChatMsgAction", "lChatAccHdrID:" + String.valueOf(lChatAccHdrID));
        } catch (JSONException e) {
            Comm.AppendLog(this,"ChatMsgAction", e);

            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();

            Log.e("------JSONException", e.toString());
            return;
        }
        // With no fragment and no live activity, only the database update takes effect.
        if (_ActiveFragment == null && getCurrentActivity() == null)
            return;

        if (getCurrentActivity() instanceof ChatListActivity) {
            ChatListActivity currentActivity = (ChatListActivity) getCurrentActivity();
            currentActivity.updateChatAction(lChatAccHdrID);
        } else if (_drawerActivity != null)
            if (_ActiveFragment instanceof ChatAccFragment) {
                ChatAccFragment chatAccFragment = (ChatAccFragment) _ActiveFragment;
                if (chatAccFragment != null) {
                    chatAccFragment.updateList();
                }
            }
    }

    public boolean GetChatAccDtlByHdrIDList(List<Long> listChatAccHdrID) {

        JSONObject postDataParams;
        try {
            StringBuilder szHdrID = new StringBuilder();
            for (int i = 0; i < listChatAccHdrID.size(); i++) {
                // The builder's length decides the separator, so IDs 3 and 7 give "3,7" with no
                // leading comma.
                if (szHdrID.length() > 0)
                    szHdrID.append(",");
                szHdrID.append(listChatAccHdrID.get(i));
            }

            ChatListDB chatListDB = new ChatListDB(this);
            String szRowVer = chatListDB.getChatAccDtlRowVerByHdrID(szHdrID.toString());
            postDataParams = new JSONObject();
            // These standard fields are added by hand here rather than through
            // Comm.putStandardDataParams.
            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(this));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(this));
            postDataParams.put(JK.JK_ChatAccHdrIDList, szHdrID.toString());
            postDataParams.put(JK.JK_ChatAccDtlRowVer, szRowVer);

        } catch (JSONException e) {
            Comm.AppendLog(this,"GetChatAccDtlByHdrIDList", e);
            Log.d("------", e.toString());

            e.printStackTrace();
            return false;
        }
        String szLastConnURL = "Chat/GetChatAccDtlByHdrIDList";
        String szLastConnName = "GetChatAccDtlByHdrID_Refresh";


        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);

        if (_httpURLCtrl.run(httpURLItem) == false) {

            return false;
        }


        return true;
    }

    /**
     * Returns false without sending when the network is down. The reply is handled in the
     * RefreshDBTable branch, which stores the full data set and ends the drawer's sync display.
     */
    public boolean RefreshDBTable() {
        if (Comm.isNetworkAvailable(this) == false)
            return false;

        // The object is created before any put, so after a JSON error the request is still sent
        // with the fields added before the failure.
        JSONObject postDataParams = null;
        try {
            postDataParams = new JSONObject();
            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(this));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(this));

        } catch (JSONException e) {
            Comm.AppendLog(this,"RefreshDBTable", e);
            Log.d("------", e.toString());

            e.printStackTrace();
        }


        String szLastConnURL = "Common/RefreshDBTable";
        String szLastConnName = "RefreshDBTable";

        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams);

        if (_httpURLCtrl.run(httpURLItem) == false) {

            return false;
        }


        return true;
    }

    /**
     * Listens for connectivity changes, but acts only when the registration status is 100. On loss
     * it just marks the network as down. On reconnect it clears both timers so neither 180000 ms
     * guard blocks, resets the chat sending marks so messages left in progress can be sent again,
     * and then pulls notifications.
     */
    private void RegisterNetworkReceiver() {
        _networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (SharedPrefManager.getRegisterStatus(context) != 100)
                    return;

                if (Comm.isDeviceNetworkAvailable(getApplicationContext()) == false) {
                    _gbNetworkAvailable = false;
                    return;
                }


                _gbNetworkAvailable = true;
                _lGetPendingMsgTime = 0;
                _lUnsendTime=0;

                ChatListDB db = new ChatListDB(context);
                db.resetSending();
                getSvrNotificaton();
            }
        };
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

        // Priority affects only the order in which receivers get ordered broadcasts.
        intentFilter.setPriority(999);
        registerReceiver(_networkReceiver, intentFilter);
    }

    /**
     * If a pull is already marked as running, _bMsgNotEnd is set so the batch-end handler pulls
     * again. A pull started within 180000 ms blocks this call: one started 60 s ago returns here,
     * while one started 200 s ago is treated as stale and a new request is sent.
     */
    public void getSvrNotificaton() {
        Comm.AppendLog(this,"--> ", "getSvrNotificaton 1");
        if (_lGetPendingMsgTime != 0) {
            _bMsgNotEnd = true;
            Comm.AppendLog(this,"--> ", "_lGetPendingMsgTime>0");
        }

        if (_lGetPendingMsgTime != 0)
            if ((System.currentTimeMillis() - _lGetPendingMsgTime) <= 180000)
                return;

        _lGetPendingMsgTime = System.currentTimeMillis();

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            postDataParams.put(JK.JK_AppVersion, 74);
            postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(this));
            postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(this));
            // Delete ID 0 asks for the first batch without deleting anything; follow-up requests
            // send the ID of the item just handled.
            postDataParams.put(JK.JK_DeleteNotifyID, 0);
        } catch (JSONException e) {
            Comm.AppendLog(this,"getSvrNotificaton", e);
            Log.d("------", e.toString());
            e.printStackTrace();
            return;
        }

        Comm.AppendLog(this,"--> ", "getSvrNotificaton 2");

        String szLastConnURL = "Common/GetPendingNotify";
        String szLastConnName = "GetPendingNotify";
        Log.e("------>", "getSvrNotificaton()");
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams, 5);

        if (_httpURLCtrl.run(httpURLItem) == false) {
            Comm.AppendLog(this,"--> ", "getSvrNotificaton Network fail");
        }
    }


    /**
     * Sends only the first unsent invite per call, keyed by its SendRefID, and sets
     * _bNeedGetPendingMsg so doSendQueue will pull again later. With no unsent invites it moves to
     * doUnSendGate. It returns false only on a JSON error.
     */
    private boolean doUnSendInvite() {
        clsApp gApp = (clsApp) getApplicationContext();

        InviteListDB db = new InviteListDB(getApplicationContext());
        List<String> strList = db.getUnsendJson();
        _lUnsendTime = System.currentTimeMillis();

        try {

            if(strList.size() > 0){
                _bNeedGetPendingMsg = true;
                JSONObject jsonObj = new JSONObject(strList.get(0));

                String szLastConnURL = "Organization/AddOrgInvite";
                String szLastConnName = "SendInvite";

                HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, jsonObj);
                httpURLItem._lKey = jsonObj.getLong(JK.JK_SendRefID);
                if (gApp._httpURLCtrl.run(httpURLItem) == false) {
                    return true;
                }
            }else
                doUnSendGate();
            return true;
        } catch (JSONException e) {
            Comm.AppendLog(this,"doUnSendInvite", e);

            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();

            Log.e("------JSONException", e.toString());

            return false;
        }
    }

    /**
     * One step of the flush chain. When a message is pending, it sends that message and stops;
     * when none is left, it goes on to invites. Each call stamps _lUnsendTime, so the batch-end
     * throttle counts from the most recent step.
     */
    public boolean doUnSendChat() {

        clsApp gApp = (clsApp) getApplicationContext();

        ChatListDB db = new ChatListDB(getApplicationContext());

        // get the unsent message-list
        List<String> strList = db.getUnsendJson();
        _lUnsendTime = System.currentTimeMillis();
        Log.e("------>", "doUnSendChat()");
        try {

            // A non-empty list must hold at least three strings: a numeric SendRefID, the message
            // JSON and the file description. A SendRefID that is not numeric throws
            // NumberFormatException, which the JSONException catch does not handle.
            if(strList.size() > 0){
                _bNeedGetPendingMsg = true;
                long lSendRefID = Long.valueOf(strList.get(0));

                // Files are checked first, so a message with files is always sent through
                // Common/SaveFile, even when it also has message JSON.
                if (strList.get(2).length() > 0) { ///////////////////send File
                    Comm.AppendLog(this,"doUnSendChat File", "SendRefID=" + String.valueOf(lSendRefID));
                    List<JSONFile.JSONFileItem> jsonFileList = JSONFile.JSONFileItemFromString(this, strList.get(2));
                    // When its files are gone the entry is deleted and the next one is tried by
                    // recursion, so several consecutive missing-file entries are skipped in one
                    // call, one stack frame each.
                    if (JSONFile.fileExist(this, jsonFileList) == false) {
                        db.deleteSendChat(lSendRefID);
                        return doUnSendChat();
                    }

                    JSONObject postDataParams = new JSONObject();
                    postDataParams.put(JK.JK_AppVersion, 74);
                    postDataParams.put(JK.JK_AccessToken, SharedPrefManager.getAccessToken(this));
                    postDataParams.put(JK.JK_DeviceToken, SharedPrefManager.getDeviceToken(this));
                    postDataParams.put(JK.JK_SendRefID, lSendRefID);
                    postDataParams.put(JK.JK_FileCount, JSONFile.fileCount(jsonFileList));

                    String szLastConnURL = "Common/SaveFile";
                    String szLastConnName = "SendChatMsg_File_UnSend";
                    // The message is marked as sending before the request starts. The connectivity
                    // receiver's resetSending, or an error reply that carries its SendRefID,
                    // removes the mark again.
                    db.setSending(lSendRefID, true);
                    HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
                    httpURLItem._lKey = lSendRefID;
                    gApp._httpURLCtrl.run(httpURLItem);
                } else if (strList.get(1).length() > 0) {
                    Comm.AppendLog(this,"doUnSendChat Data", "SendRefID=" + String.valueOf(lSendRefID));
                    JSONObject jsonObj = new JSONObject(strList.get(1));

                    String szLastConnURL = "Chat/SendChatMsg";
                    String szLastConnName = "SendChatMsg_UnSend";
                    db.setSending(lSendRefID, true);
                    HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, jsonObj);
                    httpURLItem._lKey = lSendRefID;
                    if (gApp._httpURLCtrl.run(httpURLItem) == false) {
                        Toast.makeText(gApp, gApp._httpURLCtrl._szErr, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Log.e("------>", "doUnSendChat() -> END");
                doUnSendInvite();
            }
            return true;
        } catch (JSONException e) {
            Comm.AppendLog(this,"doUnSendChat", e);

            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();

            Log.e("------JSONException", e.toString());

            return false;
        }

    }

    /**
     * Last step of the flush chain; it runs the send queue and always returns true.
     */
    private boolean doUnSendGate() {
        Log.e("------>", "doUnSendGate");
        doSendQueue();
        return true;
    }

    /**
     * Uploads log.txt from the log directory with the fixed key 20000 and a file name made from
     * the registered mobile country code and number followed by "-G". The reply comes back under
     * "sendLogFile", which has no branch in the dispatcher.
     */
    public boolean sendLogFile() {
        String szPath = Storage.getLogDir(this);

        long lSendRefID = 20000;

        List<JSONFile.JSONFileItem> jsonFileList = new ArrayList<>();
        jsonFileList.add(JSONFile.CreateJSONFileItem(8, 0, "", szPath + "/log.txt", ""));

        JSONObject postDataParams;
        try {
            postDataParams = new JSONObject();
            Comm.putStandardDataParams(this, postDataParams);
            postDataParams.put(JK.JK_FileName, SharedPrefManager.getRegisterMobileCtyCode(this) + "-" + SharedPrefManager.getRegisterMobileNum(this) + "-G");


        } catch (JSONException e) {
            Comm.AppendLog(this,"sendLogFile", e);
            Log.d("------", e.toString());

            e.printStackTrace();
            return false;
        }

        String szLastConnURL = "Common/SaveLog";
        String szLastConnName = "sendLogFile";
        HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(this, szLastConnName, false, szLastConnURL, postDataParams, jsonFileList);
        httpURLItem._lKey = lSendRefID;
        if (_httpURLCtrl.run(httpURLItem) == false) {
            Toast.makeText(this, _httpURLCtrl._szErr, Toast.LENGTH_LONG).show();

            return false;
        }

        return true;
    }

}
