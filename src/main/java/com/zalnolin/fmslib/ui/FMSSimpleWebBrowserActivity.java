package com.zalnolin.fmslib.ui;

import android.os.Bundle;

/**
 * Shows FMSSimpleWebBrowser on its own screen, with the "url" and "title" extras.
 */
public class FMSSimpleWebBrowserActivity extends FMSFragmentActivity {

    @Override
    protected FMSFragment createRootFragment() {
        FMSSimpleWebBrowser browser = new FMSSimpleWebBrowser();
        Bundle arguments = new Bundle();
        arguments.putString("url", getIntent().getStringExtra("url"));
        arguments.putString("title", getIntent().getStringExtra("title"));
        browser.setArguments(arguments);
        return browser;
    }
}
