/*
 * Static helpers that read one element of a Gson JsonArray by index and turn it into a string,
 * number, boolean or formatted date. JSON null becomes an empty string or 0, or a given default.
 * The string forms can pass through HtmlUtility.Decode and Android's Html.fromHtml to resolve
 * entities and strip markup.
 */
package com.syrefen.towniemeeting.utils;

import android.text.Html;

import com.google.gson.JsonArray;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JsonUtility {

    public static boolean parseBoolean(JsonArray array, int position) {
        String value = parseString(array, position);
        // This builds on parseString, so JSON null reads as "" and gives false, while "TRUE" or
        // "1" give true.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1");
    }

    public static String parseString(JsonArray array, int position) {
        return array.get(position).isJsonNull() ? "" : array.get(position).getAsString();
    }

    public static String parseString(JsonArray array, int position, String defaultValue) {
        String value = parseString(array, position);
        // An empty string, whether from JSON null or a real "", is replaced by the default.
        return !value.isEmpty() ? value : defaultValue;
    }

    public static String parseStringAndDecode(JsonArray array, int position) {
        return HtmlUtility.Decode(parseString(array, position));
    }

    public static int parseInt(JsonArray array, int position) {
        return array.get(position).isJsonNull() ? 0 : array.get(position).getAsInt();
    }

    public static int parseInt(JsonArray array, int position, int defaultValue) {
        return !array.get(position).isJsonNull() ? array.get(position).getAsInt() : defaultValue;
    }

    public static String parseHtml(JsonArray array, int position) {
        return array.get(position).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Decode(array.get(position).getAsString())).toString();
    }

    public static String parseHtmlandDecodeOnly(JsonArray array, int position) {
        return array.get(position).isJsonNull() ? "" : HtmlUtility.Decode(array.get(position).getAsString());
    }

    public static String parseHtmlConvertNewLines(JsonArray array, int position) {
        return array.get(position).isJsonNull() ? "" : Html.fromHtml(HtmlUtility.Nl2Br(HtmlUtility.Decode(array.get(position).getAsString()))).toString();
    }

    public static String parseURL(JsonArray array, int position) {
        return array.get(position).isJsonNull() ? "" : HtmlUtility.Decode(array.get(position).getAsString());
    }

    public static Float parseFloat(JsonArray array, int position) {
        String value = parseString(array, position);
        // JSON null becomes "", which Float.parseFloat rejects with a NumberFormatException.
        return Float.parseFloat(value);
    }

    public static String parseDate(JsonArray array, int position, DateFormat dateFormat, TimeZone timeZone) {
        String date = parseString(array, position);
        // The time zone is set on the caller's DateFormat itself, so that instance keeps it after
        // the call.
        dateFormat.setTimeZone(timeZone);
        if(date != null && !date.isEmpty()) {
            // Every character except digits and dots is stripped, and the rest is read as epoch
            // milliseconds; for example, "ts:1234" becomes 1234.
            date = date.replaceAll("[^\\d.]", "");
            Date d = new Date(Long.parseLong(date));
            date = dateFormat.format(d);
        }
        // Empty input is returned as "" without formatting.
        return date;
    }

}
