/*
 * Downloads one file in the background, writing it first to a temporary file in the app cache,
 * then copying it to the destination path and, for images, decoding it into a bitmap. Byte totals
 * reach the progress listener through onProgressUpdate. The result string, empty on success or
 * error text otherwise, reaches the response listener in onPostExecute together with the bitmap,
 * size and caller objects.
 */
package com.dormetro.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dormetro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

//======================================================================
public class DownloadAync extends AsyncTask<String, Integer, String> 
//======================================================================
{
	// Response for finished download
	//-------------------------------------------------------
	public interface DownloadAyncResponseListener
	//-------------------------------------------------------
	{  
		/**
		 * szErr is empty on success; result is null unless the task was built for an image and
		 * decoding produced a bitmap.
		 */
		void onDownloadAyncResponseListener( String szErr, int nID, String szUrl, Bitmap result, long fileSize, Object objPara1, Object objPara2, Object objPara3 ) ;  
	}  
	//-------------------------------------------------------
	public interface DownloadAyncProgressListener
	//-------------------------------------------------------
	{  
		void onDownloadAyncProgressListener( int nID, String szUrl, long fileSize, Object objPara1, Object objPara2, Object objPara3 ) ;  
	}  

	/**
	 * Static, so it holds the server base most recently chosen by any task.
	 */
	public static String szURL;
	/**
	 * The listeners belong to each task, so every task reports to the listener it was built with.
	 */
	private DownloadAyncResponseListener _DownloadAyncResponseListener;
	private DownloadAyncProgressListener _DownloadAyncProgressListener;
	//----------------------------------------------------------------------
    Context _context ;
	long _fileSize ;
	/**
	 * Caller's id, returned in every callback so the caller can find its item.
	 */
	int _nID ;	// for multiple download
	Bitmap _bitmap = null ;
	String _szUrl, _szFileName;
    /**
     * When true, the saved file is also decoded into _bitmap.
     */
    boolean _bIsImage;
	public Object _objPara1 ;
	public Object _objPara2 ;
	public Object _objPara3 ;

	//----------------------------------------------------------------------
	public DownloadAync( Context context, DownloadAyncResponseListener c, int nID, final String szUrl, final String szFileName, boolean bIsImage, Object objPara1, Object objPara2, Object objPara3)
	//----------------------------------------------------------------------
	{
		_context = context;
		_DownloadAyncResponseListener = (DownloadAyncResponseListener) c;
		// Progress is reported only if the response listener also implements the progress
		// interface; otherwise updates are dropped.
		_DownloadAyncProgressListener = (c instanceof DownloadAyncProgressListener) ? (DownloadAyncProgressListener) c : null;
		this._nID = nID ;
		_szUrl = szUrl;
		_szFileName = szFileName ;
		_bIsImage = bIsImage;
		_objPara1 = objPara1 ;
		_objPara2 = objPara2 ;
		_objPara3 = objPara3 ;
	}

	//----------------------------------------------------------------------
	@Override
	protected void onPreExecute()
        //----------------------------------------------------------------------
    {
    }

	//----------------------------------------------------------------------
	@SuppressWarnings("unused")
	@Override
    protected String doInBackground( String... urls) 
	//----------------------------------------------------------------------
	{
		String szRet = "" ;

		for ( int i = 0 ; i <= 2 ; i++ )
		{
			if( !Comm.isNetworkAvailable( _context))
				return "Error: " + _context.getString( R.string.internet_error_try_later);

			if( i == 0)
			{
				// The first pass uses the current server connection; any later pass asks for the
				// next one.
				szURL = HttpURLConnectionAync.getConnection() ;
			}
			else
			{
				szURL = HttpURLConnectionAync.getNextConnection( false) ;
			}

			try
			{			
				String szURLDownload ;

				// A path starting with "/" is relative to the chosen server; anything else is
				// treated as a full URL.
				if( _szUrl.startsWith( "/"))
					szURLDownload = szURL + _szUrl ;
				else 
					szURLDownload = _szUrl ;	// full URL

				int nConnt = 0 ;
		        int nTotalDownload = 0 ;

				InputStream is ;
				try
				{
					URL url = new URL( szURLDownload);
					is = url.openStream() ;
				}
				catch( FileNotFoundException e )
				{
					Comm.AppendLog( _context, "DownloadAync", e );

					e.printStackTrace();
					return _context.getString( R.string.error_url_file_already_deleted);
				}
	            catch (Exception e)
				{
					Comm.AppendLog( _context, "DownloadAync", e );

				    e.printStackTrace();
	            	return _context.getString( R.string.error_url_file_already_deleted);
				}

				// The stream goes to a uniquely named cache file first, so the destination
				// receives the file only after the whole stream has been read.
				File file = new File( _context.getCacheDir(), Comm.getUniqueString( _context));
	            OutputStream output = new FileOutputStream( file);
	            try
				{
		            byte[] buffer = new byte[4096];
		            int read;

		            while( (read=is.read(buffer)) != -1)
		            {
		            	nConnt ++ ;
		            	nTotalDownload += read ;
		            	output.write( buffer, 0, read);

		                // Progress after every 10th read; with full 4096-byte reads that is every
		                // 40960 bytes, and the value is the running total, not a percentage.
		                if( nConnt%10 == 0) 
		                {
		                    // after x times read -> update UI
		                	this.publishProgress(nTotalDownload) ;
		                }
		            }

		            output.flush();
				}
				catch( FileNotFoundException e )
				{
					Comm.AppendLog( _context, "DownloadAync", e );

					e.printStackTrace();
					return _context.getString( R.string.error_url_file_already_deleted);
				}
	            catch (Exception e) 
	            {
	            	Comm.AppendLog( _context, "DownloadAync", e );
			        e.printStackTrace();
			        // The partial temporary file is removed before the error is returned.
			        file.delete();
	            	return "Error: " + e.toString();
	            }
	            finally
	            {
		            is.close();
		            output.close();
	            }

	            // Size of the complete file, reported as fileSize in the response.
	            _fileSize = file.length() ;

		        if( _bIsImage) 
		        {
					is = file.toURI().toURL().openStream();
		            
					BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		            _bitmap = BitmapFactory.decodeStream( is, null, decodeOptions);
		            is.close();
		        }

		        // The destination is written only here, after the stream is complete; the
		        // temporary copy is then removed, and the empty result signals success.
		        Comm.copyFile( _context, file.getPath(), _szFileName) ;
				file.delete();
				return "";
			}
			catch( Exception e)
			{
				e.printStackTrace();
				return "Error: " + e.toString();
			}
		}

		// Reached only if the loop ends without returning; szRet is still empty then, so the
		// network error text is returned.
		if( szRet.length() == 0)
			return "Error: " + _context.getString( R.string.internet_error_try_later);

		return szRet ;
	}

	//----------------------------------------------------------------------
	// this is called from doInBackground() if you call publishProgress()
    @Override 
    protected void onProgressUpdate( Integer... progress) 
	//----------------------------------------------------------------------
    {
		// progress[0] is the byte total passed to publishProgress.
		if( _DownloadAyncProgressListener != null)
			_DownloadAyncProgressListener.onDownloadAyncProgressListener( _nID, _szUrl, (long)progress[0], _objPara1, _objPara2, _objPara3);
    }

    //----------------------------------------------------------------------
    @Override
    protected void onPostExecute( String result )
    //----------------------------------------------------------------------
    { 
		// Runs on the main thread after doInBackground; the string it returned becomes szErr.
		_DownloadAyncResponseListener.onDownloadAyncResponseListener( result, _nID, _szUrl, _bitmap, _fileSize, _objPara1, _objPara2, _objPara3);
     }
}
