/*
 * Lets the user enter a new network name and password for the device, checks them locally, and
 * passes accepted values to the main activity, which sends them. On create the screen registers
 * itself as MainActivity.m_this.m_error_evn, and on destroy it clears that field only if it still
 * points here. The device's answer arrives through OnErrorEvent. A zero param closes the screen,
 * and any other value goes to m_handle as message 1000 so the dialog is built on the handler's
 * thread.
 */
package com.dradalor.ivideoappss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dradalor.frame.dat.NetCommand;

public class WifiActivity extends Activity implements View.OnClickListener,
		OnErrorEventListener {
	private final static String TAG = "WifiActivity";
	private final static boolean DEBUG = false;

	private Button mButtonOk = null;
	private Button mButtonCancel = null;

	private EditText mEditSsidName = null;
	private EditText mEditOldPassword = null;
	private EditText mEditNewPassword = null;
	private EditText mEditRepeatPassword = null;

	@SuppressLint("HandlerLeak")
	public Handler m_handle = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// device rejected the wifi settings
			case 1000:

				AlertDialog.Builder builder = new AlertDialog.Builder(
						WifiActivity.this);
				builder.setMessage(WifiActivity.this.getString(R.string.msg_password_wrong));
				builder.setTitle(WifiActivity.this.getString(R.string.msg_title));
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ssid);

		mButtonOk = (Button) findViewById(R.id.button_ok);
		mButtonOk.setOnClickListener(this);

		mButtonCancel = (Button) findViewById(R.id.button_cancel);
		mButtonCancel.setOnClickListener(this);

		mEditSsidName = (EditText) findViewById(R.id.edit_ssid_name);

		mEditNewPassword = (EditText) findViewById(R.id.edit_new_pwd);
		mEditOldPassword = (EditText) findViewById(R.id.edit_old_pwd);
		mEditRepeatPassword = (EditText) findViewById(R.id.edit_rep_pwd);

		// register event
		MainActivity.m_this.m_error_evn = this;
	}

	/**
	 * Comparing against this means a listener that registered after this screen is left in place.
	 */
	@Override
	protected void onDestroy() {
		// unregister event, so later answers do not reach a closed screen
		if (MainActivity.m_this.m_error_evn == this) {
			MainActivity.m_this.m_error_evn = null;
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
			String ssid = mEditSsidName.getText().toString();
			String newPass = mEditNewPassword.getText().toString();
			String repPass = mEditRepeatPassword.getText().toString();
			String oldPass = mEditOldPassword.getText().toString();

			// The first failing check shows its dialog and breaks out of the switch, so nothing is
			// stored or sent. The order is: name length 3 to 25, then the old, repeated and new
			// passwords each exactly 5 characters, then repeated equal to new. For example, a
			// 2-character name with empty passwords reports only the name-length message.
			if (ssid.length() < 3) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_text_lenght_wrong));
				builder.setTitle(getString(R.string.msg_title));
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			} else if (ssid.length() > 25) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_text_lenght_wrong));
				builder.setTitle(getString(R.string.msg_title));
				AlertDialog dlg = builder.create();
				dlg.show();
				break;

			} else if (oldPass.length() != 5) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_text_lenght_5));
				builder.setTitle(getString(R.string.msg_title));
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			} else if (repPass.length() != 5) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_text_lenght_5));
				builder.setTitle(getString(R.string.msg_title));
				AlertDialog dlg = builder.create();
				dlg.show();
				break;

			} else if (newPass.length() != 5) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_text_lenght_5));
				builder.setTitle(getString(R.string.msg_title));
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			} else if (!repPass.equals(newPass)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_password_diffrent));
				builder.setTitle(getString(R.string.msg_title));
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			}
			// These fields are set before MSG_UPDATE_SSID is posted, so the main activity's handler
			// reads the values just entered.
			MainActivity.m_this.m_wifiSSID = ssid;
			MainActivity.m_this.m_wifiNewPass = newPass;
			MainActivity.m_this.m_wifiOldPass = oldPass;

			// ask the main activity to send the new wifi settings
			MainActivity.m_this.m_handle
					.sendEmptyMessage(MainActivity.MSG_UPDATE_SSID);

			break;
		case R.id.button_cancel:
			// Closes without sending anything. onDestroy then drops the listener registration.
			finish();
			break;
		}
	}

	public void UpdateCheck(boolean pwdPass, int error) {

	}

	@Override
	public void OnErrorEvent(int cmd, int param, byte[] data) {
		Log.i(TAG, "cmd:" + cmd + ",param:" + param);
		NetCommand.dump(data);
		if (param == 0) {
			finish();
		} else {
			m_handle.sendEmptyMessage(1000);
		}
	}
}
