/*
 * Plays a video full screen from the URL in the launching intent's "url" extra, and shows a loader
 * view until the player reports it is prepared. On tablets the screen is held in landscape, and
 * the system bars are hidden according to the device's API level.
 */
package com.jd.jdsports.ui.banners;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

public class VideoActivity extends AppCompatActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);

		// getExtras() is null when the intent carries no extras, which makes this line throw, so
		// callers must supply the "url" string.
		String url = getIntent().getExtras().getString("url");

		VideoView videoView = (VideoView) findViewById(R.id.video_player_video_view);
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();

		final RelativeLayout loader = (RelativeLayout) findViewById(R.id.video_player_loader);

		// The loader covers the video until onPrepared fires, and is then taken out of the layout
		// with GONE.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer){
				loader.setVisibility(View.GONE);
			}
		});

		// Tablets play the video in landscape
		if(DeviceUtil.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		applyImmersiveMode();
	}

	private void applyImmersiveMode(){
		// API 19 and above get sticky immersive mode, which hides both the navigation and status
		// bars. Below API 14 only the no-title feature is requested, and API 14 to 18 get no
		// change.
		if(Build.VERSION.SDK_INT >= 19){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}else{
			if(Build.VERSION.SDK_INT < 14){
				getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}
		}
	}
}
