/*
 * Sends network requests described by HttpURLItem objects and routes each reply back to the
 * listener stored in its item. run checks for a duplicate key and for network access, gives the
 * item an id, keeps it in a static map of pending items and starts an HttpURLConnectionAync task
 * on the thread pool. That task calls onHttpURLConnectionResponseListener, which removes the item
 * from the map and then calls the item's listener. Because the map and the id counter are static,
 * pending items and ids are shared by all HttpURLCtrl instances.
 */
package com.dormetro.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.dormetro.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpURLCtrl implements HttpURLConnectionAync.HttpURLConnectionResponseListener {

    public static String HTTP_QRCODE_LINK="https://pct.is?ic=";

    public interface HttpURLCtrlListener {
        void onHttpURLCtrlListener(HttpURLItem HUItem, StringBuffer objResponse);
    }

    /**
     * Holds one request: URL, function name, payload (a JSON object or array), optional file
     * fields or attachment list, and a connection type set by the constructor. That type is 1 or a
     * given value for a JSON object, 3 when file data or attachments are included, and 4 for a
     * JSON array.
     */
    public static class HttpURLItem {
        public final int _nConnType;
        public final String _szURL;
        public final String _szFunc;
        public final JSONArray _JsonAry;
        public final JSONObject _JsonObj;
        public final String _szFileTN;
        public final String _szFileFS;
        public final String _szFileCS;
        public final List<JSONFile.JSONFileItem> _filenameList;  // multiple attachments
        public HttpURLCtrlListener _HttpURLCtrlListener;
        public  int _nCtrlid;
        public boolean _bForceConnection=false;
        public Long _lPassingID = 0L;
        public Long _lPassing2ID = 0L;
        /**
         * A nonzero key marks requests that must not run twice at once; 0, the default, turns that
         * check off.
         */
        public long _lKey = 0L;

        public HttpURLItem(HttpURLCtrlListener listener, String szFunc, boolean bDummy, String szURL, JSONObject objJson) {
            _HttpURLCtrlListener = listener;
            _nConnType = 1;
            _JsonObj = objJson;
            _JsonAry = null;
            _szFileTN = "";
            _szFileFS = "";
            _szFileCS = "";
            _szURL = szURL;
            _szFunc = szFunc;
            _filenameList=null;
        }

        public HttpURLItem(HttpURLCtrlListener listener, String szFunc, boolean bDummy,String szURL, JSONObject objJson,int typeJson) {
            _HttpURLCtrlListener = listener;
            _nConnType = typeJson;
            _JsonObj = objJson;
            _JsonAry = null;
            _szFileTN = "";
            _szFileFS = "";
            _szFileCS = "";
            _szURL = szURL;
            _szFunc = szFunc;
            _filenameList=null;
        }

        public HttpURLItem(HttpURLCtrlListener listener, String szFunc, boolean bDummy, String szURL, JSONObject objJson,
                           String szFileTN, String szFileFS, String szFileCS) {
            _HttpURLCtrlListener = listener;
            _nConnType = 3;
            _JsonObj = objJson;
            _JsonAry = null;
            _szFileTN = szFileTN;
            _szFileFS = szFileFS;
            _szFileCS = szFileCS;
            _szURL = szURL;
            _szFunc = szFunc;
            _filenameList=null;
        }

        // multiple attachments
        public HttpURLItem(HttpURLCtrlListener listener,String szFunc,boolean Dummy,String szURL,JSONObject objJson,
                           List<JSONFile.JSONFileItem> filenameList){
            _HttpURLCtrlListener=listener;
            _nConnType=3;
            _JsonObj=objJson;
            _JsonAry=null;
            _szFileTN="";
            _szFileFS="";
            _szFileCS="";
            _szURL=szURL;
            _szFunc=szFunc;
            _filenameList=filenameList;
        }

        public HttpURLItem(HttpURLCtrlListener listener, String szFunc, boolean bDummy,String szURL, JSONArray jsonAry) {
            _HttpURLCtrlListener = listener;
            _nConnType = 4;
            _JsonObj = null;
            _JsonAry = jsonAry;
            _szFileTN = "";
            _szFileFS = "";
            _szFileCS = "";
            _szURL = szURL;
            _szFunc = szFunc;
            _filenameList=null;
        }

        /**
         * The setters return the item so calls can be chained after the constructor.
         */
        public HttpURLItem setpassingID(Long lPassingID) {
            _lPassingID = lPassingID;
            return this;
        }

        public HttpURLItem setpassing2ID(Long lPassing2ID) {
            _lPassing2ID = lPassing2ID;
            return this;
        }

        public HttpURLItem setKey(Long lKey) {
            _lKey = lKey;
            return this;
        }

        public String toString() {
            return "id: " + _nCtrlid + ", " + _szURL;
        }
    }

    public String _szErr;
    private static final Map<Integer,HttpURLItem> _mapItem=new HashMap<>();
    private static int _idCount=0;
    private Context _context;

    public HttpURLCtrl() {
    }

    public boolean run(HttpURLItem HUItem)
    {
        // The listener is cast to Context, so this overload works only when the listener is itself
        // a Context such as an activity; otherwise a ClassCastException is thrown.
        return run(HUItem,(Context)HUItem._HttpURLCtrlListener);
    }

    public boolean run(HttpURLItem HUItem,Context context)
    {
        _context=context;
        Comm.AppendLog(_context,"--> ","HttpURLCtrl 1");
        // If a pending item has the same nonzero key, no new request starts and true is returned,
        // so this item's listener is never called.
        if(HUItem._lKey!=0L && IsExist(HUItem)){
            return true;
        }

        Comm.AppendLog(_context,"--> ","HttpURLCtrl 2");
        // _szErr is cleared here and set only when the network check fails, so a caller that gets
        // false can read the reason from it.
        _szErr="";
        // Setting _bForceConnection skips the availability check and goes straight to starting the
        // task.
        if(!HUItem._bForceConnection)
        {
            if(!Comm.isNetworkAvailable(_context)) {
                Comm.AppendLog(_context,"--> ","HttpURLCtrl 3");
                _szErr=context.getResources().getString(R.string.network_unavailable);
                return false;

            }
        }

        _idCount++;
        // Ids wrap after 90000: the 90001st request gets id 1 again, and put replaces any item
        // still pending under that id.
        if(_idCount>90000) { _idCount=1; }

        HUItem._nCtrlid=_idCount;
        _mapItem.put(_idCount,HUItem);

        Comm.AppendLog(_context,"--> ","HttpURLCtrl 4");

        HttpURLConnectionAync task = new HttpURLConnectionAync(_context,this,HUItem);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Comm.AppendLog(_context,"--> ","HttpURLCtrl 5");
        return true;
    }

    private boolean IsExist(HttpURLItem HUItem)
    {
        Set<Integer> keys=_mapItem.keySet();
        Integer[] array = keys.toArray(new Integer[keys.size()]);

        for(int i=0;i<array.length;i++)
        {
            HttpURLItem rHUItem=_mapItem.get(array[i]);

            if(HUItem._lKey==rHUItem._lKey)
            {
                return true;
            }
        }

        return false;
    }

    public void onHttpURLConnectionResponseListener(HttpURLCtrl.HttpURLItem HUItem, StringBuffer objResponse)
    {
        // The item is removed before its listener runs, so a listener that starts a new request
        // with the same key inside the callback is not rejected as a duplicate.
        _mapItem.remove(HUItem._nCtrlid);
        HUItem._HttpURLCtrlListener.onHttpURLCtrlListener(HUItem,objResponse);
    }

}
