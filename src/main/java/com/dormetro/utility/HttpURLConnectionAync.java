/*
 * Runs one POST request to the API server on a background thread and passes the reply text, or an
 * error string, to a listener. doInBackground first waits on a busy timestamp kept on the
 * application object. There is one timestamp for file uploads and one for data requests, so
 * requests of the same kind go one at a time. It then makes up to three attempts: the first goes
 * to the current server and each later one moves to the next server in a rotation of three. It
 * stops at the first reply that is not a 404. onPostExecute clears the timestamp and calls the
 * listener, and DoError turns the error strings made here back into an ErrorRespone.
 */
package com.dormetro.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dormetro.R;
import com.dormetro.clsApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Generic result type is StringBuffer: it holds the reply body, an "Error: ..." text, or a
 * delimited error that DoError can parse.
 */
public class HttpURLConnectionAync extends AsyncTask<String, String, StringBuffer> {

    /**
     * Request kind codes compared with _httpURLItem._nConnType. OBJ and OBJ_ZIP send _JsonObj,
     * while ARY and ARY_ZIP send _JsonAry. The ZIP kinds pass the raw reply bytes through
     * Comm.decompress, and FILE sends a multipart upload. Any other value leaves the retry loop
     * with no reply, so the generic error is returned.
     */
    public static final int CONN_JSON_OBJ	=	1;
    public static final int CONN_JSON_ARY	=	4;
    public static final int CONN_JSON_OBJ_ZIP	=	5;
    public static final int CONN_JSON_ARY_ZIP	=	6;
    public static final int CONN_JSON_FILE	=	3;
    /**
     * Path segment placed between the server base URL and the item's relative _szURL.
     */
    public static final String FOLDER_WEBSVC = "/api/";

    /**
     * Three server slots used by the rotation in getNextConnection; setExtConnection overwrites
     * all three.
     */
    private static String APIURL1 = "https://api-server.example";
    private static String APIURL2 = "https://api-server.example";
    private static String APIURL3 = "https://api-server.example";
    private static String TESTURL1 = "http://192.168.1.229:56981";
    private static String TESTURL2 = "http://192.168.1.229:56981";
    private static String TESTURL3 = "http://192.168.1.229:56981";
    /**
     * Static, so one value is shared by every task; each attempt writes it before building its
     * URL.
     */
    private static String szURL;

    /**
     * Most recently chosen server base. getConnection returns it as the base for a task's first
     * attempt, so a new task starts where the last rotation stopped.
     */
    private static String _szSuccessConnection;
    private  Context _context;
    HttpURLCtrl.HttpURLItem _httpURLItem;
    private HttpURLConnectionResponseListener _HttpURLConnectionResponseListener;
    /**
     * Server error code for which DoError shows a local string resource instead of the server's
     * message.
     */
    private static int enumErrorCode_LastAdminCannotLeftGroup = 45;

