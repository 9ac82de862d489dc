/*
 * Runs the text and paging helpers on their own, without an activity. JsonUtility reads fields by
 * position from Gson arrays, turning nulls and blanks into defaults. HtmlUtility escapes,
 * unescapes and breaks lines. An anonymous DT_ScrollListener records each onLoadMore as
 * "page/total", so the test can trace when the next page is asked for.
 */
package com.syrefen.towniemeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.syrefen.towniemeeting.listadapters.DT_ScrollListener;
import com.syrefen.towniemeeting.utils.HtmlUtility;
import com.syrefen.towniemeeting.utils.JsonUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The rules the downloads and the lists rest on: JSON rows, HTML text, paging. */
@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    private static JsonArray row(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }

    @Test
    public void jsonRowsGiveDatesBooleansAndDefaultsForNulls() {
        // Index 0 is a date in milliseconds, 1 is null, 2 is empty, 3 to 7 are boolean candidates
        // and 8 is the number 7.
        JsonArray r = row("[\"/Date(1400000000000)/\", null, \"\", \"TRUE\", 1, \"0\", true, \"yes\", 7]");
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy HHmm", Locale.ENGLISH);
        // 2014-05-13 16:53:20 UTC is 09:53 in MST (UTC-7).
        assertEquals("May 13, 2014 0953", JsonUtility.parseDate(r, 0, format, TimeZone.getTimeZone("MST")));
        assertEquals("", JsonUtility.parseDate(r, 1, format, TimeZone.getTimeZone("MST")));
        assertEquals("", JsonUtility.parseDate(r, 2, format, TimeZone.getTimeZone("MST")));

        assertEquals("", JsonUtility.parseString(r, 1));
        assertEquals("n/a", JsonUtility.parseString(r, 1, "n/a"));
        // An empty string also falls back to the given default, not only null.
        assertEquals("n/a", JsonUtility.parseString(r, 2, "n/a"));
        assertEquals(0, JsonUtility.parseInt(r, 1));
        assertEquals(5, JsonUtility.parseInt(r, 1, 5));
        // Index 8 holds 7, so the default of 5 is not used.
        assertEquals(7, JsonUtility.parseInt(r, 8, 5));

        // From index 1 on: null and "" are false, "TRUE" is true, 1 is true, "0" is false, true is
        // true and "yes" is false.
        boolean[] expected = {false, false, true, true, false, true, false};
        for (int i = 1; i <= 7; i++) {
            assertEquals(r.get(i).toString(), expected[i - 1], JsonUtility.parseBoolean(r, i));
        }
    }

    @Test
    public void htmlIsDecodedEncodedAndItsLinesBroken() {
        JsonArray r = row("[\"&lt;b&gt;Caf&amp;eacute; &amp;amp; bar&lt;/b&gt;\", \"Line 1\\r\\nLine 2\\nLine 3\", null]");
        // Text sent escaped twice decodes fully, and the markup then goes.
        assertEquals("<b>Caf&eacute; & bar</b>", JsonUtility.parseHtmlandDecodeOnly(r, 0));
        assertEquals("Café & bar", JsonUtility.parseHtml(r, 0));
        assertEquals("Line 1\nLine 2\nLine 3", JsonUtility.parseHtmlConvertNewLines(r, 1));
        assertEquals("", JsonUtility.parseHtml(r, 2));
        // "\r\n" and "\n" each become one <br />, while a lone "\r" is kept.
        assertEquals("a<br />b<br />c\rd", HtmlUtility.Nl2Br("a\r\nb\nc\rd"));

        String text = "<a href=\"x\">Tom's & \"Jerry's\"</a>";
        String encoded = HtmlUtility.Encode(text);
        // All five characters < > & " ' are escaped, the apostrophe as &apos;. Decode turns the
        // result back into the input.
        assertEquals("&lt;a href=&quot;x&quot;&gt;Tom&apos;s &amp; &quot;Jerry&apos;s&quot;&lt;/a&gt;", encoded);
        assertEquals(text, HtmlUtility.Decode(encoded));
        // Only < and > are escaped; quotes and & stay as they are.
        assertEquals("&lt;item id=\"1\" answer=\"a & b\"/&gt;", HtmlUtility.EncodeLTGT("<item id=\"1\" answer=\"a & b\"/>"));
    }

    @Test
    public void everyBlockquoteIsStyledAndTheTextBetweenKept() {
        String styled = HtmlUtility.stylizeBlockquotes("a<blockquote>x</blockquote>b<blockquote class=\"q\">y</blockquote>c");
        // Whatever style the method writes is replaced by " S", so the test does not depend on the
        // CSS. The second tag shows that the existing class attribute gives way to the style.
        assertEquals("a<blockquote S>x</blockquote>b<blockquote S>y</blockquote>c", styled.replaceAll(" style=\"[^\"]*\"", " S"));
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageOnce() {
        List<String> loads = new ArrayList<>();
        DT_ScrollListener pager = new DT_ScrollListener() {
            @Override public void onLoadMore(int page, int total) { loads.add(page + "/" + total); }
            @Override public void onUpScrolling() { }
            @Override public void onDownScrolling() { }
        };
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // The arguments are first visible row, visible count and total. A load fires once first +
        // visible reaches total - 5. Here 4 + 10 = 14 < 15 does nothing, and 5 + 10 = 15 asks for
        // page 2.
        pager.onScroll(list, 0, 10, 20);    // page 1 arrived; 10 rows below the screen
        pager.onScroll(list, 4, 10, 20);
        assertTrue(loads.isEmpty());
        pager.onScroll(list, 5, 10, 20);    // within 5 rows of the end
        // The total is still 20, so page 2 counts as loading and no request is repeated.
        pager.onScroll(list, 8, 10, 20);    // still loading: no second request
        assertEquals(List.of("2/20"), loads);
        // The total grows to 40, which ends the loading. Then 25 + 10 = 35 = 40 - 5, so page 3 is
        // asked for.
        pager.onScroll(list, 8, 10, 40);    // page 2 arrived
        pager.onScroll(list, 25, 10, 40);
        assertEquals(List.of("2/20", "3/40"), loads);

        // A total smaller than the last one sets the listener back to page 1. The next near-end
        // scroll therefore asks again for "2/20", the third recorded load.
        pager.onScroll(list, 0, 0, 0);      // the list was emptied (a refresh)
        pager.onScroll(list, 0, 10, 20);
        pager.onScroll(list, 6, 10, 20);
        assertEquals("2/20", loads.get(2));

        // reset() returns the listener to page 1 directly, and the list is cleared so only the new
        // request is checked.
        pager.reset();
        loads.clear();
        pager.onScroll(list, 0, 10, 20);    // a pull to refresh starts again from page 1
        pager.onScroll(list, 5, 10, 20);
        assertEquals(List.of("2/20"), loads);
    }
}
