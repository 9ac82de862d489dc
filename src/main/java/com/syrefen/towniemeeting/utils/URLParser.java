/*
 * Recognizes links to the app's own site and turns scavenger-hunt links into QRCode records. Both
 * public methods lowercase the URL, require a site prefix via isAppUrl, then require a
 * "scavenger-hunt" path segment plus q and t query parameters.
 */
package com.syrefen.towniemeeting.utils;

import android.content.Context;
import android.net.Uri;

import com.syrefen.towniemeeting.models.QRCode;

import java.util.Date;

public class URLParser {
    public static Boolean isUrlForQRCode(Context c, String url)
    {
        // Convert the URL to be lower case to keep things simple and consistent
        url = url.toLowerCase();
        if (isAppUrl(c, url))
        {
            Uri uri = Uri.parse(url);

            if (uri.getPathSegments().contains("scavenger-hunt") &&
                uri.getQueryParameter("q") != null && uri.getQueryParameter("t") != null)
            {
                return true;
             }
        }
        return false;
    }

    public static QRCode qrCodeFromUrl(Context c, String url)
    {
        // Convert the URL to be lower case to keep things simple and consistent
        url = url.toLowerCase();
        if (isAppUrl(c, url))
        {
            Uri uri = Uri.parse(url);

            if (uri.getPathSegments().contains("scavenger-hunt") &&
                    uri.getQueryParameter("q") != null && uri.getQueryParameter("t") != null)
            {
                QRCode qrCode = new QRCode();
                // The URL was lowercased earlier, so the code and type values stored here are
                // lowercase too.
                qrCode.code = uri.getQueryParameter("q");
                qrCode.type = uri.getQueryParameter("t");
                qrCode.scanned = new Date();
                return qrCode;
            }
        }

        return null;
    }

    public static Boolean isAppUrl(Context c, String url)
    {
        String siteName = "examplesite";
        return
            url.startsWith("http://www." + siteName + ".example") ||
            url.startsWith("www." + siteName + ".example") ||
            url.startsWith(siteName + ".example") ||
            url.startsWith("https://www." + siteName + ".example") ||
            url.startsWith("http://" + siteName + ".example") ||
            url.startsWith("https://" + siteName + ".example");
    }
}
