/*
 * Checks that the privacy policy screen, opened from the main menu after signing in, loads
 * privacy.html from the app's assets into its WebView, and that this asset exists and holds a
 * complete HTML page.
 */
package com.zalrafen.driviantasks.termsAndPrivacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest extends StandInTestBase {

    @Test
    public void showsThePolicyPageFromTheAssets() throws Exception {
        signIn("ana.silva@example.com", "ana-pass-1");
        PrivacyPolicyActivity screen = openFromMainMenu(R.id.action_privacy_policy, PrivacyPolicyActivity.class);

        WebView page = screen.findViewById(R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy.html", url);
        // The file name after the last slash is opened from the assets, so a URL naming a missing
        // asset fails here; the closing-tag check catches a cut-off file.
        try (InputStream in = screen.getAssets().open(url.substring(url.lastIndexOf('/') + 1))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("</html>"));
        }
    }
}
