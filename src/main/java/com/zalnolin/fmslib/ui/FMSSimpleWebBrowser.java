/*
 * Hosts a small web browser inside an FMSFragment. It inflates a layout holding a navigation bar,
 * a toolbar and an FMSWebView, builds back, forward and reload bar items, then loads the "url"
 * argument and shows the "title" argument. The fragment is its own delegate for the web view
 * client, so onPageFinished keeps the back and forward items in step with the web view's history.
 * With a navigation controller present, the items move to that controller's shared toolbar and
 * both local bars are hidden. Otherwise the local navigation bar gets a done item that clears the
 * web view and closes the browser.
 */
package com.zalnolin.fmslib.ui;

import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

public class FMSSimpleWebBrowser extends FMSFragment implements FMSWebViewClientDelegate {
    /**
     * Each of these is assigned in onViewCreated and is null before it; the web view client is
     * attached only after the bar items exist, so onPageFinished finds them set.
     */
    private FMSNavigationBar navigationBar;
    private FMSToolbar toolbar;
    private FMSWebView webView;
    private FMSBarButtonItem backButtonItem;
    private FMSBarButtonItem forwardButtonItem;
    private FMSBarButtonItem reloadButtonItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fms_simple_web_browser, container, false);
    }


    @Override
    public void onReceivedError(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request, WebResourceError error) {

    }

    @Override
    public void onPageFinished(FMSDelegatingWebViewClient client, WebView view, String url) {
        // Runs after every finished load, including back and forward moves, so both items reflect
        // the history the web view holds at that moment.
        backButtonItem.setEnabled(view.canGoBack());
        forwardButtonItem.setEnabled(view.canGoForward());
    }

    @Override
    public void onReceivedHttpError(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

    }

    @Override
    public void onReceivedSslError(FMSDelegatingWebViewClient client, WebView view, SslErrorHandler handler, SslError error) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the navigation bar
        navigationBar = (FMSNavigationBar) view.findViewById(R.id.navigationBar);

        // Set the toolbar with items
        toolbar = (FMSToolbar) view.findViewById(R.id.toolbar);
        // Final so the done item's click listener can reach the activity to finish it.
        final FMSFragmentActivity activity = getFragmentActivity();

        ArrayList<FMSBarButtonItem> items = new ArrayList<>();

        // Back button
        ImageView backImageView = new ImageView(activity);
        backImageView.setImageResource(R.drawable.ic_arrow_back_black_24dp);
        // SRC_IN keeps the icon's shape but paints it entirely in the tint colour; the forward and
        // reload icons repeat this.
        backImageView.setColorFilter(ContextCompat.getColor(activity, R.color.fmsTintColor), PorterDuff.Mode.SRC_IN);
        backButtonItem = new FMSBarButtonItem(activity, backImageView);
        backButtonItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
        // Back and forward start disabled because a fresh web view has no history; onPageFinished
        // enables them once there is somewhere to go.
        backButtonItem.setEnabled(false);
        // Builds RelativeLayout params from the image view's current ones so margins can be set;
        // each button gets its own params object.
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(backImageView.getLayoutParams());
        buttonLayoutParams.leftMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        buttonLayoutParams.rightMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        backImageView.setLayoutParams(buttonLayoutParams);
        // The order items are added here is their left-to-right order in the toolbar's horizontal
        // row.
        items.add(backButtonItem);

        // Forward button
        ImageView forwardImageView = new ImageView(activity);
        forwardImageView.setImageResource(R.drawable.ic_arrow_forward_black_24dp);
        forwardImageView.setColorFilter(ContextCompat.getColor(activity, R.color.fmsTintColor), PorterDuff.Mode.SRC_IN);
        forwardButtonItem = new FMSBarButtonItem(activity, forwardImageView);
        forwardButtonItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });
        forwardButtonItem.setEnabled(false);
        RelativeLayout.LayoutParams buttonLayoutParams2 = new RelativeLayout.LayoutParams(forwardImageView.getLayoutParams());
        buttonLayoutParams2.leftMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        buttonLayoutParams2.rightMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        forwardImageView.setLayoutParams(buttonLayoutParams2);
        items.add(forwardButtonItem);

        // Reload button
        ImageView reloadImageView = new ImageView(activity);
        reloadImageView.setImageResource(R.drawable.ic_refresh_black_24dp);
        reloadImageView.setColorFilter(ContextCompat.getColor(activity, R.color.fmsTintColor), PorterDuff.Mode.SRC_IN);

        // Reload is left enabled since reloading needs no history.
        reloadButtonItem = new FMSBarButtonItem(activity, reloadImageView);
        reloadButtonItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        RelativeLayout.LayoutParams buttonLayoutParams3 = new RelativeLayout.LayoutParams(reloadImageView.getLayoutParams());
        buttonLayoutParams3.leftMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        buttonLayoutParams3.rightMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        reloadImageView.setLayoutParams(buttonLayoutParams3);
        items.add(reloadButtonItem);

        // FMSToolbar.setItems detaches each item from any earlier parent before adding it, which
        // lets the same items move to the navigation controller's toolbar below.
        toolbar.setItems(items);

        // Set up the web view
        webView = (FMSWebView) view.findViewById(R.id.webView);
        // The button listeners above read the webView field only when clicked, so looking it up
        // after creating them still works.
        webView.setWebViewClient(new FMSDelegatingWebViewClient(this));

        // Load from the url in the arguments
        String title = null;
        Bundle arguments = getArguments();
        if (arguments != null){
            // With no "url" argument nothing is loaded; with no arguments at all the title also
            // stays null.
            String urlArg = arguments.getString("url");
            if (urlArg != null){
                webView.loadUrl(urlArg);
            }

            title = arguments.getString("title");
        }

        final FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null){
            // On a navigation controller, navigationController toolbar is shared
            toolbar.setVisibility(View.GONE);

            // Both local bars are hidden, and handing the items to the shared toolbar removes them
            // from the hidden local one, while its items list still returns them.
            navigationBar.setVisibility(View.GONE);

            // Put items on navigation controller toolbar
            navigationController.getToolbar().setItems(toolbar.getItems());

            // Set the title
            setTitle(title);
            getNavigationItem().setTitle(title);
        }
        else{
            // Set the title in the navigation bar
            navigationBar.setTitle(title);

            // Add the done button
            ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
            FMSTextView textView = new FMSTextView(getFragmentActivity());
            textView.setText(R.string.fms_done);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A fixed 10 pixels rather than a dimension resource, so this margin does not scale
            // with screen density.
            params.rightMargin = 10;
            textView.setLayoutParams(params);
            textView.setTextColor(getResources().getColor(R.color.fmsTintColor));
            FMSBarButtonItem button = new FMSBarButtonItem(getFragmentActivity(), textView);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clean up the web view
                    webView.clearCache(true);
                    webView.clearHistory();
                    // Replacing the page after clearing cache and history leaves the web view
                    // showing a blank document when the browser closes.
                    webView.loadUrl("about:blank");

                    // Dismiss based on how we were created
                    if (activity instanceof FMSSimpleWebBrowserActivity) {
                        // When the browser lives in its own FMSSimpleWebBrowserActivity, finishing
                        // that activity closes it with a slide-down exit and no enter animation;
                        // in any other activity the fragment dismisses itself instead.
                        activity.finish();
                        activity.overridePendingTransition(0, R.anim.fms_fragment_slide_down_exit);
                    } else {
                        // Dismiss the fragment
                        dismiss(true, null);
                    }

                }
            });
            rightItems.add(button);
            navigationBar.setRightItems(rightItems);
        }
    }

    /**
     * On a navigation controller, its toolbar shows these, so each bar refresh keeps back, forward
     * and reload. Null until the view exists.
     */
    @Nullable
    @Override
    public List<FMSBarButtonItem> getToolbarItems() {
        return toolbar == null ? null : toolbar.getItems();
    }

    /**
     * Null until onViewCreated runs; under a navigation controller the bar exists but is hidden.
     */
    public FMSNavigationBar getNavigationBar() {
        return this.navigationBar;
    }
}
