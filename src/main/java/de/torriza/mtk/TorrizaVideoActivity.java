/*
 * Plays the video file whose path comes in the intent's "fileName" extra, full screen and without
 * a title bar, and starts playback as soon as the screen is created. It offers no options menu.
 */
package de.torriza.mtk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import de.torriza.valdorcia.R;

public class TorrizaVideoActivity extends Activity {

	VideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView and throws if
		// they come later, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_torriza_video);

		Log.d( "torriza", "video file name: " + getIntent().getStringExtra( "fileName" ) );

		videoView = (VideoView)findViewById(R.id.videoView1);
		videoView.setVideoPath( getIntent().getStringExtra( "fileName" ) );
		videoView.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is ever shown.
		return false;
	}

}
