package nortavio.ExeApp;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last URL; this one keeps every URL the app loads, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> LOADED = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        synchronized (LOADED) {
            LOADED.add(url);
        }
    }
}
