/*
 * Stand-in for outside code: the PDF reader (EBookDroid), a renderer, not rebuilt. It does not
 * render: it shows the name and size of the PDF file it was opened with (the intent's data Uri)
 * as plain text, and shares through an ACTION_SEND chooser.
 */
package org.ebookdroid.ui.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class ViewerActivity extends Activity {

	private static ViewerActivity instance = null;

	private Uri document;

	/** The open reader, or null. */
	public static ViewerActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		document = getIntent().getData();
		TextView text = new TextView(this);
		if (document != null) {
			String size = "file".equals(document.getScheme()) ? new File(document.getPath()).length() + " bytes" : document.toString();
			text.setText(document.getLastPathSegment() + "\n" + size);
		}
		setContentView(text);
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	/** Shares the open document. */
	public void sharePage() {
		String name = document != null ? document.getLastPathSegment() : "";
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("application/pdf");
		send.putExtra(Intent.EXTRA_SUBJECT, name);
		send.putExtra(Intent.EXTRA_TEXT, name);
		if (document != null)
			send.putExtra(Intent.EXTRA_STREAM, document);
		startActivity(Intent.createChooser(send, name));
	}

	/** Shares a text of title and link, with the image (if any) as the stream. */
	public void sharePage(String title, String link, Uri image) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType(image != null ? "image/jpeg" : "text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, title + "\n" + link);
		if (image != null)
			send.putExtra(Intent.EXTRA_STREAM, image);
		startActivity(Intent.createChooser(send, title));
	}
}
