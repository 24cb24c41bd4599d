/*
 * Shows a live image stream received over UDP from a device, sends the device four-character
 * commands, and records video or takes photos from the received frames. Incoming packets arrive in
 * OnRecive, which acts on any embedded command, takes the acknowledgement id, assembles frames
 * with FrameList, and hands each finished frame to m_handle for display. Outgoing commands go
 * through commandBegin or commandParamBegin. These bump m_sendID and keep the built packet in
 * m_arraySend, which the timer resends until a reply's recivedId equals m_sendID. setState turns
 * button presses, remote keys and the startup sequence into commands and on-screen OSD updates.
 * The command bookkeeping is static and guarded by synchronized methods, because both the timer
 * thread and the network callbacks use it.
 */
package com.dradalor.ivideoappss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradalor.frame.api.AviFramePort;
import com.dradalor.frame.api.RecordFrames;
import com.dradalor.frame.dat.FrameList;
import com.dradalor.frame.dat.FramePackage;
import com.dradalor.frame.dat.ImageTools;
import com.dradalor.frame.dat.NetCommand;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements OnNetEventListener,
		View.OnClickListener, View.OnLongClickListener {
	private static final boolean DEBUG = false;
	private static final String TAG = "MainActivity";

	/**
	 * Message codes handled by m_handle. MSG_FRAME_UPDATE carries the frame bytes in msg.obj, and
	 * the others carry no payload.
	 */
	public static final int MSG_FRAME_UPDATE = 1000;
	public static final int MSG_UPDATE_SSID = 1001;
	public static final int MSG_FRAME_PHOTO = 1002;
	public static final int MSG_KEY_RECORD = 1003;
	public static final int MSG_KEY_STOP = 1004;
	public static final int MSG_KEY_PHOTO = 1005;
	public static final int MSG_UPDATE_TIME = 1010;
	public static final int MSG_UPDATE_FRAME = 1011;

	/**
	 * Inputs to setState. Each one selects a device command and an OSD display.
	 */
	private static final int VA_STATE_CLOSE = 1;
	private static final int VA_STATE_PHOTO = 2;
	private static final int VA_STATE_RECORD = 3;
	private static final int VA_STATE_STOP = 4;
	private static final int VA_STATE_LIGHT = 5;
	private static final int VA_STATE_ZOOM = 6;
	private static final int VA_STATE_FLIP = 7;
	private static final int VA_STATE_SYNC = 8;
	private static final int VA_STATE_FILE = 9;

	/**
	 * SharedPreferences file and keys that keep the device address and port between runs.
	 * setupRead reads them and onDestroy writes them.
	 */
	private static final String PF_NAME = "iVideoApp";
	private static final String PF_ADDR = "ip_addr";
	private static final String PF_PORT = "ip_port";

	/**
	 * Static reference to the running activity, set in onCreate and cleared in finalize only if it
	 * still points to that instance.
	 */
	public static MainActivity m_this = null;

	/**
	 * m_sendID is the id of the newest outgoing command and m_recivedID the last id the device
	 * acknowledged. When they are equal the pending command counts as done. m_arraySend is the
	 * last built packet, reused by commandRepeat.
	 */
	private static int m_recivedID = 0;
	private static int m_sendCmd = 0;
	private static int m_sendID = 0;
	private static byte[] m_arraySend = null;

	/**
	 * Defaults used only when no saved preference exists.
	 */
	public String m_ip_addr = "192.168.1.1";
	public int m_ip_port = 8000;
	/**
	 * Two-slot ring of decoded frames, with m_index pointing at the slot to fill next. The bitmap
	 * being replaced is the one shown two frames ago, so the previous frame stays valid while the
	 * view switches.
	 */
	private Bitmap[] m_frame = new Bitmap[2];
	private int m_index = 0;
	private int m_iframe = 0;
	/**
	 * Elapsed whole seconds since netConnect, refreshed on each displayed frame.
	 */
	private long m_timeSecond = 0;
	private long m_timeBegin = 0;
	/**
	 * Read when MSG_UPDATE_SSID is handled. They must be non-null by then, since sendSSIDCommand
	 * calls length() on each.
	 */
	public String m_wifiSSID = null;
	public String m_wifiNewPass = null;
	public String m_wifiOldPass = null;
	/**
	 * When set, the next assembled frame in OnRecive is passed to takePhoto and the flag is
	 * cleared.
	 */
	private boolean m_takePhoto = false;
	/**
	 * Last incoming command and its id. A packet repeating the previous commandId is ignored, so a
	 * command the device resends acts only once.
	 */
	private int m_command = 0;
	private int m_commandId = 0;
	private Timer m_time_task = new Timer();
	/**
	 * Copy of the newest resized frame. The recorder takes it on every timer tick.
	 */
	private byte[] m_frameBytes = null;

	private FrameList m_frameList = new FrameList();
	private RecordFrames m_recorder = new RecordFrames();
	/**
	 * m_flip_value starts at 0 and then alternates between 1 and 2. It is sent with INVE and
	 * passed to resizeBitmapData. m_zoom_value cycles 1, 2, 3.
	 */
	private int m_flip_value = 0;
	private int m_zoom_value = 0;
	/**
	 * Set true by any received packet and false by disconnect, CLOSE and SYNC. Most actions refuse
	 * to run while it is false.
	 */
	private boolean m_device_active = false;

	private View m_pannel_osd = null;
	private ImageView m_image_osd = null;
	private TextView m_text_osd = null;
	private View m_pannel_title = null;
	private View m_pannel_tools = null;
	private ImageButton m_button_file = null;
	private ImageButton m_button_photo = null;
	private ImageButton m_button_record = null;
	private ImageButton m_button_light = null;
	private ImageButton m_button_zoom = null;
	private ImageButton m_button_flip = null;
	private ImageButton m_button_setup = null;

	private UDPClientApi m_client = null;
	private TextView m_text = null;
	private ImageView m_image = null;
	/**
	 * The phone's own IPv4 address as WifiInfo returns it, with the first octet in the low byte.
	 * SYNC sends it.
	 */
	private int m_ip_address = 0;
	/**
	 * m_delay counts timer ticks between resends. m_record_time counts ticks while recording.
	 */
	private int m_delay = 0;
	private long m_record_time = 0;
	private TimerTask m_handle_task = null;
	private Animation m_ani_osd_enter = null;
	/**
	 * Optional receiver for ERRO commands. When it is null the error is only logged.
	 */
	public OnErrorEventListener m_error_evn = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		AviFramePort.init();

		m_this = this;

		// Runs before netConnect so the client opens with the saved address and port.
		setupRead();

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}

		WifiInfo info = wm.getConnectionInfo();
		m_ip_address = info.getIpAddress();

		m_text = (TextView) findViewById(R.id.text_title);
		m_image = (ImageView) findViewById(R.id.image_frames);
		m_image.setOnClickListener(this);
		m_image.setOnLongClickListener(this);
		m_pannel_title = findViewById(R.id.panel_title);
		m_pannel_title.setVisibility(View.VISIBLE);
		m_pannel_tools = findViewById(R.id.panel_tools);
		m_pannel_tools.setVisibility(View.VISIBLE);

		m_button_file = (ImageButton) findViewById(R.id.button_file);
		m_button_file.setOnClickListener(this);
		m_button_photo = (ImageButton) findViewById(R.id.button_photo);
		m_button_photo.setOnClickListener(this);
		m_button_record = (ImageButton) findViewById(R.id.button_record);
		m_button_record.setOnClickListener(this);
		m_button_light = (ImageButton) findViewById(R.id.button_light);
		m_button_light.setOnClickListener(this);
		m_button_zoom = (ImageButton) findViewById(R.id.button_zoom);
		m_button_zoom.setOnClickListener(this);
		m_button_flip = (ImageButton) findViewById(R.id.button_flip);
		m_button_flip.setOnClickListener(this);
		m_button_setup = (ImageButton) findViewById(R.id.button_setup);
		m_button_setup.setOnClickListener(this);

		m_pannel_osd = findViewById(R.id.osd_display);
		m_image_osd = (ImageView) findViewById(R.id.osd_image);
		m_text_osd = (TextView) findViewById(R.id.osd_text);
		m_pannel_osd.setVisibility(View.GONE);

		// Ticks once per video frame: feeds the recorder and resends
		// unacknowledged commands.
		m_handle_task = new TimerTask() {
			@Override
			public void run() {
				// Posting MSG_UPDATE_FRAME on every tick feeds the recorder at the timer rate,
				// whatever rate frames arrive at. If no new frame came in, the same bytes are
				// given again.
				if (m_recorder.mIsRecording) {
					m_record_time++;
					m_handle.sendEmptyMessage(MSG_UPDATE_FRAME);

					if (m_record_time % RecordFrames.VIDEO_FRAME_PERSEC == 0) {
						m_handle.sendEmptyMessage(MSG_UPDATE_TIME);
					}
				} else {
					m_record_time = 0;
				}

				// The post-increment compares the old value. If VIDEO_FRAME_PERSEC were 20, the
				// threshold is 10, m_delay climbs 0..11, and commandRepeat fires on every 12th
				// tick.
				if (m_delay++ > (RecordFrames.VIDEO_FRAME_PERSEC / 2)) {
					commandRepeat();
					m_delay = 0;
				}
			}
		};

		// The first tick comes after 1 s and later ticks every 1000 / VIDEO_FRAME_PERSEC ms, using
		// integer division. At 20 that is 50 ms.
		m_time_task.schedule(m_handle_task, 1000,
				1000 / RecordFrames.VIDEO_FRAME_PERSEC);

		// Must come before the setState calls below, because sending dereferences m_client.
		netConnect();

		// Startup sequence. m_zoom_value of -1 makes the first ZOOM step land on 1.
		// m_device_active is forced true before each step because FLIP and ZOOM require it, and
		// SYNC sets it false again. The device is told PAUS, INVE 1, ZOOM 1, then CLEN with the
		// phone address. Each step overwrites m_arraySend, so commandRepeat resends the CLEN
		// packet until it is acknowledged. Buttons then report no connection until the first
		// packet arrives.
		m_zoom_value = -1;
		m_flip_value = 0;
		m_recivedID = -1;
		m_sendID = 0;
		m_device_active = true;
		m_recorder.mIsOpened = false;
		setState(VA_STATE_STOP);
		m_device_active = true;
		setState(VA_STATE_FLIP);
		m_device_active = true;
		setState(VA_STATE_ZOOM);
		m_device_active = true;
		setState(VA_STATE_SYNC);
		m_recorder.mIsOpened = true;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (m_this == this) {
			m_this = null;
		}
	}

	/**
	 * Falls back to the current field values when a key is absent.
	 */
	private void setupRead() {
		SharedPreferences sp = getSharedPreferences(PF_NAME, MODE_PRIVATE);
		m_ip_addr = sp.getString(PF_ADDR, m_ip_addr);
		m_ip_port = sp.getInt(PF_PORT, m_ip_port);
	}

	private void setupWrite() {
		SharedPreferences sp = getSharedPreferences(PF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(PF_ADDR, m_ip_addr);
		edit.putInt(PF_PORT, m_ip_port);
		edit.commit();
	}

	/**
	 * Ignores any name that is not exactly four characters. The client address is refreshed so a
	 * changed m_ip_addr applies to this send. Incrementing m_sendID makes the id differ from the
	 * last acknowledged one, which lets sendCommand go ahead.
	 */
	public synchronized void commandBegin(String cmd) {
		if (cmd.length() != 4) {
			return;
		}

		m_client.m_addr = m_ip_addr;
		m_client.m_port = m_ip_port;
		m_sendCmd = NetCommand.stringToCommand(cmd);
		m_sendID++;
		sendCommand(m_sendCmd);
	}

	/**
	 * Same as commandBegin, but with a four-byte parameter payload.
	 */
	public synchronized void commandParamBegin(String cmd, int param) {
		if (cmd.length() != 4) {
			return;
		}

		m_client.m_addr = m_ip_addr;
		m_client.m_port = m_ip_port;
		m_sendCmd = NetCommand.stringToCommand(cmd);
		m_sendID++;
		sendParamCommand(m_sendCmd, param);
	}

	/**
	 * Called from the timer thread. It resends the stored packet only while a command is pending,
	 * meaning m_sendCmd is nonzero and not yet acknowledged.
	 */
	public synchronized void commandRepeat() {
		if (m_sendCmd == 0 || m_sendID == m_recivedID || m_arraySend == null) {
			return;
		}

		m_client.Send(m_arraySend);
	}

	/**
	 * If the current id is already acknowledged, or no command is set, it clears m_sendCmd and
	 * sends nothing.
	 */
	public synchronized void sendCommand(int cmd) {
		if (m_sendID == m_recivedID || m_sendCmd == 0) {

			m_sendCmd = 0;
			return;
		}

		m_arraySend = NetCommand.makeCommandPackage(cmd, m_sendID, null);
		if (m_arraySend != null) {
			m_client.Send(m_arraySend);
		}
	}

	public synchronized void sendParamCommand(int cmd, int param) {
		if (m_sendID == m_recivedID || m_sendCmd == 0) {

			m_sendCmd = 0;
			return;
		}

		// Little-endian parameter bytes. For example, 2 becomes 02 00 00 00.
		byte[] arrayParam = new byte[4];
		arrayParam[0] = (byte) ((param >> 0) & 0xFF);
		arrayParam[1] = (byte) ((param >> 8) & 0xFF);
		arrayParam[2] = (byte) ((param >> 16) & 0xFF);
		arrayParam[3] = (byte) ((param >> 24) & 0xFF);

		m_arraySend = NetCommand.makeCommandPackage(cmd, m_sendID, arrayParam);
		if (m_arraySend != null) {
			m_client.Send(m_arraySend);
		}
	}

	/**
	 * Neither increments m_sendID nor sets m_sendCmd, so callers bump the id first, as SYNC does.
	 * The low byte goes first, which puts the WifiInfo address out in dotted order.
	 */
	public synchronized void sendIpCommand(int addr) {
		byte[] arrayIP = new byte[4];
		arrayIP[0] = (byte) ((addr >> 0) & 0xFF);
		arrayIP[1] = (byte) ((addr >> 8) & 0xFF);
		arrayIP[2] = (byte) ((addr >> 16) & 0xFF);
		arrayIP[3] = (byte) ((addr >> 24) & 0xFF);

		int dataCmd = NetCommand.stringToCommand("CLEN");

		m_arraySend = NetCommand.makeCommandPackage(dataCmd, m_sendID, arrayIP);
		if (m_arraySend != null) {
			m_client.Send(m_arraySend);
		}
	}

	/**
	 * Payload is [len][ssid][len][new][len][old], zero-padded. Example: "cam", an 8-character new
	 * password and an empty old one give 3+1+1+8+1+0 = 14, rounded to 16. Lengths and characters
	 * keep only their low 8 bits. The id is not bumped here, because the MSG_UPDATE_SSID handler
	 * does it.
	 */
	public synchronized void sendSSIDCommand(String ssid, String newPwd,
			String oldPwd) {
		int dataCmd = NetCommand.stringToCommand("WIFI");
		m_client.m_addr = m_ip_addr;
		m_client.m_port = m_ip_port;

		// Three length-prefixed fields, padded to a multiple of 4 bytes
		int len = ssid.length() + 1 + 1 + newPwd.length() + 1 + oldPwd.length();
		len = (len + 3) / 4 * 4;

		byte[] arrayWifi = new byte[len];
		int idx = 0;
		arrayWifi[idx++] = (byte) (ssid.length() & 0xFF);
		for (int i = 0; i < ssid.length(); i++) {
			arrayWifi[idx++] = (byte) (ssid.charAt(i) & 0xFF);
		}
		arrayWifi[idx++] = (byte) (newPwd.length() & 0xFF);
		for (int i = 0; i < newPwd.length(); i++) {
			arrayWifi[idx++] = (byte) (newPwd.charAt(i) & 0xFF);
		}
		arrayWifi[idx++] = (byte) (oldPwd.length() & 0xFF);
		for (int i = 0; i < oldPwd.length(); i++) {
			arrayWifi[idx++] = (byte) (oldPwd.charAt(i) & 0xFF);
		}

		m_arraySend = NetCommand.makeCommandPackage(dataCmd, m_sendID,
				arrayWifi);
		if (m_arraySend != null) {
			m_client.Send(m_arraySend);
		} else {
			Log.e(TAG, "m_arraySend is (null)");
		}
	}

	/**
	 * Closes any earlier client before opening a new one, and restarts the clock used for
	 * m_timeSecond.
	 */
	public void netConnect() {
		if (m_client != null) {
			m_client.Close();
			m_client = null;
		}
		m_client = new UDPClientApi();
		m_client.m_addr = m_ip_addr;
		m_client.m_port = m_ip_port;
		m_client.setOnNetEventListener(this);
		m_client.Open();
		m_timeBegin = System.currentTimeMillis();
	}

	public void netDisconnect() {
		if (m_client != null) {
			m_client.Close();
		}
	}

	/**
	 * Cancelling the timer stops further ticks and resends before recording stops and the socket
	 * closes.
	 */
	@Override
	protected void onDestroy() {
		setupWrite();
		m_time_task.cancel();
		m_recorder.record_stop();
		netDisconnect();
		super.onDestroy();
	}

	/**
	 * Returns null for null input, and BitmapFactory also returns null for bytes it cannot decode.
	 * Setting that bitmap clears the view.
	 */
	private static Bitmap getFrame(byte[] array) {
		if (array == null) {
			return null;
		}

		Bitmap bmp = BitmapFactory.decodeByteArray(array, 0, array.length);

		return bmp;
	}

	/**
	 * PLAY, PAUS and PHOT are posted to m_handle so the UI and recorder change on its thread. ERRO
	 * calls the listener directly on the calling thread.
	 */
	private void onRecivedCommand(int cmd, int param, byte[] array) {
		if (cmd == NetCommand.stringToCommand("PLAY")) {
			Log.d(TAG, "录像");

			m_handle.sendEmptyMessage(MSG_KEY_RECORD);
		} else if (cmd == NetCommand.stringToCommand("PAUS")) {
			Log.d(TAG, "停止");

			m_handle.sendEmptyMessage(MSG_KEY_STOP);
		} else if (cmd == NetCommand.stringToCommand("PHOT")) {
			Log.d(TAG, "照相");

			m_handle.sendEmptyMessage(MSG_KEY_PHOTO);
		} else if (cmd == NetCommand.stringToCommand("ERRO")) {
			Log.d(TAG, "错误");

			if (m_error_evn != null) {
				Log.e(TAG, "OnErrorEvent()");
				m_error_evn.OnErrorEvent(cmd, param, array);
			} else {
				Log.e(TAG, "m_error_evn is null");
			}
		} else {
			Log.d(TAG, "其他");
			Log.d(TAG, "cmd:<" + cmd + ">");
		}
	}

	/**
	 * Created during construction, so it is bound to the looper of the thread that built the
	 * activity.
	 */
	@SuppressLint("HandlerLeak")
	public Handler m_handle = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_SSID:
				// A fresh id makes the device treat the Wi-Fi packet as a new command.
				m_sendID++;
				sendSSIDCommand(m_wifiSSID, m_wifiNewPass, m_wifiOldPass);
				break;

			case MSG_FRAME_UPDATE:
				m_iframe++;
				m_timeSecond = (System.currentTimeMillis() - m_timeBegin) / 1000;

				// Clamped to 1 when less than a second has passed since connecting.
				if (m_timeSecond == 0) {
					m_timeSecond = 1;
				}

				// Frees the bitmap from two frames ago before its slot is reused.
				if (m_frame[m_index] != null) {
					m_frame[m_index].recycle();
					m_frame[m_index] = null;
				}

				byte[] array = (byte[]) msg.obj;
				m_frame[m_index] = MainActivity.getFrame(array);
				m_image.setImageBitmap(m_frame[m_index]);

				m_index++;
				m_index = (m_index % m_frame.length);
				break;

			// A remote PLAY toggles recording, just like the record button.
			case MSG_KEY_RECORD:
				if (!m_recorder.mIsRecording) {
					setState(VA_STATE_RECORD);
				} else {
					setState(VA_STATE_STOP);
				}
				break;

			case MSG_KEY_PHOTO:
				setState(VA_STATE_PHOTO);
				m_takePhoto = true;
				break;

			case MSG_KEY_STOP:
				setState(VA_STATE_STOP);
				break;

			case MSG_UPDATE_TIME:
				// Treats VIDEO_FRAME_PERSEC ticks as one second. Example: 75000 ticks is 3750 s,
				// shown as 1:02:30.
				int ss = (int) (m_record_time / RecordFrames.VIDEO_FRAME_PERSEC);
				int mm = ss / 60;
				int hh = mm / 60;
				ss = (ss % 60);
				mm = (mm % 60);

				if (m_recorder.mIsRecording) {
					m_pannel_osd.setVisibility(View.VISIBLE);
					m_image_osd.setImageResource(R.drawable.record);
					m_text_osd.setText(String.format("%d:%02d:%02d", hh, mm,
							ss));
				}
				break;

			case MSG_UPDATE_FRAME:
				m_recorder.fillFrameData(m_frameBytes);
				break;
			}
		}
	};

	/**
	 * Tapping the image toggles the tool panels. The other buttons run setState, except file,
	 * which opens VideoActivity, and setup, which opens WifiActivity only while the device is
	 * active.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_frames:
			if (m_pannel_tools.getVisibility() == View.VISIBLE) {
				showTools(false);
			} else {
				showTools(true);
			}
			break;

		case R.id.button_file:
			Intent i = new Intent();
			i.setClass(this, VideoActivity.class);
			startActivity(i);
			break;

		case R.id.button_photo:
			if (m_device_active) {
				setState(VA_STATE_PHOTO);
				m_takePhoto = true;
			} else {
				Toast.makeText(this, getString(R.string.no_connect),
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.button_record:
			if (m_device_active) {
				if (!m_recorder.mIsRecording) {
					setState(VA_STATE_RECORD);
				} else {
					setState(VA_STATE_STOP);
				}
			} else {
				Toast.makeText(this, getString(R.string.no_connect),
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.button_light:
			setState(VA_STATE_LIGHT);
			break;

		case R.id.button_zoom:
			setState(VA_STATE_ZOOM);
			break;

		case R.id.button_flip:
			setState(VA_STATE_FLIP);
			break;

		case R.id.button_setup:
			if (m_device_active) {
				Intent intent = new Intent();
				intent.setClass(this, WifiActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, getString(R.string.no_connect),
						Toast.LENGTH_LONG).show();
			}
			break;

		default:
			Log.d(TAG, "Other");
			break;
		}
	}

	@Override
	public void OnConnect(Object obj, boolean success) {
		Log.i(TAG, "OnConnect()=" + success);
	}

	/**
	 * Clearing m_sendCmd stops commandRepeat from resending into a closed link.
	 */
	@Override
	public void OnDisconnect(Object obj) {
		Log.e(TAG, "OnDisconnect()");

		m_sendCmd = 0;
		m_device_active = false;
	}

	/**
	 * Any packet marks the device active and carries the acknowledgement id. A nonzero command
	 * with a new commandId is acted on once. When add returns true, the frame for m_frameId is
	 * assembled, resized with the flip value, and given to takePhoto if a photo is pending.
	 * Separate clones go to the recorder and the handler, so neither shares the array.
	 */
	@Override
	public void OnRecive(Object obj, InetAddress addr, byte[] array) {
		FramePackage fp = new FramePackage();
		fp.init(array);

		if ((fp.command != 0) && (fp.commandId != m_commandId)) {
			m_commandId = fp.commandId;
			m_command = fp.command;
			onRecivedCommand(fp.command, fp.parament, fp.data);
		}

		m_recivedID = fp.recivedId;
		if (m_sendID == m_recivedID) {
			m_sendCmd = 0;
		}

		m_device_active = true;

		if (m_frameList.add(fp)) {
			byte[] dat = m_frameList.mix(m_frameList.m_frameId);
			if (dat != null) {
				dat = ImageTools.resizeBitmapData(dat, m_flip_value);

				if (m_takePhoto) {
					m_recorder.takePhoto(dat);
					m_takePhoto = false;
				}

				m_frameBytes = dat.clone();

				Message msg = new Message();
				msg.what = MSG_FRAME_UPDATE;
				msg.obj = dat.clone();
				m_handle.sendMessage(msg);
			}
		}
	}

	/**
	 * The title and tool panels are always shown or hidden together.
	 */
	private void showTools(boolean OnOff) {
		if (OnOff) {
			m_pannel_tools.setVisibility(View.VISIBLE);
			m_pannel_title.setVisibility(View.VISIBLE);
		} else {
			m_pannel_tools.setVisibility(View.GONE);
			m_pannel_title.setVisibility(View.GONE);
		}
	}

	/**
	 * Returning true consumes the long press on the image, so no click follows it. Any other view
	 * returns false.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean res = true;
		switch (v.getId()) {
		case R.id.image_frames:
			if (m_pannel_tools.getVisibility() == View.VISIBLE) {
				showTools(false);
			} else {
				showTools(true);
			}
			break;

		default:
			res = false;
		}
		return res;
	}

	/**
	 * A fresh animation is loaded on each call. Its listener shows the OSD panel on start and
	 * makes it invisible on end. While recording, FLIP, LIGHT and ZOOM keep the panel visible
	 * instead of animating, so the recording time stays on screen.
	 */
	void setState(int state) {
		m_ani_osd_enter = AnimationUtils.loadAnimation(this, R.anim.osd_enter);
		m_ani_osd_enter.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				m_pannel_osd.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				m_pannel_osd.setVisibility(View.INVISIBLE);
			}
		});

		switch (state) {
		case VA_STATE_FLIP: {
			if (m_device_active) {
				// 0 becomes 1, 1 becomes 2, and 2 becomes 1.
				switch (m_flip_value) {
				case 1:
					m_flip_value = 2;
					break;

				case 2:
					m_flip_value = 1;
					break;

				default:
					m_flip_value = 1;
					break;
				}

				commandParamBegin("INVE", m_flip_value);

				m_pannel_osd.setVisibility(View.VISIBLE);
				m_image_osd.setImageResource(R.drawable.rotate);
				m_text_osd.setText(getString(R.string.device_flip));

				if (!m_recorder.mIsRecording) {
					m_pannel_osd.setAnimation(m_ani_osd_enter);
				} else {
					m_pannel_osd.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(this, getString(R.string.no_connect),
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		case VA_STATE_PHOTO: {
			if (m_device_active) {
				commandBegin("PHOT");

				m_pannel_osd.setVisibility(View.VISIBLE);
				m_image_osd.setImageResource(R.drawable.snap);
				m_text_osd.setText(getString(R.string.device_photo));
				m_pannel_osd.setAnimation(m_ani_osd_enter);
			} else {
				Toast.makeText(this, getString(R.string.no_connect),
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		// Sends STOP and marks the device inactive, with no active check.
		case VA_STATE_CLOSE: {
			commandBegin("STOP");

			m_pannel_osd.setVisibility(View.VISIBLE);
			m_image_osd.setImageResource(R.drawable.ic_action_pause);
			m_text_osd.setText(getString(R.string.device_close));
			m_pannel_osd.setAnimation(m_ani_osd_enter);

			m_device_active = false;
			break;
		}

		// The recorder receives the current frame before it starts, so it has data before the
		// first tick.
		case VA_STATE_RECORD: {
			if (m_device_active) {
				commandBegin("PLAY");

				m_recorder.fillFrameData(m_frameBytes);
				m_recorder.record_start();

				m_pannel_osd.setVisibility(View.VISIBLE);
				m_image_osd.setImageResource(R.drawable.record);
				m_text_osd.setText(getString(R.string.device_record));
			} else {
				Toast.makeText(this, getString(R.string.no_connect),
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		// Runs without an active check. It always sends PAUS, stops the recorder and hides the
		// OSD.
		case VA_STATE_STOP: {
			commandBegin("PAUS");

			m_recorder.record_stop();
			m_button_record.setImageResource(R.drawable.record);

			m_pannel_osd.setVisibility(View.GONE);
			break;
		}

		case VA_STATE_LIGHT: {
			if (m_device_active) {
				commandBegin("LED+");

				m_pannel_osd.setVisibility(View.VISIBLE);
				m_image_osd.setImageResource(R.drawable.leds);
				m_text_osd.setText(getString(R.string.device_light));

				if (!m_recorder.mIsRecording) {
					m_pannel_osd.setAnimation(m_ani_osd_enter);
				} else {
					m_pannel_osd.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(this, getString(R.string.no_connect),
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		case VA_STATE_ZOOM: {
			if (m_device_active) {
				// Cycles 1, 2, 3, 1. A value below 1 is lifted to 1, so -1 at startup steps to 0
				// and then to 1.
				if (m_zoom_value < 3) {
					m_zoom_value++;
				} else {
					m_zoom_value = 1;
				}

				if (m_zoom_value < 1) {
					m_zoom_value = 1;
				}

				commandParamBegin("ZOOM", m_zoom_value);

				m_pannel_osd.setVisibility(View.VISIBLE);
				m_image_osd.setImageResource(R.drawable.ic_action_zoom);
				m_text_osd.setText(getString(R.string.device_zoom));

				m_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The view is scaled to 1.0, 1.5 or 2.0 for zoom 1, 2 or 3.
				switch (m_zoom_value) {
				case 1:
					m_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					m_image.setScaleX(1.0f);
					m_image.setScaleY(1.0f);
					break;

				case 2:
					m_image.setScaleX(1.5f);
					m_image.setScaleY(1.5f);
					break;

				case 3:
					m_image.setScaleX(2.0f);
					m_image.setScaleY(2.0f);
					break;

				default:
					m_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					m_image.setScaleX(1.0f);
					m_image.setScaleY(1.0f);
					m_zoom_value = 1;
					break;
				}

				if (!m_recorder.mIsRecording) {
					m_pannel_osd.setAnimation(m_ani_osd_enter);
				} else {
					m_pannel_osd.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(this, getString(R.string.no_connect),
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		// Bumps m_sendID because sendIpCommand does not. The device stays marked inactive until
		// its next packet arrives.
		case VA_STATE_SYNC: {
			m_sendID++;
			sendIpCommand(m_ip_address);

			m_pannel_osd.setVisibility(View.VISIBLE);
			m_image_osd.setImageResource(R.drawable.ic_action_play);
			m_text_osd.setText(getString(R.string.device_open));
			m_pannel_osd.setAnimation(m_ani_osd_enter);

			m_device_active = false;

			showTools(true);
			break;
		}

		case VA_STATE_FILE: {
			Intent iv = new Intent();
			iv.setClass(this, VideoActivity.class);
			startActivity(iv);
			break;
		}

		default:
			Log.e(TAG, "其他状态");
			break;
		}
	}
}
