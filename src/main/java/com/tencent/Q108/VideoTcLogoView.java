package com.tencent.Q108;

import android.content.Context;

/**
 * The Tencent logo clip, the first step of the splash.
 */
public class VideoTcLogoView extends LogoVideoView {

	public VideoTcLogoView(Context context) {
		super(context, R.raw.tclogo);
	}
}
