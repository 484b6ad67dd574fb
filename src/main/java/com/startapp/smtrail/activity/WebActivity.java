/*
 * Shows one of three web pages in a WebView, chosen by the integer "type" extra of the starting
 * intent. Both the title and the URL come from string resources: 0 selects the tutorial, 1 the
 * terms and 2 the privacy page. Any other value, including the -1 used when the extra is absent,
 * leaves the terms page loaded with the title set just before.
 */
package com.startapp.smtrail.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.smtrail.R;

/**
 * Class for a web activity for showing a webview with the outside content.
 *
 */
public class WebActivity extends SMTActivity {

    @Override
    protected void onCreateView(Bundle savedInstance) {

        setContentView(R.layout.activity_web);

        // Returns -1 when the intent carries no "type" extra, and no case of the switch handles
        // -1.
        int type = getIntent().getIntExtra("type", -1);
        ImageView back = findViewById(R.id.activity_settings_notifications_back_button);
        TextView title = findViewById(R.id.title);
        WebView web = findViewById(R.id.web);

        back.setOnClickListener((v)->{
            finish();
        });

        title.setText("Texto");

        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        web.setWebViewClient(new WebViewClient());

        web.loadUrl(getResources().getString(R.string.tos_url));

        // A matching case replaces the title and reloads with its own URL; for type 1 this loads
        // the terms URL a second time.
        switch (type) {
            case 0:
                title.setText(getString(R.string.r_tutorial));
                web.loadUrl(getResources().getString(R.string.tutorial_url));
                break;
            case 1:
                title.setText(getString(R.string.r_terms_conditions));
                web.loadUrl(getResources().getString(R.string.tos_url));
                break;
            case 2:
                title.setText(getString(R.string.privacy_title));
                web.loadUrl(getResources().getString(R.string.privacy_url));
                break;
        }

    }

}
