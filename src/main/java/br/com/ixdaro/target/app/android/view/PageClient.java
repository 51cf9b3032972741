/*
 * Keeps navigation inside BrowserActivity's WebView and shows that activity's progress bar from
 * the start of each page load until the page finishes.
 */
package br.com.ixdaro.target.app.android.view;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageClient extends WebViewClient
{
    final BrowserActivity activity;

    PageClient(BrowserActivity a)
    {
        activity = a;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        activity.progressBar.setVisibility(View.VISIBLE);
        // bringToFront keeps the bar drawn above the WebView content.
        activity.progressBar.bringToFront();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	// Loading every URL here and returning true keeps links in this WebView instead of handing
    	// them to another app.
    	view.loadUrl(url);
        return true;
    }
    
    @Override
    public final void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        activity.progressBar.setVisibility(View.GONE);
    }
}
