/*
 * Shows one chat conversation in a list anchored to its last item and sends content shared into
 * it. onResume drives the work: it registers this activity with the application, sets up the
 * proximity sensor and screen-off wake lock, marks unread messages read, builds the list, and
 * after a short delay sends any pending shared files or auto-send text through sendShared. onPause
 * and onSaveInstanceState record scroll and focus state in mBundleRecyclerViewState, which
 * onResume reads and onPostResume clears. onDestroy cancels the read report, leaves the
 * application's activity stack and frees the wake lock only when this instance is the current
 * activity.
 */
package com.dormetro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dormetro.utility.Comm;
import com.dormetro.utility.PhoneContact;
import com.dormetro.utility.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatListActivity extends AppCompatActivity implements SensorEventListener {
    public RecyclerView _recyclerView;
	private EditText _txtMsg;
    private EndlessRecyclerViewScrollListener scrollListener;
	/**
	 * A value above 0 makes onResume mark the conversation read; with _ChatAccType 1, a value of 0
	 * makes doTitle read the name and avatar from UserDB.
	 */
	public long _lChatAccHdrID;
	public long _lParentChatAccHdrID;
	public long _lToUserID;
	/**
	 * Picks the title source in doTitle: 1 uses the contact or user, 3 with FlowType 2 appends a
	 * member name, anything else uses the header name.
	 */
	public int _ChatAccType;
	private int _nURLStartIndex;
	private String _szTextURL;
	/**
	 * onPause stores onSave false and onSaveInstanceState stores onSave true; onPostResume and
	 * onDestroy reset it to null.
	 */
	public Bundle mBundleRecyclerViewState;
	private ArrayList<Uri> _aryUriFileSharedInUri;
	/**
	 * Any value above 0 makes onResume send _szAutoSendText as html once, then resets it to 0.
	 */
	public int _nAutoSendType;
	public String _szAutoSendText;
	private Uri _uriFileSharedInUri;
	private String _szFileSharedType;
	private String _szTextShared;
	private String _szSharedAction;
	/**
	 * When true, onResume returns right after super, skipping all setup.
	 */
	public boolean _bExit = false;
	private MediaRecorder mediaRecorder = null;
	private MediaPlayer mediaPlayer = null;
	private ChatListAdapter.ChatListItem _chatItemVoice;
	private ChatListActivity _me = this;
	private  BroadcastReceiver _broadcastReceiverDBUpdate;
	public boolean _bSleep = false;
	/**
	 * Setting this to null also cancels the pending read report, because its Runnable returns
	 * early on null.
	 */
	private Handler _hSendChatMsgAction;
	/**
	 * True only between onPostResume and the next pause, save or destroy.
	 */
	private boolean _bStart;
	private Sensor mProximity;
	private SensorManager mSensorManager;

	/**
	 * Results doTitle reads: chatAccSiblingDtlItem for one-to-one chats that have a header but no
	 * contact name, chatAccHdrItem for the other types.
	 */
	private class FlowTypeRet {
		int ChatAccType;
		int FlowType;
		long lToUserID;
		long lParentChatAccHdrID;
		ChatListDB.ChatAccHdrItem chatAccHdrItem;
		ChatListDB.ChatAccDtlItem chatAccDtlItem;
		ChatListDB.ChatAccDtlItem chatAccSiblingDtlItem;
	};

	private void setRecyclerView() {
		// The early return keeps this idempotent, so repeated onResume calls add only one scroll
		// listener.
		if (_recyclerView != null) {
			return;
		}
		_recyclerView = findViewById(R.id.list);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this); 
		linearLayoutManager.setStackFromEnd(true);
		linearLayoutManager.setAutoMeasureEnabled(false);
		_recyclerView.setLayoutManager(linearLayoutManager); 

		// Paging passes the current view count to loadNextDataFromApi, and every scroll refreshes
		// the next button.
		scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager,false) {
			@Override
			public void onLoadMore(int page, int totalViewCount, RecyclerView view) {
				loadNextDataFromApi(totalViewCount);
			}
			@Override
			public void onScroll(RecyclerView view) {
				setNextButtonVisible();
			}
		};
		_recyclerView.addOnScrollListener(scrollListener);
	}

	private void doTitle(FlowTypeRet flowRet) {
		ActionBar bar = getSupportActionBar();

		String szTNFile;
		if (_ChatAccType == 1) {
			String szDispName =
				PhoneContact.getContactNameByUserID(this, _lToUserID);
			// A contact name wins over the stored user name, but the avatar token still comes from
			// UserDB.
			if (szDispName.length() > 0) {
				setTitle(szDispName);
				UserDB db = new UserDB(this);
				szTNFile = db.getTNFileToken(_lToUserID);
			} else {
				if (_lChatAccHdrID == 0) {
					UserDB db = new UserDB(this);
					String szUserName = db.getUserName(_lToUserID);
					szTNFile = db.getTNFileToken(_lToUserID);
					setTitle(szUserName);
				} else {
					szTNFile = flowRet.chatAccSiblingDtlItem.getTNFileToken(this);
					setTitle(flowRet.chatAccSiblingDtlItem.getUserName(this));
				}
			}
		} else if (_ChatAccType == 3) {
			// FlowType 2 titles as "header name - member name" and uses the member's avatar.
			if (flowRet.FlowType == 2) {
				ChatListDB db1 = new ChatListDB(this);
				ChatListDB.ChatAccDtlItem item = db1.getPostChatMemberDtl(_lChatAccHdrID);
				szTNFile = item.getTNFileToken(this);
				setTitle(flowRet.chatAccHdrItem._szChatAccHdrName + " - " + item.getUserName(this));
			} else {
				szTNFile = flowRet.chatAccHdrItem._szTNFileToken;
				setTitle(flowRet.chatAccHdrItem._szChatAccHdrName);
			}
		} else {
			szTNFile = flowRet.chatAccHdrItem._szTNFileToken;
			setTitle(flowRet.chatAccHdrItem._szChatAccHdrName);
		}

		// The title is set even without an action bar; only the icon needs one.
		if (bar == null)
			return;

		String szPath;
		File file;
		// The profile directory is searched before the chat thumbnail directory. An empty token, a
		// missing file or a failed decode all fall back to ic_no_user.
		if (szTNFile.length() > 0) {
			szPath = Storage.getProfileDir(this) + szTNFile;
			file = new File(szPath);
			if (!file.exists()) {
				szPath = Storage.getChatTNDir(this) + szTNFile;
				file = new File(szPath);
			}
			if (file.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(szPath);
				if (bm != null) {
					// Scaled to 42dp in pixels, then cropped round.
					bm = Comm.resizeBitmap(bm,(int)Comm.convertDpToPixels(42,this));
					bm = Comm.getRoundBitmap(bm);
					Drawable d = new BitmapDrawable(getResources(), bm);
					bar.setIcon(d);
				} else {
					bar.setIcon(R.drawable.ic_no_user);
				}
			} else {
				bar.setIcon(R.drawable.ic_no_user);
			}
		} else {
			bar.setIcon(R.drawable.ic_no_user);
		}
	}
	/**
	 * Converts density-independent pixels to pixels, e.g. 42dp at density 2.0 gives 84px.
	 */
	public static float dpToPx(Context context, float valueInDp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
	}
	// remembers the first URL found in the text and its position
	private void verifyText(String s) {
		// Reset first, so text without a URL leaves an empty string and index 0.
		_szTextURL = "";
		_nURLStartIndex = 0;
		Pattern p1 = Pattern.compile(
				"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		String[] arrayURL = s.split("\\s+");
		for (String item : arrayURL) {
			Matcher m1 = p1.matcher(item);
			if (m1.matches()) {
				System.out.println("String contains URL: " + item);
				_szTextURL = item;
				_nURLStartIndex = s.toString().indexOf(item);
				return;
			} else {
				System.out.print(item + " ");
			}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A saved state means the screen is no longer resumed.
		_bStart = false;
		Log.d("--->",  "onSaveInstanceState ");
		if (_recyclerView != null) { 
			mBundleRecyclerViewState = new Bundle();
			// If the last item is fully visible, the user is at the bottom. The visible span is
			// then stored, e.g. first 40 and last 49 gives nTotalSize 9 with IsLastViewPos 1;
			// otherwise the full item count is stored with 0.
			int nTotalIndex=((LinearLayoutManager) _recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
			int nLast=((LinearLayoutManager) _recyclerView.getLayoutManager()).getItemCount()-1;

			if(nTotalIndex==nLast){
				mBundleRecyclerViewState.putInt("nTotalSize", ((LinearLayoutManager) _recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition()-((LinearLayoutManager) _recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
				mBundleRecyclerViewState.putInt("IsLastViewPos", 1);
			}else{
				int nTotalSize = _recyclerView.getLayoutManager().getItemCount();
				mBundleRecyclerViewState.putInt("nTotalSize", nTotalSize);
				mBundleRecyclerViewState.putInt("IsLastViewPos", 0);
			}
			Parcelable listState = _recyclerView.getLayoutManager().onSaveInstanceState();
			mBundleRecyclerViewState.putParcelable("recycler_state", listState);
			LinearLayoutManager layoutManager = (LinearLayoutManager) _recyclerView.getLayoutManager();
				
			// Keeps the editor's own state and whether it held focus (CurrentFocus 1 or 0).
			mBundleRecyclerViewState.putParcelable("KEY_txtMsg", _txtMsg.onSaveInstanceState());
			View currntFocus = getCurrentFocus();

			if(currntFocus!=null&&currntFocus.equals(_txtMsg)){
				Log.e("--->", "_txtMsg");
				mBundleRecyclerViewState.putInt("CurrentFocus",1);
			}else {
				Log.e("--->", "XX_txtMsg");
				mBundleRecyclerViewState.putInt("CurrentFocus",0);
			}

			// onSave true tells onResume not to rebuild the list.
			mBundleRecyclerViewState.putBoolean("onSave",true);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onPause() {
		super.onPause();
		this._bStart=false;
		// The animation is stopped before the player is released, and the proximity listener goes
		// with playback.
		if(mediaPlayer!=null){
			DoVoicePlayAnimation(_chatItemVoice,true);
			mediaPlayer.stop();
			mediaPlayer.release();
			if(mSensorManager != null){
				mSensorManager.unregisterListener(this);
			}
			mediaPlayer=null;
		}
		// A recording still in progress is discarded on pause.
		if(mediaRecorder!=null){
			DoVoiceCancel(true);
		}

		// Records only focus, with onSave false; a later onSaveInstanceState replaces this bundle.
		mBundleRecyclerViewState = new Bundle();
		View currntFcous = getCurrentFocus();
		if(currntFcous==null){
			mBundleRecyclerViewState.putInt("CurrentFocus",0);
		}else if(currntFcous.equals(_txtMsg)){
			mBundleRecyclerViewState.putInt("CurrentFocus",1);
		}else {
			mBundleRecyclerViewState.putInt("CurrentFocus",0);
		}
		mBundleRecyclerViewState.putBoolean("onSave",false);
		this._bSleep=true;
	}
	/**
	 * Static, so it is shared by every instance: onResume creates it and onDestroy of the current
	 * activity releases it.
	 */
	private static volatile PowerManager.WakeLock _wakeLock = null;

	@Override
	public void onDestroy() {
		clsApp app = (clsApp) getApplication();
		// The receiver is unregistered for every instance, even one that is not current.
		if(_broadcastReceiverDBUpdate!=null){
			unregisterReceiver(_broadcastReceiverDBUpdate);
		}

		Activity ac = ((clsApp) getApplication()).getCurrentActivity();
		// The cleanup is skipped when another instance has become current, so that instance's
		// handler, stack entry and wake lock stay intact.
		if (ac != null && this.equals(ac)) {
			_bStart = false;
			if(_hSendChatMsgAction!=null){
				_hSendChatMsgAction.removeCallbacksAndMessages(null);
				_hSendChatMsgAction = null;
			}

			((clsApp) getApplication()).popActivity(this);
			((clsApp) getApplication()).clearCurrentActivity(this,false);
			mBundleRecyclerViewState = null;
            if(_wakeLock!=null){
                if (_wakeLock.isHeld()) {
                    _wakeLock.release();
                    _wakeLock = null;
                }
            }
		}
		super.onDestroy();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after onResume has read the bundle, so a later resume without a pause or save sees
		// null.
		mBundleRecyclerViewState = null; 
		this._bStart=true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(_bExit)
			return;
		clsApp gApp = (clsApp) getApplication();
		gApp.setCurrentActivity(this);

		boolean bOnSave=false;
		if(mBundleRecyclerViewState!=null) {
			bOnSave = mBundleRecyclerViewState.getBoolean("onSave");
		}
		// proximity sensor and its screen-off wake lock
		if (Build.VERSION.SDK_INT >= 21) {
			mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if(mProximity==null){
				Comm.AppendLog(_me, "mSensorManager", "Sensor not support;");
				mSensorManager=null;
			}else {
				PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				boolean bProximitySensor = true;
				bProximitySensor = mPowerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
				if (bProximitySensor) {
					_wakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, this.getLocalClassName());
				} else {
					_wakeLock=null;
				}
			}
		}else{
			mSensorManager = null;
			_wakeLock=null;
		}

		if(_lChatAccHdrID>0){
			ChatListDB db = new ChatListDB(_me);
			ChatListDB.ChatAccHdrItem hdrMy = db.getChatAccHdrByID(_lChatAccHdrID);
			ChatListDB.ChatAccHdrItem hdrPpar=null;
			if(_lParentChatAccHdrID>0){
				hdrPpar = db.getChatAccHdrByID(_lParentChatAccHdrID);
			}

			// Dismisses any notification shown for this conversation.
			SignalRService.noticeCancel(getApplicationContext(),_lChatAccHdrID, 14);
			// unread messages: mark them read locally, notify listeners and tell the server
			if(hdrMy._nUnRead>0||(hdrPpar!=null&&hdrPpar._nUnRead>0)){
				db.updateDummyMyReadTime(_lChatAccHdrID);
				if(_lParentChatAccHdrID>0)
					db.updateDummyMyReadTime(_lParentChatAccHdrID);
				db.addChatAccMsgInfo(_lChatAccHdrID,0);
				Intent i = new Intent("TOKEN_BROADCAST_UPDATE_DB_CHAT");
				i.putExtra("BCType",3);
				i.putExtra("ChatAccHdrID",_lChatAccHdrID);
				((clsApp) getApplication()).getApplicationContext().sendBroadcast(i);

				// The server report runs 500 ms later and at most once; onDestroy removes the
				// callback and nulls the handler.
				_hSendChatMsgAction = new Handler();
				_hSendChatMsgAction.postDelayed(new Runnable() {
					public void run() {
						if(_hSendChatMsgAction==null)
							return;
						clsApp app = (clsApp) getApplication();
						app.SendChatMsgActionForce(_lChatAccHdrID, _lParentChatAccHdrID, 2L);
						_hSendChatMsgAction=null;
					}
				}, 500);
			}
		}

		Bundle bundleState = mBundleRecyclerViewState;
		// A bundle from onSaveInstanceState keeps the existing list. Every other case, including
		// no bundle, sets up the view and loads page 0.
		if(bundleState!=null&&bOnSave){
			int nTotalSize = bundleState.getInt("nTotalSize");

		}else{
			if (bundleState != null) {
				setRecyclerView();
				getList(0);
			} else if(bundleState == null) {
				Log.d("--->ChatListActivity", "10");
				setRecyclerView();
				getList(0);
			}
		}
		// Shared content is sent 100 ms after resume. SEND uses the single URI, and SEND_MULTIPLE
		// points _uriFileSharedInUri at each list entry in turn.
		if((_szFileSharedType!=null && _szFileSharedType.length() > 0)||_nAutoSendType>0) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if ((_szFileSharedType != null && _szFileSharedType.length() > 0)) {
						if (Intent.ACTION_SEND.equals(_szSharedAction)) { // android.intent.action.SEND
							sendShared();

						} else if (Intent.ACTION_SEND_MULTIPLE.equals(_szSharedAction)) { // android.intent.action.SEND_MULTIPLE

							for (int i = 0; i < _aryUriFileSharedInUri.size(); i++) {
								_uriFileSharedInUri = _aryUriFileSharedInUri.get(i);
								sendShared();
							}
						}
						// Cleared so the next resume does not send the same content again.
						_uriFileSharedInUri = null;
						_szFileSharedType = "";
					}
					if (_nAutoSendType > 0) {
						// Auto-send reuses the shared path by forcing type "html".
						_szTextShared = _szAutoSendText;
						_szFileSharedType = "html";
						sendShared();
						_uriFileSharedInUri = null;
						_szFileSharedType = "";
						_nAutoSendType = 0;
					}
				}
			}, 100);

		}
		gApp.getSvrNotificaton();
		_bSleep = false;
		Log.d("--->ChatListActivity", "---------onResume------------------");
	}
	private void sendShared() {
		String szSharedInMIME = "";
		if (_szFileSharedType.startsWith("*/")) {
			szSharedInMIME = Comm.getFileMIME(ChatListActivity.this, _uriFileSharedInUri);
			if (szSharedInMIME.length() == 0)
				szSharedInMIME = _szFileSharedType;
		} else {
			szSharedInMIME = _szFileSharedType;
		}
		if (szSharedInMIME.startsWith("image/")) {
			DoSendImage("", "", _uriFileSharedInUri, false);
		} else if (szSharedInMIME.startsWith("video/")) {
			DoSendVideo("", "", _uriFileSharedInUri);
		} else if (szSharedInMIME.startsWith("text/")) {
			DoSendMsg(_szTextShared);
		} else if (szSharedInMIME.startsWith("audio/")) {
			DoSendAudio(szSharedInMIME, _uriFileSharedInUri);
		} else if (szSharedInMIME.startsWith("html")) {
			DoSendHtml(_szTextShared);
		} else if (szSharedInMIME.startsWith("*/")) {
			DoSendDoc(szSharedInMIME, _uriFileSharedInUri, false);
		} else {
			DoSendDoc(szSharedInMIME, _uriFileSharedInUri, false);
		}
	}
	@Override
	public void onBackPressed() {
		// With items selected, back only clears the selection and refreshes the menu. Otherwise it
		// clears the app's current activity before finishing.
		ChatListAdapter adapter = (ChatListAdapter) _recyclerView.getAdapter();
		List<ChatListAdapter.ChatListItem> ary = adapter.getSelectItem();
		if (ary.size() > 0) {
			adapter.clearSelection();
			invalidateOptionsMenu();
			return;
		}
		clsApp gApp = (clsApp) getApplication();
		gApp.setCurrentActivity(null);

		super.onBackPressed();  
	}
}
