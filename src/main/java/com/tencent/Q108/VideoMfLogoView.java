package com.tencent.Q108;

import android.content.Context;

/**
 * The Mofang logo clip, the second step of the splash.
 */
public class VideoMfLogoView extends LogoVideoView {

	public VideoMfLogoView(Context context) {
		super(context, R.raw.mflogo);
	}
}
