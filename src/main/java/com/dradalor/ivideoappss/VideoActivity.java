package com.dradalor.ivideoappss;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dradalor.frame.api.AviFramePort;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Lists the photos and videos in AviFramePort's folder, newest first, and opens the one tapped. */
public class VideoActivity extends ListActivity {
	private File[] m_files = new File[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File[] files = AviFramePort.m_path.listFiles();
		if (files != null) {
			// Names are the date and time they were taken, so the reverse order is newest first.
			Arrays.sort(files, Collections.reverseOrder());
			m_files = files;
		}

		String[] names = new String[m_files.length];
		for (int i = 0; i < m_files.length; i++) {
			names[i] = m_files[i].getName();
		}
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = m_files[position];
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				file.getName().endsWith(".avi") ? "video/avi" : "image/jpeg");
		startActivity(intent);
	}
}
