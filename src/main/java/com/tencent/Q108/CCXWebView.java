/*
 * Shows one web page in a WebView laid over the game's activity, through one lazily created
 * instance. displayWebView builds a full-screen LinearLayout holding the WebView at the given
 * offset and size. updateURL loads a page into that view, and removeWebView takes both down and
 * clears the fields. Each method posts its work to the UI thread, and posts from one thread run in
 * order, so updateURL called after displayWebView from the same thread finds the view built. The
 * activity comes from ML_Android.getActivity(), so the instance must be created after that
 * activity's onCreate.
 */
package com.tencent.Q108;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class CCXWebView {
    private final static String TAG = "CCXWebView";
    /**
     * Created on the first getInstance call and kept for the life of the process; getInstance
     * returns it as Object.
     */
    private static CCXWebView instance = null;

    private WebView m_webView;
    private LinearLayout m_webLayout;
    private Activity m_activity = null;

    public CCXWebView() {
        // Captured once here; if it is null, every later method fails when it posts to the UI
        // thread.
        m_activity = ML_Android.getActivity();
    }

    static public Object getInstance() {
        if(instance == null) {
            instance = new CCXWebView();
        }
        return instance;
    }

    public void displayWebView(final int x, final int y, final int width, final int height) {
        Log.d(TAG, "displayWebView");
        // Only the first call builds the view; while the layout exists, later calls keep the old
        // position and size.
        if(m_webLayout == null){
            //添加布局
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // an earlier call's runnable may have built it since the check above
                    if (m_webLayout != null) return;
                    m_webLayout = new LinearLayout(m_activity);
                    m_activity.addContentView(m_webLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));

                    //获取布局参数
                    m_webView = new WebView(m_activity);
                    m_webLayout.addView(m_webView);
                    LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) m_webView.getLayoutParams();
                    // Margins place the view inside the full-screen layout, in pixels; with x=100,
                    // y=50, width=400, height=300 it spans 100..500 across and 50..350 down.
                    linearParams.leftMargin = x;
                    linearParams.topMargin = y;
                    linearParams.width = width;
                    linearParams.height = height;
                    //修改生成的子View参数
                    m_webView.setLayoutParams(linearParams);
                    // Colour 0 is fully transparent, so the game shows through wherever the page
                    // draws nothing.
                    m_webView.setBackgroundColor(0);

                    m_webView.setHorizontalFadingEdgeEnabled(false);
                    m_webView.setHorizontalScrollBarEnabled(false);
                    m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    m_webView.getSettings().setAppCacheEnabled(false);
                    m_webView.getSettings().setJavaScriptEnabled(true);

                    // Remove the built-in JavaScript interfaces

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        m_webView.removeJavascriptInterface("searchBoxJavaBridge_");
                        m_webView.removeJavascriptInterface("accessibility");
                        m_webView.removeJavascriptInterface("accessibilityTraversal");
                    }

                    // Sizes the view to exactly width by height before its first layout pass.
                    m_webView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));


                    m_webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning false lets this WebView load each link clicked in the page
                            // itself, instead of handing it to another app.
                            return false;
                        }

                    });
                }
            });

        }

    }


    public void updateURL(final String url) {
        Log.d(TAG, "updateURL" + url);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    // m_webView is set only after displayWebView's runnable has run, and it is
                    // null again after removeWebView.
                    m_webView.loadUrl(url);
            }
        });
    }

        public void removeWebView() {
        Log.d(TAG, "removeWebView");
            if (m_webLayout != null) {
                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view and its layout are detached before destroy. Both fields are then cleared so
                            // the next displayWebView builds a fresh view.
                            m_webLayout.removeView(m_webView);
                            ((ViewGroup) m_webLayout.getParent()).removeView(m_webLayout);
                            m_webLayout.destroyDrawingCache();
                            m_webView.destroy();
                            m_webLayout = null;
                            m_webView = null;
                        }
                    });
            }
    }

}
