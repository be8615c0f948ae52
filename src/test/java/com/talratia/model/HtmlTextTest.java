/*
 * Tests for HtmlText, which parses a template of HTML-like tags and store field tags and renders
 * it against a Store with toSpanned. store() fills every field the templates use and leaves
 * street2 empty, to test how an empty value renders.
 */
package com.talratia.model;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.talratia.HttpRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HttpRunner.class)
public class HtmlTextTest {
    private static Store store() {
        Store s = new Store();
        s.setName("Downtown");
        s.setNumber("12");
        s.setStreet("1 Main St");
        s.setStreet2("");
        s.setCity("Springfield");
        s.setState("IL");
        s.setZipCode("62701");
        s.setPhone("555-0100");
        return s;
    }

    // allowed tags pass, field tags take the store's value and format, address its lines; unknown tags and a missing store give nothing
    @Test
    public void tagsAndFormats() {
        // <b> becomes one StyleSpan and <foo> renders nothing. number runs through its format,
        // with %% printing one %. street2 is empty, so its [%s] format prints nothing, not [].
        // address gives the street, then city, state and zip on a second line.
        HtmlText t = HtmlText.parse("<b><name></b> <foo><number,No. %s (100%%)><street2,[%s]>\n<address>");
        Spanned s = t.toSpanned(store());
        assertEquals("Downtown No. 12 (100%)\n1 Main St\nSpringfield, IL 62701", s.toString());
        assertEquals(1, s.getSpans(0, s.length(), StyleSpan.class).length);
        // With no store, the field tags and address render empty, and the plain text and newline
        // remain.
        assertEquals("x\ny", HtmlText.parse("x<name><address>\ny").toSpanned(null).toString());
        assertNull(HtmlText.parse(null));
    }

    // <!a!href!label!> links only http, https and mailto; the label defaults to the href; other schemes show the label
    @Test
    public void links() {
        // Field tags work inside both href and label. The tel link keeps only its label, Call,
        // with no span, while the mailto link has no label and shows its href.
        Spanned s = HtmlText.parse("<!a!https://x.org/<number>!Site <name>!> <!a!tel:<phone>!Call!> <!a!mailto:a@b.c!>")
                .toSpanned(store());
        assertEquals("Site Downtown Call mailto:a@b.c", s.toString());
        URLSpan[] u = s.getSpans(0, s.length(), URLSpan.class);
        // Only the https and mailto links get URLSpans, in text order.
        assertEquals(2, u.length);
        assertEquals("https://x.org/12", u[0].getURL());
        assertEquals("mailto:a@b.c", u[1].getURL());
    }
}
