/*
 * Gives FileChooserParams.parseResult a body in tests that apply this shadow. Only an OK result
 * whose intent carries a data Uri yields a one-element array. A cancel, a missing intent, or an
 * intent without data gives null.
 */
package jp.valvatro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The WebView engine's part of the file chooser, which Robolectric leaves out: a picked file's Uri
 * comes back as the result; none (as after a camera capture) gives null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class WebViewEngineShadow {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[] {data.getData()};
    }
}
