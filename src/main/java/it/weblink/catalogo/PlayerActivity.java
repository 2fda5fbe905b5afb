package it.weblink.catalogo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import it.weblink.Utils.SharedData;
import it.weblink.uppordinilibreria.R;

/**
 * Plays the video named by the "file" extra: a full URL, or a path on the server (after
 * httpHome), as the catalogue's Movie fields give it.
 */
public class PlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		String file = getIntent().getStringExtra("file");
		String url = file.startsWith("http://") || file.startsWith("https://") ? file : SharedData.httpHome + file;

		VideoView video = (VideoView) findViewById(R.id.videoViewPlayer);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(Uri.parse(url.replaceAll(" ", "%20")));
		video.start();
	}
}
