/*
 * Handles taps and server pushes for one chat conversation. DoItemSelected picks an action from
 * the message type: it opens images, video, web content or a map, copies documents to Downloads
 * and opens them, or plays voice clips. Voice playback goes through PlayVoice, which owns the
 * single MediaPlayer, starts a progress timer through DoVoicePlayAnimation, and holds the
 * proximity sensor and wake lock while a clip plays. onSensorChanged reloads the clip on the
 * earpiece or speaker stream at the same position. The static do* methods apply JSON pushes to
 * ChatListDB first, then to the adapter of the activity passed in, if there is one.
 */
package com.dormetro;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dormetro.ChatListAdapter.ChatListItem;
import com.dormetro.camera.CameraVideoActivity;
import com.dormetro.camera.PreviewVideoActivity;
import com.dormetro.utility.Comm;
import com.dormetro.utility.FileOpen;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.SharedPrefManager;
import com.dormetro.utility.Storage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListActivity extends AppCompatActivity implements SensorEventListener
{
    /**
     * Registered only while a voice clip plays, and only when mSensorManager is non-null.
     */
    private Sensor mProximity;

    /**
     * Full path of the current clip in the voice folder; onSensorChanged reloads this same file
     * when it switches streams.
     */
    String _szVoiceUrl;
    /**
     * Outer-instance reference so anonymous listeners and runnables can pass the activity as a
     * listener or Context.
     */
    private ChatListActivity _me = this;
    
    /**
     * While non-null, PlayVoice refuses to start playback.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * The only player; null when nothing is playing. onSensorChanged replaces it when switching to
     * the speaker.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Progress timer pair, both nulled when the animation ends; the runnable stops reposting once
     * the handler is null.
     */
    private Handler _handleAudioPlayTimer;
    private Runnable _runnableAudioPlayTimer;
    
	private SensorManager mSensorManager;
    
    /**
     * Static, so every instance shares one lock; each acquire and release is guarded by isHeld, so
     * repeated calls are harmless.
     */
    private static volatile PowerManager.WakeLock _wakeLock;

    /**
     * Public so the static do* handlers can reach the adapter through the instance passed to them.
     */
    public RecyclerView _recyclerView;
    
	/**
	 * Arguments of a document tap, kept when the storage permission request with code 102
	 * interrupts it.
	 */
	private ChatListItem _sel_item;
	private int          _sel_nClickType;
	private int          _sel_nType;

	private ChatListAdapter.ChatListItem _chatItemImage;
	/**
	 * Item currently playing; the timer's end step and the completion listeners refresh it and
	 * pick the next item from it.
	 */
	private ChatListAdapter.ChatListItem _chatItemVoice;
	
	/**
	 * _bSensorProcess drops sensor events while the player is being reloaded. _bSensorPreviousFar
	 * is the last proximity state and picks the speaker or earpiece stream.
	 */
	boolean _bSensorProcess, _bSensorPreviousFar;
	/**
	 * The DB id tells a second tap on the playing clip (stop) from a tap on another clip (switch);
	 * it is zero after completion. The message id is what gets marked as read.
	 */
	long _lPlayVoiceMsgID, _lPlayVoiceDBID;

    /**
     * nClickType 1 only refreshes the menu. Otherwise the action follows _nMsgType: 2 image, 3
     * voice, 4 video, 5 document, 6 location, 7 HTML; other types do nothing. For voice, nType is
     * the start offset in ms.
     */
    public void DoItemSelected(ChatListItem item, int nClickType, int nType)
    {
		if(nClickType == 1)
			invalidateOptionsMenu();
		else if(item._nMsgType == 2) {             // image
			// An empty full-size token is treated as a deleted file: a toast is shown and nothing
			// opens.
			if(item._szFSFileToken.length() == 0) {

				String szErrMsg = String.format(getResources().getString(R.string.error_url_file_already_deleted));
				Toast.makeText(this, szErrMsg, Toast.LENGTH_LONG).show();
				return;
			}
			Intent myIntent = new Intent(this, TouchImgViewActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("szImgUrlTN", item._szTNFileToken);
			bundle.putString("szImgUrlFS", item._szFSFileToken);
			bundle.putString("szImgUrlCS", item._szCSFileToken);

			bundle.putString("Folder", Storage.getChatImgDir(this));
			_chatItemImage = item;
			myIntent.putExtras(bundle);
			startActivityForResult(myIntent, 49);
			Log.d("--->", "startActivity");
		}
		else if(item._nMsgType == 3) {             // voice
			// Type 0 always calls PlayVoice, so a tap on the playing clip stops it and a tap on
			// another clip switches to it.
			if(nClickType == 0){
                // Play voice
				PlayVoice(item, nType, false);

			}else if(nClickType == 2){
				// Acts only while some clip is playing; bPlay true restarts the tapped clip even
				// when it is the one already playing.
				if(mediaPlayer != null) {
					PlayVoice(item, nType, true);
				}

			}else if(nClickType == 3){

				// Acts only while some clip is playing; with bPlay false, the clip that is playing
				// stops and any other clip replaces it.
				if(mediaPlayer != null) {
					PlayVoice(item, nType, false);
				}
			}

		}else if(item._nMsgType == 4) { /*************************** Video play *****************/
			// Video preview is given the file token and size, with an empty file name.
			Intent intent = new Intent(this, PreviewVideoActivity.class);
			intent.putExtra("FileToken", item._szFSFileToken);
			intent.putExtra("FileSize", item._lSizeFS);

			intent.putExtra("FolderName", Storage.getChatVideoDir(this));
			intent.putExtra("FileName", "");

			intent.putExtra("PictureVideo", CameraVideoActivity.PREVIEW_FULL_VIDEO);
			intent.putExtra("Rotation", 0);
			intent.putExtra("NeedMsg", false);

			startActivity(intent);

		}else if(item._nMsgType == 5) { /*************************** Document play *****************/
			// Reads the downloaded copy under its CS token; nothing happens if it is not on disk
			// yet.
			File myFile = new File(Storage.getChatDocDir(this), item._szCSFileToken);
			if(!myFile.exists())
				return;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The runtime check applies only from Android M; below that the copy goes ahead
				// directly.
				if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
					_sel_item = item;
					_sel_nClickType = nClickType;
					_sel_nType = nType;
					requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 102);
					return;
				}
			}
			File file = null;
			try {
				String szFileName;
				// The Downloads name is the stored file name, or the message text when that is
				// empty.
				if (item._szCSFileName.length() > 0)
					szFileName = item._szCSFileName;
				else
					szFileName = item._szMsg;

				File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				file = new File(downloadDir, szFileName);
				// The canonical comparison rejects names that resolve outside Downloads, such as
				// "../x". The trailing separator also stops a sibling folder whose name only
				// begins with the Downloads name from passing.
				if(!file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator))
					throw new IOException("Invalid file name: " + szFileName);
				// An older file of the same name is replaced.
				if(file.exists())
					file.delete();

				Comm.copyFile(myFile, file);

			} catch (Exception e) {
				Comm.AppendLog(this, "DoItemSelected", e);
				e.printStackTrace();

				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			// Opening is tried separately, so a failure here shows open_file_error rather than the
			// exception text.
			try {
				FileOpen.openFile(this, file);

			} catch (Exception e) {
				Toast.makeText(this, R.string.open_file_error, Toast.LENGTH_LONG).show();
				Comm.AppendLog(this, "DoItemSelected", e);
				e.printStackTrace();
			}
		}else if(item._nMsgType == 6){             // location
			// Sends _locX then _locY as the destination pair in a maps ACTION_VIEW intent.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?daddr="+
							String.valueOf(item._locX)+","+String.valueOf(item._locY)));
			startActivity(intent);

		}else if(item._nMsgType == 7){             // html
        	// HTML is sent with the message body itself, the message id and an empty URL.
        	Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("html", item._szMsg);
        	intent.putExtra("lChatMsgID", item._lChatMsgID);
			intent.putExtra("URL", "");

			startActivity(intent);
		}
    }

	/**
	 * With bEnd false, a timer fires first after 500 ms, then every 200 ms, refreshing the item
	 * with state 2 and the player position. With bEnd true, it cancels the timer and refreshes
	 * _chatItemVoice with state 1 and position 0, ignoring the item argument.
	 */
	private void DoVoicePlayAnimation(final ChatListItem item, boolean bEnd)
	{
		final RecyclerView recyclerView = _recyclerView;
		if(bEnd) {

			// Must run before the fields are nulled; nulling the handler also makes a run already
			// in flight skip its refresh and repost.
			_handleAudioPlayTimer.removeCallbacks(_runnableAudioPlayTimer);
			final ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();
			chatListAdapter.refreshAudioItem(_chatItemVoice, 1, 0);

			_handleAudioPlayTimer = null;
			_runnableAudioPlayTimer = null;
			_chatItemVoice = null;

		}else {
			final ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();
			_handleAudioPlayTimer = new Handler();
			_runnableAudioPlayTimer = new Runnable() {
				private int nFrame = 0;

				@Override
				public void run() {
					nFrame++;
					if (_handleAudioPlayTimer != null) {
						chatListAdapter.refreshAudioItem(item, 2, mediaPlayer.getCurrentPosition());

					}
					if (_handleAudioPlayTimer != null)
						_handleAudioPlayTimer.postDelayed(this, 200);
				}
			};
			_handleAudioPlayTimer.postDelayed(_runnableAudioPlayTimer, 500);
		}
	}

	/**
	 * nPosition is the start offset in ms; bPlay true forces playback even when this clip is
	 * already playing.
	 */
	private void PlayVoice(final ChatListItem item, int nPosition, boolean bPlay)
	{
		_szVoiceUrl = Storage.getChatVoiceDir(this) + "/" + item._szFSFileToken;
		File f = new File(_szVoiceUrl);
		if(!f.exists())
			return;
		
		// A recording in progress turns this call into a no-op.
		if(mediaRecorder != null)
			return;
		
		// Any current clip is fully torn down (timer, player, sensor, lock) before a new one
		// starts. For the same DB id with bPlay false, this teardown is the whole effect, so a
		// second tap stops the clip.
		if(mediaPlayer != null) {
			DoVoicePlayAnimation(item, true);

			mediaPlayer.stop();
			mediaPlayer.release();
            
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(_me);
            }
            if(_wakeLock != null) {
            	if(_wakeLock.isHeld()) {
            		_wakeLock.release();
            	}
            }
			mediaPlayer = null;
			if(_lPlayVoiceDBID == item._dbid && !bPlay) {
				return;
			}
		}
		mediaPlayer = new MediaPlayer();
		// On completion it releases the sensor and lock and ends the animation. Only when the clip
		// came from another user does it then play the adapter's next voice item from 0 with bPlay
		// true.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp)
			{
				Log.d("------", "onCompletion");
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(_me);
                }
                if(_wakeLock != null) {
                	if(_wakeLock.isHeld()) {
                		_wakeLock.release();
                	}
                }
				// Captured first because DoVoicePlayAnimation clears _chatItemVoice.
				ChatListItem oldChatListItem = _chatItemVoice;
				DoVoicePlayAnimation(_chatItemVoice, true);

				_lPlayVoiceDBID = 0;
				mediaPlayer.release();
				mediaPlayer = null;

				if(oldChatListItem._lFromUserID != SharedPrefManager.getUserID(_me)) {
					RecyclerView recyclerView = _recyclerView;
					ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();

					_chatItemVoice = chatListAdapter.getNextPlayVoiceItem(oldChatListItem);
					if(_chatItemVoice != null)
						PlayVoice(_chatItemVoice, 0, true);
				}
				else {
					_chatItemVoice = null;
				}
			}
		});
		try {
			// Far (the state left by earlier sensor readings) uses the speaker music stream; near
			// uses the voice-call stream.
			if(_bSensorPreviousFar)
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			else
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

			final ChatListAdapter adapter = (ChatListAdapter) _recyclerView.getAdapter();
			mediaPlayer.setDataSource(_szVoiceUrl);
			mediaPlayer.prepare();

			// Starts over when under 200 ms would remain. Example: duration 1000 and offset 900
			// gives 1000 < 1100, so it seeks to 0; offset 500 seeks to 500.
			if(item._lDuration < nPosition + 200)	// Avoid small voice(duration is so small)
				mediaPlayer.seekTo(0);
			else
				mediaPlayer.seekTo(nPosition);

			mediaPlayer.start();
			// Both flags reset, so the first near reading is ignored and the first far reading
			// switches to the speaker.
			_bSensorProcess = false;
			_bSensorPreviousFar = false;
			
            if (mSensorManager != null) {
                mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if(_wakeLock != null)
            	if(!_wakeLock.isHeld()) {
            		_wakeLock.acquire();
            	}
		} catch (IOException e) {
			mediaPlayer.release();
			mediaPlayer = null;

			Comm.AppendLog(this, "PlayVoice", e);
			Log.e("-----IOException-", e.getMessage());
			e.printStackTrace();

			return;
		}
		// Recorded only after a successful start.
		_chatItemVoice = item;
		_lPlayVoiceDBID = item._dbid;
		_lPlayVoiceMsgID = item._lChatMsgID;
		DoVoicePlayAnimation(_chatItemVoice, false);

		// 100 ms later, marks the clip read locally. If the DB returns unsaved voice-read IDs, it
		// updates the adapter and posts them to Chat/DeleteVoiceReadRec through the app's
		// HttpURLCtrl. _lPlayVoiceMsgID is read when this runs, not when it is scheduled.
		Handler h1 = new Handler();
		h1.postDelayed(new Runnable() {
			@Override
			public void run() {
				ChatListDB chatListDB = new ChatListDB(_me);
				
				chatListDB.markVoiceMyRead(_lPlayVoiceMsgID);
				String szlistChatMsgID = chatListDB.getVoiceUnSaveID();
				if(szlistChatMsgID.length() == 0)       // nothing left to report to the server
					return;
				
		        RecyclerView recyclerView = _recyclerView;
				ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();
				chatListAdapter.setReadMyVoice(_lPlayVoiceMsgID);
		        
				JSONObject postDataParams = null;
				try {
					postDataParams = new JSONObject();
					Comm.putStandardDataParams(_me, postDataParams);
					postDataParams.put(JK.JK_ChatMsgID, 	szlistChatMsgID);

				} catch (JSONException e) {
					
					Comm.AppendLog(_me, "PlayVoice", e);
					Log.d("------", e.toString());
					e.printStackTrace();
					
					return;
				}
				
				String szLastConnURL = "Chat/DeleteVoiceReadRec";
				String szLastConnName = "DeleteVoiceReadRec";
				
		        clsApp gApp = (clsApp)_me.getApplication();
				HttpURLCtrl.HttpURLItem httpURLItem = new HttpURLCtrl.HttpURLItem(gApp, szLastConnName, false, szLastConnURL, postDataParams);
				((clsApp)_me.getApplication())._httpURLCtrl.run(httpURLItem);
				
			}
		}, 100);
		
	}
	
    @Override
	public void onSensorChanged(SensorEvent event) {
		do
		{
			if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
				break;
			}
			if (_bSensorProcess)
				break;

			_bSensorProcess = true;

			// Readings from -4 to 4 count as near. Example: 0 is near, 5 is far.
			if (event.values[0] >= -4 && event.values[0] <= 4)
			{
				// near
				if (!_bSensorPreviousFar) {
					_bSensorProcess = false;
					break;
				}

				_bSensorPreviousFar = false;
				try {
					Log.d("---> ", "near 2");
					int nPosition;

					// Near keeps the same player: it reloads it on the voice-call stream at the
					// saved position and drops keep-screen-on.
					nPosition = mediaPlayer.getCurrentPosition();
					mediaPlayer.stop();
					mediaPlayer.reset();

					getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					mediaPlayer.setDataSource(_szVoiceUrl);
					mediaPlayer.prepare();
					mediaPlayer.seekTo(nPosition);

					mediaPlayer.start();

				} catch (IOException e) {
					Comm.AppendLog(this, "onSensorChanged", e);
					Log.e("-----IOException-", e.getMessage());
					e.printStackTrace();
				}
			} else {
				// far
				if (_bSensorPreviousFar) {
					_bSensorProcess = false;
					break;
				}

				_bSensorPreviousFar = true;
				try {
					int nPosition = mediaPlayer.getCurrentPosition();
					mediaPlayer.stop();
					// Far replaces the player, so it sets keep-screen-on and attaches a completion
					// listener that matches PlayVoice's.
					mediaPlayer.release();

					getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.d("------", "onCompletion");
							ChatListItem oldChatListItem = _chatItemVoice;

							if (mSensorManager != null) {
								mSensorManager.unregisterListener(_me);
							}
							if (_wakeLock != null) {
								if (_wakeLock.isHeld()) {
									_wakeLock.release();
								}
							}
							DoVoicePlayAnimation(_chatItemVoice, true);

							_lPlayVoiceDBID = 0;
							mediaPlayer.release();
							mediaPlayer = null;
							
				            if(oldChatListItem._lFromUserID != SharedPrefManager.getUserID(_me)) {
				                RecyclerView recyclerView = _recyclerView;
				                ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();

								_chatItemVoice = chatListAdapter.getNextPlayVoiceItem(oldChatListItem);
								if(_chatItemVoice != null)
				                    PlayVoice(_chatItemVoice, 0, true);
							}else {
								_chatItemVoice = null;
							}
						}
					});
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setDataSource(_szVoiceUrl);
					mediaPlayer.prepare();
					mediaPlayer.seekTo(nPosition);

					mediaPlayer.start();

				} catch (IOException e) {
					Comm.AppendLog(this, "onSensorChanged", e);
					Log.e("-----IOException-", e.getMessage());
					e.printStackTrace();
				}
			}
			// Reached after either branch, including after a caught IOException, so the guard
			// always clears.
			_bSensorProcess = false;
		} while (false);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * JK_AllRead 1 marks all as read, otherwise only my read. A parse failure logs, shows a toast
	 * and changes nothing. The DB is updated even without an activity.
	 */
	public static void doVoiceRead(Context me, ChatListActivity _me, JSONObject jsonObj)
	{
		String szChatMsgID;
		
		boolean bAllRead;
	
	    try {
			szChatMsgID = jsonObj.getString(JK.JK_ChatMsgID);
			bAllRead = jsonObj.getInt(JK.JK_AllRead) == 1;

	    } catch (JSONException e) {
	    	Comm.AppendLog(me, "doVoiceRead", e);
			Toast.makeText(me, e.toString(), Toast.LENGTH_LONG).show();
	        Log.e("------JSONException", e.toString());

	        return;
	    }

	    ChatListDB db = new ChatListDB(me);
		if(bAllRead)
			db.updateVoiceAllRead(szChatMsgID);
		else
			db.updateVoiceMyRead(szChatMsgID);
	       
		if(_me == null)
			return;
		
	    RecyclerView recyclerView = _me._recyclerView;
   		if(recyclerView.getAdapter() == null)
   			return;

		// the ID list is put into SQL as is, so it may only hold numbers
		if(!szChatMsgID.matches("[0-9,\\s]*"))
			return;
   			    
		// The rows reread after the update are given to setReadVoice to redraw them.
		String selectQuery = "Select * from TblChatMsg WHERE ChatMsgID IN (" + szChatMsgID +") ";

		List<ChatListItem> listChatItem = db.getChat(selectQuery);
		Comm.AppendLog(me, "doVoiceRead", "size: " + String.valueOf(listChatItem.size()));

		ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();

		chatListAdapter.setReadVoice(listChatItem);
	}

	/**
	 * Deletes the comma-separated IDs in the DB in one call, then updates the list one ID at a
	 * time. Empty pieces are skipped, so "12,,15" handles 12 and 15. With a null activity, only
	 * the DB changes.
	 */
	public static void doDeleteChatMsgAll(Context me, ChatListActivity _me, JSONObject jsonObj)
	{
		String szChatMsgID;
		long lDelUserID;

	    try {
			szChatMsgID = jsonObj.getString(JK.JK_ChatMsgID);
			lDelUserID = jsonObj.getLong(JK.JK_DelUserID);

	    } catch (JSONException e) {
	    	Comm.AppendLog(me, "doDeleteChatMsgAll", e);
			Toast.makeText(me, e.toString(), Toast.LENGTH_LONG).show();
	        Log.e("------JSONException", e.toString());

	        return;
	    }

		long nChatMsgID;
		ChatListDB db = new ChatListDB(me);

		db.deleteMesssage(szChatMsgID, lDelUserID);
		String[] aryID = szChatMsgID.split(",");
		for(int i=0; i<aryID.length; i++) {

			if (aryID[i].length() > 0) {
				// trim accepts spaced lists such as "12, 15".
				nChatMsgID = Long.valueOf(aryID[i].trim());

			}else
				continue;

			if(_me == null)
				continue;

		    List<ChatListItem> chatList;
		    chatList = db.getChat("select * from TblChatMsg where ChatMsgID=" + nChatMsgID);

		    RecyclerView recyclerView = _me._recyclerView;
			ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();

			// A row still found after deleteMesssage goes to setDelete to be redrawn; a row no
			// longer found is removed from the list by ID.
			if(chatList.size() > 0)
				chatListAdapter.setDelete(chatList);
			else
				chatListAdapter.removeItem(nChatMsgID);

			_me.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Both IDs must parse as longs, or nothing changes. The DB call returns an item that
	 * clearAllItem uses for the list; the DB is cleared even without an activity.
	 */
	public static void doClearChatMsg(Context me, ChatListActivity _me, JSONObject jsonObj)
	{
		Long lChatMsgID;
		Long lChatAccHdrID;

	    try {
			lChatMsgID = jsonObj.getLong(JK.JK_ChatMsgID);
			lChatAccHdrID = jsonObj.getLong(JK.JK_ChatAccHdrID);

	    } catch (JSONException e) {
	    	Comm.AppendLog(me, "doClearChatMsg", e);
			Toast.makeText(me, e.toString(), Toast.LENGTH_LONG).show();
	        Log.e("------JSONException", e.toString());

	        return;
	    }

		ChatListDB db = new ChatListDB(me);
		ChatListItem chatListItem = db.deleteAndClearChatMsg(lChatAccHdrID, lChatMsgID);

		if(_me == null)
			return;

		RecyclerView recyclerView = _me._recyclerView;
		ChatListAdapter chatListAdapter = (ChatListAdapter) recyclerView.getAdapter();
		chatListAdapter.clearAllItem(chatListItem);
		_me.invalidateOptionsMenu();
	}

}
