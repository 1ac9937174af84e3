/*
 * Shows the user's QR code with their name, user token and phone number, and redraws it when the
 * server sends a new code. onCreateView calls DoQRCode, which fills the text fields at once and
 * renders the QR bitmap 200 ms later from the code stored in SharedPrefManager. The static
 * DoHttpURLConnectionResponseListener handles the "ChangeUserQRCode" reply by storing the new
 * code, time and token, then redrawing through the fragment when one is given. onDetach asks the
 * app for a new QR code while a drawer activity exists.
 */
package com.dormetro;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.zxing.WriterException;
import com.dormetro.utility.Comm;
import com.dormetro.utility.HttpURLConnectionAync;
import com.dormetro.utility.HttpURLCtrl;
import com.dormetro.utility.JK;
import com.dormetro.utility.QRCode;
import com.dormetro.utility.SharedPrefManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileQRCodeFragment extends Fragment {
	private OnFragmentInteractionListener mListener;

	private View _view;

	public static ProfileQRCodeFragment newInstance() {
		ProfileQRCodeFragment fragment = new ProfileQRCodeFragment();
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
		getActivity().setTitle(getResources().getString(R.string.drawermenu_my_qrcode));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.fragment_profile_qrcode, container, false);

		// QRCode
		DoQRCode(SharedPrefManager.getProfileUserToken(getActivity()));

		return _view;
	}

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	/**
	 * mListener is set only when the host implements OnFragmentInteractionListener; otherwise
	 * onButtonPressed does nothing.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		}
	}

	/**
	 * The token text comes from the argument, but the QR image is encoded from the stored profile
	 * QR code. A caller must therefore store the new code before calling, as the response handler
	 * does.
	 */
	public void DoQRCode(final String szUserAccToken) {
		final ImageView ivQRCode = (ImageView) _view.findViewById(R.id.ivQRCode);
		final ProgressBar pbQRCode = (ProgressBar)_view.findViewById(R.id.pbQRCode);
		TextView tvUserName = (TextView) _view.findViewById(R.id.tvUserName);
		tvUserName.setText(Comm.getMyName(getActivity()));
		// The country code and the number are joined and shown after a "+". For example, "44" and
		// "7700900000" give "+447700900000".
		String szPhoneNum = SharedPrefManager.getRegisterMobileCtyCode(getActivity()) + SharedPrefManager.getRegisterMobileNum(getActivity());
		TextView tvUserToken = (TextView) _view.findViewById(R.id.tvUserToken);
		tvUserToken.setText(getResources().getString(R.string.chat_user_token) + ": " + szUserAccToken);
		TextView tvUserPhone = (TextView) _view.findViewById(R.id.tvUserPhone);
		tvUserPhone.setText(getResources().getString(R.string.chat_user_phone_number) + ": +" + szPhoneNum);

		// The image stays hidden, with the progress bar showing, until the delayed encode replaces
		// it. A WriterException leaves it that way.
		ivQRCode.setVisibility(View.INVISIBLE);
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The fragment may be detached during the 200 ms delay, which leaves no context to
				// encode with, so the method returns.
				if (getActivity() == null) {
					return;
				}
				try {
					Bitmap bm = QRCode.TextToImageEncode(getActivity(), SharedPrefManager.getProfileQRCode(getActivity()));
					ImageView ivQRCode = (ImageView) _view.findViewById(R.id.ivQRCode);
					ProgressBar pbQRCode = (ProgressBar)_view.findViewById(R.id.pbQRCode);
					ivQRCode.setImageBitmap(bm);
					ivQRCode.setVisibility(View.VISIBLE);
					pbQRCode.setVisibility(View.INVISIBLE);
				} catch (WriterException e) {
				}
			}
		}, 200);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// changeUserQRCode runs only while the app holds a drawer activity, and mListener is
		// cleared afterwards.
		clsApp gApp = (clsApp) getActivity().getApplication();
		if(gApp._drawerActivity != null){
			gApp.changeUserQRCode();
		}

		mListener = null;
	}

	// +-------------------- Http Communication - START --------------------+
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
	/**
	 * Static, so it can run with me set to null; then only the stored values are updated. Only the
	 * "ChangeUserQRCode" function is acted on.
	 */
	public static void DoHttpURLConnectionResponseListener(HttpURLCtrl.HttpURLItem httpURLItem,
														   final Context context,
														   clsApp gApp,
														   ProfileQRCodeFragment me,
														   StringBuffer objResponse)
	{
		String szFunc = httpURLItem._szFunc;
		String szRespone = objResponse.toString();

		HttpURLConnectionAync.ErrorRespone er = HttpURLConnectionAync.DoError(context, szRespone);
		// An error reply with a SendRefID of 0 ends here. One with a non-zero SendRefID falls
		// through with jsonObj left null, so nothing is stored, and array replies also leave
		// jsonObj null.
		if (er != null && er._lSendRefID == 0) {
			return;
		}

		JSONObject jsonObj = null;
		try {
			if (er != null) {

			} else if (szRespone.startsWith("[")) {
				JSONArray jsonArray = new JSONArray(szRespone);
			} else {
				jsonObj = new JSONObject(szRespone);
			}
			//------------------------------------------------------------------------------------------------------------------------
			if (szFunc.equals("ChangeUserQRCode") && jsonObj != null) {
				SharedPrefManager.setProfileQRCode(context, jsonObj.getString(JK.JK_QRCode));
				SharedPrefManager.setProfileQRCodeTime(context, System.currentTimeMillis());
				SharedPrefManager.setProfileUserToken(context, jsonObj.getString(JK.JK_UserAccToken));
				if(me != null) {
					me.DoQRCode(jsonObj.getString(JK.JK_UserAccToken));
				}
			}
		} catch (JSONException jex) {
			Comm.AppendLog(context, "xxx", jex);
			Toast.makeText(context, jex.toString(), Toast.LENGTH_LONG).show();
			Log.e("------JSONException", jex.toString());
			return;
		}
	}
	// +-------------------- Http Communication - END --------------------+
}
