/*
 * Queues file and image downloads keyed by a server file token and delivers each result to an
 * ImageView, a listener, or both; the queue and running count are static and shared by every
 * instance. Each addDownload overload first serves a file already at path plus token, and
 * otherwise stores a DownloadItem and calls Run. Run starts at most one queued item per call
 * through doDownload, which asks the server for the file's URL. onHttpURLCtrlListener then
 * launches a DownloadAync task, whose completion serves every idle item with the same token,
 * removes them, frees the slot and calls Run again. Failures go through removeItem, which does the
 * same with an error text.
 */
package com.dormetro.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dormetro.DrawerActivity;
import com.dormetro.R;
import com.dormetro.clsApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//==========================================================================
public class DownlaodImageCtrl implements DownloadAync.DownloadAyncResponseListener, DownloadAync.DownloadAyncProgressListener, HttpURLCtrl.HttpURLCtrlListener
//==========================================================================
{
	/**
	 * Run refuses new work only when _threadCount exceeds this, so counts 0, 1 and 2 pass and up
	 * to three items can be in flight at once.
	 */
	private final static int MAX_DOWNLOAD = 2;	// how many sub thread?
    /**
     * Static, so the activity passed to the most recent constructor supplies context, strings,
     * logging and dummy bitmaps for every instance.
     */
    private static DrawerActivity _drawerActivity = null;
	/**
	 * Last id handed out; it is incremented before use, so the first item gets id 1. Ids key
	 * _mapItem and travel through the HTTP and DownloadAync callbacks to find the item again.
	 */
	private static int _idCount = 0;
	/**
	 * Items started and not yet finished: incremented in Run, decremented once per finished or
	 * failed start in onDownloadAyncResponseListener or removeItem.
	 */
	private static int _threadCount = 0;
   
	/**
	 * szErr is empty on success and holds the error text otherwise; fileSize is 0 when the report
	 * comes from removeItem.
	 */
	public static interface OnDownloadListener
	{
		void onDownloadListener( String szErr, Fragment FragmentCaller, String szUrl, String szFilePath, long fileSize, Object objPara1, Object objPara2, Object objPara3);
	}
	/**
	 * Receives running byte totals forwarded from DownloadAync, together with the local
	 * destination path.
	 */
	public static interface OnDownloadProgressListener
	{
		void onDownloadProgressListener( Fragment FragmentCaller, String szUrl, String szFilePathName, long fileSize, Object objPara1, Object objPara2, Object objPara3 );
	}
	/**
	 * Pending and running items by id. Entries leave only through Run (disposed idle items),
	 * onDownloadAyncResponseListener and removeItem.
	 */
	private static final Map<Integer, DownloadItem> _mapItem = new HashMap< Integer, DownloadItem>() ;

	//----------------------------------------------------------------------		
	public static class DownloadItem
	//----------------------------------------------------------------------		
	{
		/**
		 * Key in _mapItem and the id passed back by the HTTP and download callbacks.
		 */
		final public int _id ;
		/**
		 * Set to null by disposeIfExist when the view is reused for another request, so a late
		 * result is not drawn into it.
		 */
		public ImageView _iv ;
		public String _szURL ;
		final public String _szPath ;
		/**
		 * Also the local file name under _szPath, and the value that groups duplicates: items with
		 * equal tokens share one download.
		 */
		public String _szFileToken ;
		final public OnDownloadListener _mListener ;	// last user
		final public Fragment _FragmentCaller; 		// last user
		final public OnDownloadProgressListener _mProgressListener ;	// last user
		/**
		 * True once Run has started this item; a working item is never started again and keeps
		 * other items with its token waiting.
		 */
		public boolean _bWorking ;
		/**
		 * Set by disposeIfExist. Run drops disposed idle items, and both completion scans skip
		 * disposed items.
		 */
		public boolean _bDispose;
		/**
		 * True draws the bitmap as is; false passes it through Comm.roundImageView.
		 */
		public boolean _bSquare ;

		/**
		 * Caller objects handed back unchanged in listener calls.
		 */
		public Object _objPara1 ;
		public Object _objPara2 ;
		public Object _objPara3 ;

		// SQL
		public String _szDBName ;
		public String _szDBColumnName ;
		public String _lDBdbid ;
		/**
		 * Task started once the file URL is known; completion scans treat an item holding a
		 * different task as a separate download and skip it.
		 */
		public DownloadAync _DownLoadImageAync ;
		//----------------------------------------------------------------------		
		public DownloadItem( final int id, ImageView iv, boolean bSquare, String szPath, String szFileToken, OnDownloadListener listener, Fragment FragmentCaller, Object objPara1)
		//----------------------------------------------------------------------		
		{
			// View-bound item: no progress listener, and objPara1 is the only caller object.
			this._id = id ;
			this._iv = iv ;
			this._szURL = "" ;
			this._szPath = szPath ;
			this._szFileToken = szFileToken ;
			this._mListener = listener ;
			this._FragmentCaller = FragmentCaller ;
			this._mProgressListener = null ;
			this._bWorking = false ;
			this._objPara1 = objPara1 ;
			this._objPara2 = null ;
			this._objPara3 = null ;
			this._bSquare  = bSquare ;
		} 
		//----------------------------------------------------------------------		
		public DownloadItem( final int id, String szPath, String szFileToken, OnDownloadListener listener, OnDownloadProgressListener progressListener, Fragment FragmentCaller, Object objPara1, Object objPara2, Object objPara3)
		//----------------------------------------------------------------------		
		{
			// Listener-only item with no view, so its DownloadAync task is built with bIsImage
			// false and decodes no bitmap.
			this._id = id ;
			this._iv = null ;
			this._szURL = "" ;
			this._szPath = szPath ;
			this._szFileToken = szFileToken ;
			this._mListener = listener ;
			this._FragmentCaller = FragmentCaller ;
			this._mProgressListener = progressListener ;
			this._bWorking = false ;
			this._objPara1 = objPara1 ;
			this._objPara2 = objPara2 ;
			this._objPara3 = objPara3 ;
			this._bSquare = false ;
		} 
		//----------------------------------------------------------------------		
		@Override
		public String toString() 
		//----------------------------------------------------------------------		
		{
			return "id: " + _id + ", " + _szURL;
		}
	} 

	//----------------------------------------------------------------------
	public DownlaodImageCtrl( DrawerActivity da)
	//----------------------------------------------------------------------
	{
		// Overwrites the shared static activity for every instance.
		_drawerActivity = da;
	}

	//----------------------------------------------------------------------
	public boolean disposeIfExist( ImageView iv)
	//----------------------------------------------------------------------
	{
		// Scans a copy of the keys and unbinds the first live item drawing into iv, so a reused
		// view shows only its latest request. The item stays in the map; if it is already working,
		// its download still runs and serves other items with the same token.
		Set<Integer> keys = _mapItem.keySet() ;
		Integer[] aryPos = (Integer[]) keys.toArray( new Integer[keys.size()]) ;

		for ( int i=0; i<aryPos.length; i++)
		{
			DownloadItem di = _mapItem.get( aryPos[i]);
			if( !di._bDispose && di._iv!= null && di._iv.equals( iv))
			{
				di._iv = null ;
				di._bDispose = true ;
				break;
			}
		}

		// False on every path; the addDownload overloads ignore the result.
		return false;
	}
	//----------------------------------------------------------------------
	public void addDownload( String szFileToken, String szPath, ImageView iv, boolean bSquare)
	//----------------------------------------------------------------------
	{
		// An empty token means nothing to fetch: no item is queued and the view is left as it is.
		if( szFileToken.length() == 0)
			return;

		// Unbind any earlier request for this view first, so an older download cannot overwrite
		// what this call shows.
		disposeIfExist( iv);

		// A file already at path plus token is drawn at once and nothing is queued.
		if( DoIfFileExist( szPath + szFileToken, iv, bSquare))
			return;

		_idCount++;
		// The item is stored before Run, which starts it if a slot is free; otherwise it waits
		// until a completion calls Run again.
		_mapItem.put( _idCount, new DownloadItem( _idCount, iv, bSquare, szPath, szFileToken, null, null, null)) ;

		Run();
	}
	//----------------------------------------------------------------------
	public void addDownload( String szFileToken, String szPath, ImageView iv, boolean bSquare, int nImgWidth, int nImgHeight) // profile dummy bitmap
	//----------------------------------------------------------------------
	{
		if( szFileToken.length() == 0)
			return;

		disposeIfExist( iv);

		if( DoIfFileExist( szPath + szFileToken, iv, bSquare))
			return;

		// Placeholder at the given size, shown while the item is queued and replaced when the
		// download finishes.
		Bitmap bm = Comm.getProfileDummyBitmap( _drawerActivity, nImgWidth, nImgHeight);
		iv.setImageBitmap( bm) ;

		_idCount++;
		_mapItem.put( _idCount, new DownloadItem( _idCount, iv, bSquare, szPath, szFileToken, null, null, null)) ;

		Run();
	}
	//----------------------------------------------------------------------
	public void addDownload( String szFileToken, String szPath, ImageView iv, boolean bSquare, int nImgWidth, int nImgHeight, String szFileTokenFS, String szPathFS) // profile dummy bitmap
	//----------------------------------------------------------------------
	{
		if( szFileToken.length() == 0)
			return;

		disposeIfExist( iv);

		// The alternate path and token are tried first, then the main ones; only the main token is
		// ever downloaded.
		if( DoIfFileExist( szPathFS + szFileTokenFS, iv, bSquare))
			return;
		
		if( DoIfFileExist( szPath + szFileToken, iv, bSquare))
			return;

		Bitmap bm = Comm.getProfileDummyBitmap( _drawerActivity, nImgWidth, nImgHeight);
		iv.setImageBitmap( bm) ;

		_idCount++;
		_mapItem.put( _idCount, new DownloadItem( _idCount, iv, bSquare, szPath, szFileToken, null, null, null)) ;

		Run();
	}
	//----------------------------------------------------------------------
	// preload bitmap
	public void addDownload( String szFileToken, String szPath, ImageView iv, boolean bSquare, Bitmap bmPreload )
	//----------------------------------------------------------------------
	{
		if( szFileToken.length() == 0)
			return;

		disposeIfExist( iv);

		if( DoIfFileExist( szPath + szFileToken, iv, bSquare))
			return;

		// Caller-supplied bitmap shown until the download finishes.
		iv.setImageBitmap( bmPreload) ;

		_idCount++;
		_mapItem.put( _idCount, new DownloadItem( _idCount, iv, bSquare, szPath, szFileToken, null, null, null)) ;

		Run();
	}

	//----------------------------------------------------------------------		
	public void addDownload( String szFileToken, String szPath, ImageView iv, boolean bSquare, OnDownloadListener listener, Fragment FragmentCaller, Object objPara1)
	//----------------------------------------------------------------------		
	{
		if( szFileToken.length() == 0)
			return;

		disposeIfExist( iv);

		// For an existing file the listener is called at once with an empty error, the token in
		// the URL slot, the full path and the file's length.
		if( DoIfFileExist( szPath + szFileToken, iv, bSquare))
		{
			File f = new File(szPath + szFileToken) ;
			listener.onDownloadListener( "", FragmentCaller, szFileToken, szPath + szFileToken, f.length(), objPara1, null, null); 
			return ;
		}

		_idCount++;
		_mapItem.put( _idCount, new DownloadItem( _idCount, iv, bSquare, szPath, szFileToken, listener, FragmentCaller, objPara1)) ;

		Run();
	}
	//----------------------------------------------------------------------		
	public void addDownload( String szFileToken, String szPath, OnDownloadListener listener, Fragment FragmentCaller, Object objPara1, Object objPara2, Object objPara3 )
	//----------------------------------------------------------------------		
	{
		if( szFileToken.length() == 0)
			return;

		// Without a view only existence is checked; the listener gets the path and length, and no
		// bitmap is decoded.
		File f = new File(szPath + szFileToken) ;
		if ( f.exists() ) // file is downloaded
		{
			listener.onDownloadListener( "", FragmentCaller, szFileToken, szPath + szFileToken, f.length(), objPara1, null, null); 
			return ;
		}

		_idCount++;
		_mapItem.put( _idCount, new DownloadItem( _idCount, szPath, szFileToken, listener, null, FragmentCaller, objPara1, objPara2, objPara3 )) ;

		Run();
	}
	//----------------------------------------------------------------------
	public void addDownload( String szFileToken, String szPath, OnDownloadListener listener, OnDownloadProgressListener progressListener, Fragment FragmentCaller, Object objPara1)
	//----------------------------------------------------------------------
	{
		if( szFileToken.length() == 0)
			return;
		File f = new File(szPath + szFileToken) ;
		if ( f.exists() ) // file is downloaded
		{
			listener.onDownloadListener( "", FragmentCaller, szFileToken, szPath + szFileToken, f.length(), objPara1, null, null); 
			return ;
		}

		_idCount++;
		_mapItem.put( _idCount, new DownloadItem( _idCount, szPath, szFileToken, listener, progressListener, FragmentCaller, objPara1, null, null)) ;

		Run();
	}
	//----------------------------------------------------------------------
	public void addDownload( String szFileToken, String szPath, OnDownloadListener listener, OnDownloadProgressListener progressListener, Fragment FragmentCaller, Object objPara1, Object objPara2, Object objPara3 )
	//----------------------------------------------------------------------
	{
		if( szFileToken.length() == 0)
			return;

		File f = new File(szPath + szFileToken) ;
		if ( f.exists() ) // file is downloaded
		{
			listener.onDownloadListener( "", FragmentCaller, szFileToken, szPath + szFileToken, f.length(), objPara1, objPara2, objPara3); 
			return ;
		}

		_idCount++;
		_mapItem.put( _idCount, new DownloadItem( _idCount, szPath, szFileToken, listener, progressListener, FragmentCaller, objPara1, objPara2, objPara3)) ;

		Run();
	}

	//----------------------------------------------------------------------
	public boolean DoIfFileExist( String szFilePath, ImageView iv, boolean bSquare)
		//----------------------------------------------------------------------
	{
		// Decodes the whole file at full size and draws it into iv when one is given; returns true
		// whenever the file exists, even with no view.
		File f = new File( szFilePath);
		if( f.exists())
		{
			if( iv != null)
			{
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				Bitmap bitmap = BitmapFactory.decodeFile( f.getAbsolutePath(), bmOptions);
				if( !bSquare)
					Comm.roundImageView( _drawerActivity, bitmap, iv);
				else
				{
					iv.setImageBitmap( null) ;
					iv.setImageBitmap( bitmap) ;
				}
			}
			return true;
		}
		return false;
	}
	//-------------------------------------------------------------------------
	public void Run()
	//-------------------------------------------------------------------------
	{
		Comm.AppendLog( _drawerActivity, "DownlaodImageCtrl", "_threadCount= :" + String.valueOf( _threadCount));
		// All slots busy: the new item waits, and each completion decrements the count and calls
		// Run again.
		if( _threadCount > MAX_DOWNLOAD)
		{
			return;
		}

		boolean bDownloading = false ;

		Set<Integer> keys = _mapItem.keySet() ;
		// Snapshot of the keys, so entries can be removed from the map during the loop.
		Integer[] array = keys.toArray(new Integer[keys.size()]);

		Comm.AppendLog( _drawerActivity, "DownlaodImageCtrl", "array.length :" + String.valueOf( array.length));

		// Starts the first item, walking the snapshot from its end, that is neither working, nor
		// disposed, nor waiting on a working item with the same token.
		for ( int i=array.length-1 ; i>=0 ; i-- )	// last one first try
		{
			// look for first item which not working
			DownloadItem di = _mapItem.get(array[i]);
			
			Comm.AppendLog( _drawerActivity, "DownlaodImageCtrl", "DownloadItem FileName: " + di._szFileToken);
			
			if( di._bWorking)
			{
				Comm.AppendLog( _drawerActivity, "DownlaodImageCtrl", "di._bWorking=true: " + di._szFileToken);
				continue ;
			}

			// A disposed item that never started has nobody to serve, so it is removed; nulling
			// its slot makes the inner scan skip it.
			if( di._bDispose)
			{
				Comm.AppendLog( _drawerActivity, "DownlaodImageCtrl", "ERROR di._bDispose: " + di._szFileToken);
				_mapItem.remove( (Integer)array[i]);
				array[i] = null ;
				continue ;
			}

			// scan working same item
			bDownloading = false ;
			for ( int j=0 ; j<array.length ; j++ ) 
			{
				if( array[j] == null)
					continue ;

				DownloadItem diTmp = _mapItem.get(array[j]);
				if( diTmp == null)
				{
					Comm.AppendLog( _drawerActivity, "DownlaodImageCtrl", "ERROR diTmp==null: " + di._szFileToken);
					continue ;
				}
				if( !diTmp._bWorking) 
					continue ;

				// An item whose token already has a download in flight stays queued, and it gets
				// its result from that download's callback. bDownloading is reset for each item, so
				// a duplicate does not keep later items from starting on this call.
				if( di._szFileToken.equals( diTmp._szFileToken))
				{
					Comm.AppendLog( _drawerActivity, "DownlaodImageCtrl", "bDownloading=true: " + di._szFileToken);
					bDownloading = true ;
					break ;
				}
			}
			if( !bDownloading)
			{
				// Marked working and counted before doDownload, because a failed start calls
				// removeItem at once, which decrements the count and re-enters Run.
				di._bWorking = true ;
				_threadCount++ ;
				Comm.AppendLog( _drawerActivity, "DownlaodImageCtrl", "_threadCount++: " + di._szFileToken);
				doDownload( di);
				// Only one item starts per call; the rest start as later completions call Run.
				return ;
			}
		}

	}

	//----------------------------------------------------------------------
	@Override // DownloadAync
	public void onDownloadAyncResponseListener( String szErr, int nID, String szUrl, Bitmap result, long fileSize, Object objPara1, Object objPara2, Object objPara3)
	//----------------------------------------------------------------------
	{
		Comm.AppendLog( _drawerActivity, "onDownloadAyncResponseListener", "_threadCount-- :" + String.valueOf( _threadCount));

		// The finished item; it stays in the map even after disposeIfExist, so its token is still
		// there to match against.
		DownloadItem di = _mapItem.get( nID);

		List<Integer> listID = new ArrayList<>();	// save ID to remove

		// Example: items 3 and 5 both request token T; whichever Run starts gets the task, and the
		// other waits with none. When the task ends, the waiting item passes the checks below,
		// matches T and is served from the same file, then both ids are removed.
		Set<Integer> keys = _mapItem.keySet() ;
		Integer[] array = keys.toArray( new Integer[keys.size()]);
		for ( int j = 0; j < array.length; j++) // scan same item (same file token)
		{
			DownloadItem diTmp = _mapItem.get( array[j]);
			// Items holding a task other than this one are separate downloads; items with no task,
			// including ones queued behind this download, can be served from this result.
			if(  diTmp._DownLoadImageAync != null && nID != diTmp._id)
				continue ;

			if( diTmp._bDispose)
				continue ;
			// di is the finished item, looked up by nID. Disposed items are skipped here; the
			// finished one leaves the map below all the same.
			if( !di._szFileToken.equals( diTmp._szFileToken))
				continue ;

			// The task decodes only when its own item still had a view when it started, so an
			// item that waited on it shows the saved file through DoIfFileExist instead.
			if( diTmp._iv != null && ( result != null || !DoIfFileExist( diTmp._szPath + diTmp._szFileToken, diTmp._iv, diTmp._bSquare))) // set image
			{
				// Reached with a decoded result, or with a null result when the saved file is
				// missing; the view gets result either way.
				if( !diTmp._bSquare)
					Comm.roundImageView( _drawerActivity, result, diTmp._iv);
				else
				{
					diTmp._iv.setImageBitmap( result) ;
				}
			}

			// Each matched listener gets its own path and caller objects, with the task's error
			// text, URL and size.
			if( diTmp._mListener != null)	
				diTmp._mListener.onDownloadListener( szErr, diTmp._FragmentCaller, szUrl, diTmp._szPath + diTmp._szFileToken, fileSize, diTmp._objPara1, diTmp._objPara2, diTmp._objPara3); // path with fileName

			listID.add( diTmp._id);
		}

		// remove from map
		for ( int i = 0 ; i < listID.size(); i++ )
		{
			_mapItem.remove( listID.get(i));
		}
		_mapItem.remove( nID);	// also when disposed: a working item left behind blocks its token

		Comm.AppendLog( _drawerActivity, "onDownloadAyncResponseListener", "_threadCount-- :" + String.valueOf( _threadCount));
		// Frees the slot taken in Run and starts the next queued item.
		_threadCount-- ;
		Run();
	}
	//----------------------------------------------------------------------
	private void removeItem( DownloadItem di, String szErr) 
	//----------------------------------------------------------------------
	{
		// Fails the given item and every idle item with its token. Each listener gets szErr and
		// size 0, with the failed item's URL and caller objects.
		List<Integer> listID = new ArrayList<>();	// save ID to remove

		Set<Integer> keys = _mapItem.keySet() ;
		Integer[] array = keys.toArray( new Integer[keys.size()]);
		for ( int j = 0; j < array.length; j++) // scan same item (same file token)
		{
			DownloadItem diTmp = _mapItem.get( array[j]);
			if ( diTmp._DownLoadImageAync != null && di._id != diTmp._id)
				continue ;

			if( diTmp._bDispose)
				continue ;
			if( !di._szFileToken.equals( diTmp._szFileToken))
				continue ;

			if( diTmp._mListener != null)	
				diTmp._mListener.onDownloadListener( szErr, diTmp._FragmentCaller, di._szURL, diTmp._szPath + diTmp._szFileToken, 0, di._objPara1, di._objPara2, di._objPara3); // path with fileName

			listID.add( diTmp._id);
		}

		// remove from map
		for ( int i = 0 ; i < listID.size(); i++ )
		{
			_mapItem.remove( listID.get(i));
		}
		// Removes the failed item even when it is disposed, since the scan skipped it.
		_mapItem.remove( di._id);

		// Every caller passes an item Run had counted, so this balances that increment.
		_threadCount-- ;
		Run();
	}

	//----------------------------------------------------------------------
	@Override // DownloadAync
	public void onDownloadAyncProgressListener( int nID, String szUrl, long fileSize, Object objPara1, Object objPara2, Object objPara3)
		//----------------------------------------------------------------------
	{
		// Forwards DownloadAync byte totals to the item's progress listener with the local
		// destination path; items without one ignore progress.
		DownloadItem di = _mapItem.get( nID);
		if( di._mProgressListener != null)	
			di._mProgressListener.onDownloadProgressListener( di._FragmentCaller, szUrl, di._szPath + di._szFileToken, fileSize, objPara1, objPara2, objPara3); 
	}

	//--------------------------------------------------------------------------
	public boolean doDownload( DownloadItem downloadItem )
	//--------------------------------------------------------------------------
	{
		// First step of a started item: asks the server for the file's URL. The reply arrives in
		// onHttpURLCtrlListener and is matched back by the item id passed as passingID.
		String szLastConnName = "GetFilePath";
		String szLastConnURL ;
		Comm.AppendLog( _drawerActivity, szLastConnName, "downloadItem._szFileToken :" + downloadItem._szFileToken );

		JSONArray jsonArr;
		JSONObject postDataParams ;
		try 
		{
			jsonArr = new JSONArray();
			
			postDataParams = new JSONObject();

			// Request body: a fixed app version, the stored access and device tokens, and the file
			// token to resolve.
			postDataParams.put( JK.JK_AppVersion, 74) ;
			postDataParams.put( JK.JK_AccessToken, SharedPrefManager.getAccessToken( _drawerActivity)); 
			postDataParams.put( JK.JK_DeviceToken, SharedPrefManager.getDeviceToken( _drawerActivity));
			postDataParams.put( JK.JK_FileToken, downloadItem._szFileToken); 
		}
		catch (JSONException e) 
		{
			Log.d( "------", e.toString());
			e.printStackTrace();

			return false;
		}

		szLastConnURL = "Common/GetFilePath";
	
		clsApp gApp = (clsApp)_drawerActivity.getApplication();

		HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem( this, szLastConnName, false, szLastConnURL, postDataParams).setpassingID( (long) downloadItem._id);
		// If the request cannot be started, the item and its idle duplicates fail at once and the
		// slot is freed.
		if( !gApp._httpURLCtrl.run( httpURLItem, _drawerActivity))
		{
			removeItem( downloadItem, _drawerActivity.getString( R.string.internet_error_try_later)); 

			return false ;
		}

		return true;
	}

	//--------------------------------------------------------------------------
	@Override
	public void onHttpURLCtrlListener( HttpURLCtrl.HttpURLItem httpURLItem, StringBuffer objResponse)
	//--------------------------------------------------------------------------
	{
        JSONObject jsonObj = null;

		String szRespone = objResponse.toString();
		JSONArray jsonArr;

		// DoError returns non-null for an error reply; with a send-ref id of 0, the item whose id
		// matches passingID is failed here.
		final HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError( _drawerActivity, szRespone);
		if ( er != null && er._lSendRefID == 0 ) // error respone
		{
			Set<Integer> keys = _mapItem.keySet() ;
			Integer[] array = keys.toArray( new Integer[keys.size()]);

			for ( int i = 0; i < array.length; i++)
			{
				DownloadItem di = _mapItem.get(array[i]);
				if( di._id == httpURLItem._lPassingID)
				{
					removeItem( di, _drawerActivity.getString( R.string.internet_error_try_later)); 
					break ;
				}
			}

			return ;
		}

        // Only an object reply fills jsonObj. A parse failure shows a toast and fails the matching
        // item, so its slot is freed.
        try {
            if (er == null) {
                if (szRespone.startsWith("[")) {
                    jsonArr = new JSONArray(szRespone);
                } else {
                    jsonObj = new JSONObject(szRespone);
                }
            }
        } catch (JSONException e) {
            Toast.makeText( _drawerActivity, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("------JSONException", e.toString());
            DownloadItem diErr = _mapItem.get( httpURLItem._lPassingID.intValue());
            if( diErr != null)
                removeItem( diErr, _drawerActivity.getString( R.string.internet_error_try_later));
            return;
        }

		try 
		{
			// Only GetFilePath replies are handled; they carry the downloadable path under
			// JK_FilePath.
			if( httpURLItem._szFunc.equals( "GetFilePath"))
			{
				Set<Integer> keys = _mapItem.keySet() ;
				Integer[] array = keys.toArray( new Integer[keys.size()]);

				for ( int i = 0; i < array.length; i++)
				{
					DownloadItem di = _mapItem.get(array[i]);
					if( di._id != httpURLItem._lPassingID)
						continue ;

					// jsonObj is null if the body was a JSON array or an error fell through; the
					// item then fails and releases its slot.
					if( jsonObj == null)
					{
						removeItem( di, _drawerActivity.getString( R.string.internet_error_try_later));
						break;
					}
					// A missing key throws JSONException, and the catch below fails the item.
					di._szURL = jsonObj.getString( JK.JK_FilePath);

					if( di._szURL.length() == 0)
					{
						Comm.AppendLog( _drawerActivity, "GetFilePath return", "di._szURL.length()");
						removeItem( di, _drawerActivity.getString( R.string.internet_error_try_later)); 
					}
					else
					{
						DownloadAync aync ;
						// Starts the file download on the shared thread pool so several can run at
						// once; a bitmap is decoded only when the item has a view. Completion
						// arrives in onDownloadAyncResponseListener with this id.
						aync = new DownloadAync( _drawerActivity, this, di._id, di._szURL, di._szPath + di._szFileToken, di._iv != null, di._objPara1, di._objPara2, di._objPara3);
						// executeOnExecutor returns the task itself; storing it marks the item as
						// owner of this download for the completion scans.
						di._DownLoadImageAync = (DownloadAync) aync.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
					}

					break;
				}
			}
		} 
		catch (JSONException e) 
		{
			Toast.makeText( _drawerActivity, e.toString(), Toast.LENGTH_LONG).show();
			Log.e("------JSONException", e.toString());
			DownloadItem diErr = _mapItem.get( httpURLItem._lPassingID.intValue());
			if( diErr != null)
				removeItem( diErr, _drawerActivity.getString( R.string.internet_error_try_later));
			return;
		}
	}
}
