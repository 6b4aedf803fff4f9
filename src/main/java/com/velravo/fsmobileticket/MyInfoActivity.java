/*
 * Shows the signed-in user's name, group and email from intent extras, and offers sign-out and a
 * password-change panel. changePassword checks the fields and posts the current and new password
 * to the server's ChangePW endpoint as request 100. handleResponse and handleError report the
 * outcome in ConfirmDialogs. mProcessChange stops the panel from closing while a request is in
 * flight. Sign-out returns Result_SignOut to the caller.
 */
package com.velravo.fsmobileticket;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velravo.fsmobileticket.common.ConfirmDialog;
import com.velravo.fsmobileticket.common.HTTPConnectionHelper;
import com.velravo.fsmobileticket.common.KaonHttpResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends Activity implements HTTPConnectionHelper.HttpProcessor, View.OnClickListener {

	// result code for sign-out
	public static int Result_SignOut = 0x100;

	/**
	 * The caller passes the displayed values under these short extra keys.
	 */
	public static final String Extra_UserName = "un";
	public static final String Extra_GroupName = "gn";
	public static final String Extra_Email = "mail";

	public static final String Extra_UserID = "uid";

	/**
	 * Sent to the server as the "account" parameter.
	 */
	private String mUserID;

	// views
	private View mChangePassLayout;
	private EditText mCurrentPassword;
	private EditText mNewPassword;
	private EditText mRePassword;

	// confirm item id
	private final int ConfirmID_PasswordChanged = 0;

	/**
	 * True from the start of a request until its response or error; hideChangePassword does
	 * nothing while it is set.
	 */
	private boolean mProcessChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_info);
		mUserID = getIntent().getStringExtra(Extra_UserID);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra(Extra_UserName));
		((TextView) findViewById(R.id.group)).setText(getIntent().getStringExtra(Extra_GroupName));
		TextView emailTextView = ((TextView) findViewById(R.id.email));
		emailTextView.setText(getIntent().getStringExtra(Extra_Email));
		
		mChangePassLayout = findViewById(R.id.changePassLayout);
		
		mCurrentPassword = (EditText) findViewById(R.id.curPass);
		mNewPassword = (EditText) findViewById(R.id.newPass);
		mRePassword = (EditText) findViewById(R.id.rePass);
	}

	@Override
	public void onClick(View v) {
		// The OK click carries its ConfirmDialog as the view tag; every dialog here uses ID 0, so
		// OK on any of them also tries to hide the panel.
		if (v.getId() == R.id.confirm_ok) {
			ConfirmDialog dialog = (ConfirmDialog) v.getTag();
			if (dialog.getConfirmID() == ConfirmID_PasswordChanged) {
				dialog.dismiss();
				hideChangePassword(null);
			}
		}
		
	}
	
	public void onExitClicked(View view) {
		finish();
	}

	public void signOut(View view) {
		// The result code is set before finish so the caller receives Result_SignOut.
		setResult(Result_SignOut);
		finish();
	}
	
	public void changePassword(View view) {

		// basic check
		if (mCurrentPassword.getText().length() == 0 || mNewPassword.getText().length() == 0 || mRePassword.getText().length() == 0) {
			ConfirmDialog confirm = new ConfirmDialog(this, ConfirmID_PasswordChanged, getString(R.string.popup_fill_all));
			confirm.setCancelButtonVisibility(View.GONE).show();
			return;
		}
		// The new and repeated passwords must match exactly, so the repeated value passed on is
		// the new password.
		if (!mNewPassword.getText().toString().equals(mRePassword.getText().toString())) {
			ConfirmDialog confirm = new ConfirmDialog(this, ConfirmID_PasswordChanged, getString(R.string.popup_fields_different));
			confirm.setCancelButtonVisibility(View.GONE).show();
			return;
		}

		// process to change
		processChangePassword(mCurrentPassword.getText().toString(), mRePassword.getText().toString());

	}

	@Override
	public void onBackPressed() {
		// Back closes an open panel first, and only leaves the activity when the panel is hidden.
		if (mChangePassLayout.getVisibility() == View.VISIBLE) {
			hideChangePassword(null);
			return;
		}
		super.onBackPressed();
	}

	public void hideChangePassword(View view) {
		if (mProcessChange) {
			return;
		}
		mChangePassLayout.setVisibility(View.GONE);
	}
	
	public void showChangePassword(View view) {
		mCurrentPassword.setText("");
		mNewPassword.setText("");
		mRePassword.setText("");
		mChangePassLayout.setVisibility(View.VISIBLE);
		// Returning true consumes touches on the panel so they don't reach views behind it, and
		// each touch keeps the keyboard hidden.
		mChangePassLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				return true;
			}
		});
	}

	private void processChangePassword(String currentPass, String newPass) {
		mProcessChange = true;

		// The endpoint is the configured server URL plus a fixed path; ID 100 links the reply to
		// the handlers below.
		HTTPConnectionHelper client = new HTTPConnectionHelper(this, AppConfig.getInstance(this).getServerURL() +"App/MEERUEAppApi/ChangePW", this);
		client.addParameter("account", mUserID);
		client.addParameter("password", currentPass);
		client.addParameter("newPassword", newPass);
		client.setMethod("POST");
		client.execute(100);
	}

	@Override
	public void handleError(KaonHttpResult result) {
		if (result.requestID == 100) {
			ConfirmDialog mConfirmDialog = new ConfirmDialog(this, 0, result.errorMessage,
					null);
			mConfirmDialog.setCancelButtonVisibility(View.GONE).show();
			// Clears the flag so the panel can close again after the error dialog.
			mProcessChange = false;
		}
	}

	@Override
	public void handleResponse(KaonHttpResult result) {
		if (result.requestID == 100) {
			// Cleared before hideChangePassword runs, otherwise the panel could not close.
			mProcessChange = false;
			JSONObject jsonObj;
			try {
				// Expected shape is {"result":"OK","value":{"result":n}}: 0 is success, 0x5001
				// shows the mismatch message, and any other value shows a server error. A parse
				// failure is only logged, with no dialog.
				jsonObj = new JSONObject(result.resultData);
				ConfirmDialog mConfirmDialog = null;
				if (jsonObj.getString("result").equals("OK")) {
					JSONObject jsonObjValue = jsonObj.getJSONObject("value");
					int resultValue = jsonObjValue.getInt("result");
					if (resultValue == 0) {
						hideChangePassword(null);
						mConfirmDialog = new ConfirmDialog(this, ConfirmID_PasswordChanged,
								getString(R.string.popup_password_changed));
						mConfirmDialog.setCancelButtonVisibility(View.GONE).show();
					} else if (resultValue == 0x5001) {
						mConfirmDialog = new ConfirmDialog(this, ConfirmID_PasswordChanged, getString(R.string.popup_password_mismatch));
						mConfirmDialog.setCancelButtonVisibility(View.GONE).show();
					} else if (resultValue == 0) {
						return;
					} else {
						mConfirmDialog = new ConfirmDialog(this, ConfirmID_PasswordChanged,
								getString(R.string.popup_msg_server_error));
						mConfirmDialog.setCancelButtonVisibility(View.GONE).show();
					}
				} else {
					// A non-"OK" result shows the server-error dialog with its cancel button left
					// visible.
					mConfirmDialog = new ConfirmDialog(this, ConfirmID_PasswordChanged,
							getString(R.string.popup_msg_server_error));
					mConfirmDialog.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
