/*
 * Builds one content page from the arguments newInstance stores: the title and date go into text
 * views and the HTML body into an ExtendedWebView. Taps on links in the body either load in the
 * web view or go to UrlLauncher, depending on the flag given at creation. If no activity can open
 * the link, a short toast is shown instead.
 */
package net.mivorio.dev459376.app637018;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One page of the content pager: an item's title, date and body.
 */
public class RSSContentFragment extends Fragment {

    /**
     * Keys of the arguments Bundle; newInstance writes them and onCreateView reads them, so both
     * must use these same constants.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_LINK = "link";
    private static final String ARG_BODY = "body";
    private static final String ARG_DATE = "date";
    private static final String ARG_OPEN_LINK_IN_APP = "openLinkInApp";

    public static RSSContentFragment newInstance(String title, String link, String body, String publishDate,
                                                 boolean openLinkInApp) {
        RSSContentFragment fragment = new RSSContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_LINK, link);
        args.putString(ARG_BODY, body);
        args.putString(ARG_DATE, publishDate);
        args.putBoolean(ARG_OPEN_LINK_IN_APP, openLinkInApp);
        // The framework keeps arguments set this way when it recreates the fragment, which a
        // constructor parameter would not survive.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.rss_content_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.rss_content_date)).setText(args.getString(ARG_DATE));

        // Copied to a final local so the anonymous WebViewClient can read it.
        final boolean openLinkInApp = args.getBoolean(ARG_OPEN_LINK_IN_APP);
        ExtendedWebView webView = (ExtendedWebView) view.findViewById(R.id.rss_content_body);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links in the body open in this view or in the browser, by link mode
                if (openLinkInApp) {
                    // False lets the WebView load the URL itself, replacing the body in place.
                    return false;
                }
                try {
                    UrlLauncher.openUrl(view.getContext(), url);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
                // True tells the WebView the tap was handled, so the body stays shown whether or
                // not a launch worked.
                return true;
            }
        });
        // The item's link is the base of the body's relative links
        webView.loadDataWithBaseURL(args.getString(ARG_LINK), args.getString(ARG_BODY), "text/html", "UTF-8", null);
        return view;
    }
}
