package com.tencent.Q108;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

/**
 * Plays one logo clip from res/raw as soon as the view is made.
 */
class LogoVideoView extends VideoView {

	LogoVideoView(Context context, int clipId) {
		super(context);
		setVideoURI(Uri.parse("android.resource://" + context.getPackageName() + "/" + clipId));
		start();
	}
}
