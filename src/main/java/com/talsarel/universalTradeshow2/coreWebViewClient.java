/*
 * Routes link navigation in a WebView: tel: links open the dialer, mailto: links become a
 * plain-text send intent built from the parsed address, subject, body and cc, and every other URL
 * is loaded back into the same view. The host activity is held weakly. When it is gone, tel and
 * mailto links are consumed without any action. newEmailIntent undoes the placeholder swap applied
 * before parsing.
 */
package com.talsarel.universalTradeshow2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class coreWebViewClient extends WebViewClient {

    /**
     * Weak so the client does not keep the activity alive; each branch re-reads it and launches no
     * intent when it is null.
     */
    private final WeakReference<Activity> mActivityRef;

    public coreWebViewClient(Activity activity) {
        mActivityRef = new WeakReference<>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading (WebView view, String url) {

        if (url.startsWith("tel:")) {
            final Activity activity = mActivityRef.get();
            if (activity != null) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Returning true tells the WebView the link was handled, so it never tries to
                // navigate to the scheme itself.
                return true;
            }
        } else if (url.startsWith("mailto:")) {
            final Activity activity = mActivityRef.get();
            if (activity != null) {
               Log.d("MAILTO", url);
                // protect encoded '=' and '&' from MailTo parsing; restored in newEmailIntent
                url = url.replace("%3D", "|3D|");
                url = url.replace("%26", "|26|");
               Log.d("MAILTO", url);
                MailTo mt = MailTo.parse(url);
                Intent i = newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                try {
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        } else {

            // The URL is loaded explicitly and true is returned, so the page stays in this view
            // rather than going to an external browser.
            view.loadUrl(url);
        }
        return true;
    }

    /**
     * A missing body becomes an empty text extra. Subject and cc stay null when absent, and a null
     * cc puts a null extra rather than a one-element array. The address is passed on without
     * restore.
     */
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        String text = "";


        if (body != null) {
            text = restore(body);
        }
        if (subject != null) {
            subject = restore(subject);
        }
        if (cc != null) {
            cc = restore(cc);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{ cc });
        intent.setType("text/plain");

        return intent;
    }

    /**
     * Undoes the placeholder swap done before parsing: a body sent as a%3Db%26c reaches here as
     * a|3D|b|26|c and comes back as a=b&c.
     */
    private static String restore(String text) {
        return text.replace("|26|","&").replace("|3D|","=");
    }





}