    /**
     * The listener is called from onPostExecute with this same item, so the caller can tell which
     * request the result belongs to.
     */
    public HttpURLConnectionAync(Context context, HttpURLConnectionResponseListener httpURLConnectionResponseListener, HttpURLCtrl.HttpURLItem httpURLItem)
    {
        _context = context;
        _HttpURLConnectionResponseListener = httpURLConnectionResponseListener;
        _httpURLItem = httpURLItem;
        Comm.AppendLog(_context,"--> ", "HttpURLConnectionAync 1");
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Advances or resets the shared rotation index and records the chosen base. For example, index
     * 0 with bReset false becomes 1 and picks APIURL2, while index 2 becomes 3, wraps to 0 and
     * picks APIURL1. A reset always picks APIURL1.
     */
    public static String getNextConnection(boolean bReset)
    {
        if (bReset)
            _nConnIndex = 0;
        else {
            _nConnIndex ++;
            if (_nConnIndex >= 3)
                _nConnIndex = 0;
        }
        if (_nConnIndex == 1)
            _szSuccessConnection = APIURL2;
        else if (_nConnIndex == 2)
            _szSuccessConnection = APIURL3;
        else
            _szSuccessConnection = APIURL1;

        return _szSuccessConnection;
    }

    /**
     * Shared by all tasks, so concurrent retries of the two request kinds move the same rotation.
     */
    static private int _nConnIndex = 0;
    /**
     * Falls back to APIURL1 when nothing has been chosen or the value is empty; it does not touch
     * _nConnIndex.
     */
    public static String getConnection()
    {
        if (_szSuccessConnection == null || _szSuccessConnection.length() == 0)
            _szSuccessConnection = APIURL1;
        return _szSuccessConnection;
    }

    /**
     * Putting the same URL in all three slots makes every retry hit that one host.
     */
    public static void setExtConnection(String szURL)
    {
        APIURL1 = szURL;
        APIURL2 = szURL;
        APIURL3 = szURL;
        _szSuccessConnection = szURL;
    }

    @Override
    protected StringBuffer doInBackground(String... params) {
        // Counts attempts down from 3; the value 3 marks the first attempt, which the network
        // check and the server choice below rely on.
        int nReTry = 3;
        StringBuffer szResponse = null;
        HttpURLConnection conn = null;
        String szErr = "";
        Comm.AppendLog(_context,"--> ", "HttpURLConnectionAync : " + _httpURLItem._szFunc);

        // The application object must be clsApp, or this cast throws.
        clsApp gApp = (clsApp) _context.getApplicationContext();
        // Wait until the previous request of the same kind has finished
        if (_httpURLItem._nConnType == CONN_JSON_FILE) {
            // A nonzero value is the start time of a file request in flight; onPostExecute of that
            // task sets it back to 0.
            if( gApp._lURLFileAync != 0 ) {
                int nTryFile = 0;
                // Polls once a second and gives up at the 30th check, about 30 seconds, so the
                // 1000 bound is never reached.
                while (nTryFile < 1000) {
                    if( gApp._lURLFileAync == 0 ) {
                        // Claims the slot with the current time before sending, so later file
                        // requests wait for this one.
                        gApp._lURLFileAync = System.currentTimeMillis();
                        break;
                    } else if (nTryFile == 30 ) {//30x1000 = 30 seconds
                        szErr = "Error: " + _context.getString(R.string.internet_error_try_later);
                        // With no key the plain "Error: " form is returned. Otherwise the
                        // delimited form is returned, which DoError reads as error code 0, this
                        // message and _lKey as the reference id.
                        if (_httpURLItem._lKey == 0)
                            return new StringBuffer(szErr);
                        else
                            return new StringBuffer("\"@#=#@@=$#0@=$#" + szErr + "@=$#" + _httpURLItem._lKey+ "@=$#" + szErr);
                    }
                        try {
                            Thread.sleep(1000);
                            nTryFile++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            szErr = "Error: " + _context.getString(R.string.internet_error_try_later);
                            if (_httpURLItem._lKey == 0)
                                return new StringBuffer(szErr);
                            else
                                return new StringBuffer("\"@#=#@@=$#0@=$#" + szErr + "@=$#" + _httpURLItem._lKey+ "@=$#" + szErr);
                        }

                }
            } else
                gApp._lURLFileAync = System.currentTimeMillis();
        } else {
            if( gApp._lURLDataAync != 0 ) {
                int nTryData = 0;
                // Data requests poll every 100 ms and give up when the count reaches 999, about
                // 100 seconds in all.
                while (nTryData < 1000) {
                    if( gApp._lURLDataAync == 0 ) {
                        gApp._lURLDataAync = System.currentTimeMillis();
                        break;
                    } else if (nTryData >= 999 ) {
                        szErr = "Error: " + _context.getString(R.string.internet_error_try_later);
                        if (_httpURLItem._lKey == 0)
                            return new StringBuffer(szErr);
                        else
                            return new StringBuffer("\"@#=#@@=$#0@=$#" + szErr + "@=$#" + _httpURLItem._lKey + "@=$#" + szErr);
                    }
                        try {
                            Thread.sleep(100);
                            nTryData++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            szErr = "Error: " + _context.getString(R.string.internet_error_try_later);
                            if (_httpURLItem._lKey == 0)
                                return new StringBuffer(szErr);
                            else
                                return new StringBuffer("\"@#=#@@=$#0@=$#" + szErr + "@=$#" + _httpURLItem._lKey+ "@=$#" + szErr);
                        }

                }
            } else
                gApp._lURLDataAync = System.currentTimeMillis();
        }

        do
        {
            // The network check is skipped on the first attempt and runs before each retry; with
            // no network the task returns at once instead of trying the next server.
            if (nReTry < 3) {
                if (!Comm.isDeviceNetworkAvailable(_context) ) {
                        Comm.AppendLog(_context,"--> ", "Network NOT Available");
                        szErr = "Error: " + _context.getString( R.string.internet_error_try_later);
                        if (_httpURLItem._lKey == 0)
                            return new StringBuffer(szErr);
                        else
                            return new StringBuffer("\"@#=#@@=$#0@=$#" + szErr + "@=$#" + _httpURLItem._lKey+ "@=$#" + szErr);
                }
            }
            // The first attempt keeps the current server; each retry advances the shared rotation,
            // which also updates _szSuccessConnection for later tasks.
            if( nReTry == 3 )
                szURL = getConnection();
            else
                szURL = getNextConnection(false);
            try {
                if (_httpURLItem._nConnType == CONN_JSON_OBJ ||
                        _httpURLItem._nConnType == CONN_JSON_ARY ||
                        _httpURLItem._nConnType == CONN_JSON_OBJ_ZIP ||
                        _httpURLItem._nConnType == CONN_JSON_ARY_ZIP) {
                    try {
                        // Full URL is base + "/api/" + the item's relative path.
                        String stringUrl = szURL + FOLDER_WEBSVC + _httpURLItem._szURL;
                        Log.d("---Connect URL", stringUrl);
                        URL url = new URL(stringUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        // Both timeouts come from clsApp.getConnTimeout, so each attempt can block
                        // for up to that long on connect and again on read.
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(clsApp.getConnTimeout());
                        conn.setReadTimeout(clsApp.getConnTimeout());

                        Comm.AppendLog(_context,"--> ", "doInBackground 2");

                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                        conn.connect();
                        OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                        // Both array kinds send _JsonAry; both object kinds send _JsonObj.
                        if (_httpURLItem._nConnType != CONN_JSON_OBJ && _httpURLItem._nConnType != CONN_JSON_OBJ_ZIP) {
                            osw.write(_httpURLItem._JsonAry.toString());
                            Log.d("---_JsonAry.toString", _httpURLItem._JsonAry.toString());
                        }
                        else {
                            osw.write(_httpURLItem._JsonObj.toString());
                            Log.d("---_JsonObj.toString", _httpURLItem._JsonObj.toString());
                        }
                        // The writer must be closed before getResponseCode so the whole body has
                        // been sent.
                        osw.close();

                        int HttpResult = conn.getResponseCode();

                        Comm.AppendLog(_context,"--> ", "doInBackground 3");
                        StringBuffer sb = null;
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            Comm.AppendLog(_context,"--> ", "doInBackground HTTP_OK -->");
                            if (_httpURLItem._nConnType == CONN_JSON_OBJ_ZIP ||
                                    _httpURLItem._nConnType == CONN_JSON_ARY_ZIP) {
                                InputStream inputStream = conn.getInputStream();
                                long len = conn.getContentLength();
                                int nLen = conn.getContentLength();
                                int read;
                                byte[] buf = new byte[32768];
                                // Initial capacity is the declared length when it is between 1 and
                                // 32768, else 32768. For example, a 5000-byte reply gives 5000,
                                // and an unknown length (-1) gives 32768; the stream grows past
                                // that as needed.
                                ByteArrayOutputStream dataOut = new ByteArrayOutputStream(
                                        (nLen > 0 && nLen <= buf.length) ? nLen : buf.length);

                                while ((read = inputStream.read(buf)) != -1) {
                                    dataOut.write(buf, 0, read);
                                }
                                inputStream.close();
                                byte[] dataBuf = dataOut.toByteArray();

                                sb = new StringBuffer("");
                                // The whole compressed reply is read into memory before it is
                                // decompressed in one call.
                                sb.append( Comm.decompress(dataBuf) );
                                conn.disconnect();
                            }
                            else {
                                // readLine drops line breaks, so the lines are joined with no
                                // separators.
                                BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                                sb = new StringBuffer("");
                                String line = "";
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                    Comm.AppendLog(_context,"--> ", "doInBackground HTTP_OK --> "+ line);
                                }
                                br.close();
                                Comm.AppendLog(_context,"--> ", "doInBackground HTTP_OK --> END");
                                conn.disconnect();
                            }
                        } else {
                            Comm.AppendLog(_context,"--> ", "doInBackground Error");
                            // A 404 leaves sb null so the loop goes on to the next server. Any
                            // other status becomes an "Error: http return N" string that ends the
                            // loop and is returned as the reply.
                            if (HttpResult == 404)
                                Log.d("------HTTP response", _httpURLItem._szFunc + " : Error 404");
                            else
                                sb = new StringBuffer("Error: http return " + HttpResult);
                        }

                        // A 404 moves on to the next server
                        if (sb != null) {
                            Log.d("------HTTP response", _httpURLItem._szFunc + " : " + sb.toString());
                            szResponse = sb;
                            // Leaves the do-while loop and skips the remaining attempts.
                            break;
                        }
                    } catch (MalformedURLException ex) {
                        // Each caught exception records szErr and falls through to the next
                        // attempt. If every attempt fails, the generic try-later message is
                        // returned, not szErr.
                        Comm.AppendLog(_context, "HttpURLConnection", ex);
                        szErr = "Error: MalformedURLException - " + ex.getMessage();
                        Log.d("------Error", szErr);
                    } catch (UnknownHostException ex) {
                        Comm.AppendLog(_context, "HttpURLConnection", ex);
                        szErr = "Error: UnknownHostException - " + ex.getMessage();
                        Log.d("------Error", szErr);
                        if (!ex.getMessage().startsWith("Unable to resolve host")) {
                            Log.d("------Error", szErr);
                        }
                    } catch (IOException ex) {
                        Comm.AppendLog(_context, "HttpURLConnection", ex);
                        szErr = "Error: IOException - " + ex.getMessage();
                        Log.d("------Error", szErr);
                        if (!ex.getMessage().startsWith("Unable to resolve host")
                                && !ex.getMessage().endsWith("No route to host")
                                && !ex.getMessage().endsWith("Connection timed out")) {
                            Log.d("------Error", szErr);
                        }
                    } catch (Exception ex) {
                        Comm.AppendLog(_context, "HttpURLConnection", ex);
                        if (!ex.getMessage().endsWith("No route to host")) {
                            szErr = "Error: Exception - " + ex.getMessage();
                            Log.d("------Error", szErr);
                        }
                    } finally {
                        // Runs whether the attempt ended in a reply or an exception, so the
                        // connection is released before any retry.
                        if (conn != null)
                            conn.disconnect();
                    }
                } else if( _httpURLItem._nConnType == CONN_JSON_FILE ){
                    Log.d("------_JsonObj", _httpURLItem._JsonObj.toString());
                    MultipartUtility multipart;
                    try {
                        String stringUrl = szURL + FOLDER_WEBSVC + _httpURLItem._szURL;
                        // The JSON payload goes as the form field "JsonData" next to any file
                        // parts.
                        multipart = new MultipartUtility(stringUrl);
                        multipart.addFormField("JsonData", _httpURLItem._JsonObj.toString());

                        // With no file list, up to three single files are attached under fixed
                        // part names, each only when its path is non-empty.
                        if( _httpURLItem._filenameList == null ) {
                            if( _httpURLItem._szFileTN.length() > 0  )
                                multipart.addFilePart("TNFileSend", new File(_httpURLItem._szFileTN));
                            if( _httpURLItem._szFileFS.length() > 0  )
                                multipart.addFilePart("FSFileSend", new File(_httpURLItem._szFileFS));
                            if( _httpURLItem._szFileCS.length() > 0  )
                                multipart.addFilePart("CSFileSend", new File(_httpURLItem._szFileCS));
                        } else {
                            // Each list entry can add up to three parts, with part names taken
                            // from the entry's own fields.
                            for( int nIndex=0; nIndex<_httpURLItem._filenameList.size(); nIndex++ ) {
                                String szFileName = _httpURLItem._filenameList.get(nIndex)._szTNFileSend;
                                if( szFileName.length() > 0 )
                                    multipart.addFilePart(_httpURLItem._filenameList.get(nIndex)._szTNNameJSON, new File(szFileName));
                                szFileName = _httpURLItem._filenameList.get(nIndex)._szFSFileSend;
                                if( szFileName.length() > 0 )
                                    multipart.addFilePart(_httpURLItem._filenameList.get(nIndex)._szFSNameJSON, new File(szFileName));
                                szFileName = _httpURLItem._filenameList.get(nIndex)._szCSFileSend;
                                if( szFileName.length() > 0 )
                                    multipart.addFilePart(_httpURLItem._filenameList.get(nIndex)._szCSNameJSON, new File(szFileName));
                            }
                        }

                        // finish completes the upload and returns the connection whose status and
                        // body are read below.
                        conn = multipart.finish(); // response from server.
                        int HttpResult = conn.getResponseCode();
                        StringBuffer sb = null;
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), "utf-8"));
                            String line = "";
                            sb = new StringBuffer("");
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            br.close();
                            conn.disconnect();
                        } else {
                            // The connection is closed before the 404 check, so a 404 retries on a
                            // new upload to the next server.
                            conn.disconnect();
                            if (HttpResult == 404)
                                Log.d("------HTTP response", _httpURLItem._szFunc + " : Error 404");
                            else
                                sb = new StringBuffer("Error: http return " + HttpResult);
                        }

                        // A 404 moves on to the next server
                        if (sb != null) {
                            Log.d("------HTTP response", _httpURLItem._szFunc + " : " + sb.toString());
                            szResponse = sb;
                            break;
                        }
                    } catch (MalformedURLException ex) {
                        Comm.AppendLog(_context, "HttpURLConnection", ex);
                        szErr = "Error: MalformedURLException - " + ex.getMessage();
                        Log.d("------Error", szErr);
                    } catch (UnknownHostException ex) {
                        Comm.AppendLog(_context, "HttpURLConnection", ex);
                        szErr = "Error: UnknownHostException - " + ex.getMessage();
                        Log.d("------Error", szErr);
                        if (!ex.getMessage().startsWith("Unable to resolve host")) {
                            Log.d("------Error", szErr);
                        }
                    } catch (SocketException ex) {
                        // A SocketException is only logged; the loop moves on to the next attempt.
                        Comm.AppendLog(_context, "HttpURLConnection", ex);
                    } catch (IOException ex) {
                        Comm.AppendLog(_context, "HttpURLConnection", ex);
                        szErr = "Error: IOException - " + ex.getMessage();
                        Log.d("------Error", szErr);
                        if (!ex.getMessage().startsWith("Unable to resolve host")
                                && !ex.getMessage().endsWith("No route to host")
                                && !ex.getMessage().endsWith("Connection timed out")) {
                            // A missing local file is returned at once with its message, since
                            // another server cannot fix it.
                            if (ex.getMessage().endsWith("(No such file or directory)")) {
                                return new StringBuffer("Error: "+ex.getMessage());
                            }
                            Log.d("------Error", szErr);
                        }
                    } catch (Exception ex) {
                        Comm.AppendLog(_context, "HttpURLConnection", ex);
                        if (!ex.getMessage().endsWith("No route to host")) {
                            szErr = "Error: Exception - " + ex.getMessage();
                            Log.d("------Error", szErr);
                        }
                    }

                } else
                    break;
            } catch (Exception ex) {
                // Any exception escaping the inner handlers ends the task at once with the message
                // and function name, and the remaining attempts are skipped.
                Comm.AppendLog(_context, "HttpURLConnection", ex);
                szErr = "Error: " + ex.getMessage() + " : " + _httpURLItem._szFunc;
                Log.d("------HTTP response : ", szErr);
                return new StringBuffer(szErr);
            }
            // Three passes at most; the loop exits early only through a break or a return.
            nReTry--;
        } while (nReTry>0);

        // Reached when every attempt ended in a 404, an exception or an unknown kind; the error
        // uses the same plain or keyed form as the wait timeouts.
        if (szResponse == null ) {
            szErr = "Error: " + _context.getString( R.string.internet_error_try_later);
            if( _httpURLItem._lKey == 0 )
                return new StringBuffer(szErr);
            else
                return new StringBuffer("\"@#=#@@=$#0@=$#" + szErr + "@=$#" + _httpURLItem._lKey+ "@=$#" + szErr);
        }
        else
            return szResponse;

    }

    @Override
    protected void onPostExecute(StringBuffer result) {
        // Clearing the busy timestamp lets waiting tasks of the same kind proceed. Without it they
        // would spin until their timeout.
        clsApp gApp = (clsApp) _context.getApplicationContext();
        if (_httpURLItem._nConnType == CONN_JSON_FILE) {
            gApp._lURLFileAync = 0l;
        } else {
            gApp._lURLDataAync = 0l;
        }
        // Debug builds show the reply size when it is over 10000 characters.
        if (gApp._DEBUG) {
            if( result.length() > 10000)
                Toast.makeText(_context, "Server size: " + String.valueOf(result.length()), Toast.LENGTH_SHORT).show();
        }
        _HttpURLConnectionResponseListener.onHttpURLConnectionResponseListener(_httpURLItem, result);
    }

    /**
     * Parsed error: server text, text for display, numeric code and the reference id sent with the
     * request.
     */
    public static class ErrorRespone {
        public String _szSvrMsg;
        public String _szLocalMsg;
        public long _lErrCode;
        public long _lSendRefID;
    }

    // Parses either a plain "Error: " reply or the delimited "@=$#" reply (code, message, reference id)
    public static ErrorRespone DoError(Context context, String szBuf) {
        ErrorRespone objError;
        // A plain error gets code 0 and reference 0, with the text after the prefix as its
        // message. For example, "Error: http return 500" becomes "http return 500".
        if (szBuf.startsWith("Error: ")) {
            if( szBuf.equals("Error: " + context.getString(R.string.internet_error_try_later)) ) {
                Log.d("------Error str", szBuf);
            }

            objError = new ErrorRespone();
            objError._lErrCode = 0;
            objError._szSvrMsg = szBuf.substring("Error: ".length(), szBuf.length());
            objError._lSendRefID = 0;
            objError._szLocalMsg = objError._szSvrMsg;
            Log.d("------Error str", objError._szLocalMsg);
            return objError;
        } else if( szBuf.startsWith("\"@#=#@@=$#") ) {
            // Drops the first and last characters. StringTokenizer treats each of the characters
            // @, =, $ and # as a separator and skips runs of them, so the tokens read are the
            // code, the message and the reference id.
            szBuf = szBuf.substring(1, szBuf.length()-1);
            StringTokenizer strTok = new StringTokenizer(szBuf, "@=$#");
            objError = new ErrorRespone();
            // parseLong throws on a non-numeric token, and nextToken throws when fewer than three
            // tokens remain.
            objError._lErrCode = Long.parseLong(strTok.nextToken());
            objError._szSvrMsg = strTok.nextToken();
            objError._lSendRefID = Long.parseLong(strTok.nextToken());
            objError._szLocalMsg = objError._szSvrMsg;
            Log.d("------Error str", objError._szLocalMsg);

            // For this code the toast shows a local string resource; any other code shows the
            // server message.
            if( objError._lErrCode == enumErrorCode_LastAdminCannotLeftGroup ) {
                Toast.makeText(context,  R.string.chat_error_last_admin_cannot_left_group, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, objError._szLocalMsg, Toast.LENGTH_LONG).show();
            }
            return objError;
        }
        // Returns null for any other text, such as a normal reply body, so callers can use null to
        // mean the text is not an error.
        return null;
    }

    /**
     * Called on the main thread from onPostExecute for every completed task, whether it succeeded
     * or failed.
     */
    public interface HttpURLConnectionResponseListener {
        public void onHttpURLConnectionResponseListener(HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer result);
    }

}
