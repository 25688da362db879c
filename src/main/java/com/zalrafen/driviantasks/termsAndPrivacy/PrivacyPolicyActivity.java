/*
 * Displays the app's bundled privacy policy HTML asset in a WebView under a toolbar whose back
 * icon behaves like the system back button.
 */
package com.zalrafen.driviantasks.termsAndPrivacy;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.webView)
    WebView webView;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        ButterKnife.bind(this);

        context = this;

        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.title_activity_privacy_policy);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Delegates to onBackPressed, so the toolbar arrow and the hardware back button behave the
        // same.
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // The listener returns true, so it consumes every long press. Together with
        // setLongClickable(false), this keeps the WebView from starting text selection or a
        // context menu.
        webView.setOnLongClickListener(view -> true);
        webView.setLongClickable(false);
        webView.loadUrl("file:///android_asset/privacy.html");
    }
}
