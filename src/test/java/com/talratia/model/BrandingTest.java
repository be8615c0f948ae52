/*
 * Tests for Branding and LocationConfig: how branding JSON layers over a parent, how values are
 * picked for the default Locale, how colour settings merge down a chain of configs, and how the
 * text-case option applies. Branding.current and the default Locale are global, so after every
 * test tearDown clears the first and resets the second to US. b wraps a JSON literal, whose single
 * quotes org.json accepts, into a Branding over the given parent.
 */
package com.talratia.model;

import static org.junit.Assert.*;

import com.talratia.HttpRunner;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpRunner.class)
public class BrandingTest {
    /**
     * Opens a branding object with multiselect on and a black checkin colour but leaves it
     * unclosed, so each test appends more keys and the closing braces.
     */
    private static final String ROOT = "'branding':{'servicemultiselect':'true','checkin':'#000000'";

    @After
    public void tearDown() {
        Branding.current = null;
        Locale.setDefault(Locale.US);
    }

    private static Branding b(String json, Branding parent) throws Exception {
        return new Branding(new JSONObject(json), parent);
    }

    // init layers res/raw branding.json over defaultbranding.json, colours included
    @Test
    public void initFromRawFiles() {
        Branding.init(RuntimeEnvironment.getApplication().getResources());
        Branding cur = Branding.current;
        assertEquals("PureHealth Check-In", cur.getNciTitle());
        assertEquals("Check-In Cancelled", cur.getNciCancelTitle());
        // getDefaults keeps the default layer's title, Check-In, while current carries the branded
        // one.
        assertEquals("Check-In", Branding.getDefaults().getNciTitle());
        assertFalse(cur.isPhiEnabled());
        assertEquals(Arrays.asList("Walk-In Care", "Lab Tests"), cur.getServiceFilters(Locale.ENGLISH));
        Locale.setDefault(Locale.FRANCE);
        // With a French default Locale, the French label of a service filter maps back to its
        // English name.
        assertEquals("Lab Tests", cur.translateServiceFilter("Analyses de laboratoire"));
        assertEquals(0xFF00796B, (int) cur.overrides.primaryOrCheckIn);
        assertEquals(0xFF1565C0, (int) cur.overrides.checkIn);
        assertEquals(0xFFC62828, (int) cur.overrides.closed);
        assertTrue(cur.overrides.serviceMultiSelect);
    }

    // a language object, then a country inside it, replaces a value; absent or null values come from the parent
    @Test
    public void localizedValuesAndParentFallback() throws Exception {
        Branding parent = b("{" + ROOT + "},'ncititle':'P','checkin':'Go','category':'Cat'}", null);
        Branding child = b("{'ncititle':'A','checkin':null,'phi':'TRUE','fr':{'CA':{'ncititle':'C'}},"
                + "'de':{'ncititle':'D'},'CA':{'ncititle':'X'},'es':{'checkin':'Ir'}}", parent);
        // Each case is language, country, expected title and expected checkin. fr-CA finds the
        // country object inside fr, and fr-FR finds no FR there, so it falls back to the child's
        // own A. de-AT uses the de object without a country, and en-CA shows a top-level CA key is
        // not read as a country. es takes Ir from its language object; the others get Go from the
        // parent because the child's checkin is null.
        String[][] cases = {{"fr", "CA", "C", "Go"}, {"fr", "FR", "A", "Go"}, {"de", "AT", "D", "Go"},
                {"en", "CA", "A", "Go"}, {"es", "", "A", "Ir"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            assertEquals(c[2], child.getNciTitle());
            assertEquals(c[3], child.getCheckin());
        }
        // category is absent from the child and comes from the parent.
        assertEquals("Cat", child.getCategory());
        assertFalse(child.isPhiEnabled());
    }

    // override keys hold down the chain; status colours fall back to the parent's notavailable, partner to its own checkin darkened; no servicemultiselect or checkin anywhere gives false and no partner
    @Test
    public void colourMerge() throws Exception {
        // top has no primary, so its primaryOrCheckIn comes from the checkin in its override; it
        // also sets no partner.
        LocationConfig top = b("{" + ROOT + ",'notavailable':'#222222','closed':'#333333'},"
                + "'override':{'checkin':'#444444'}}", null).overrides;
        LocationConfig mid = new LocationConfig(new JSONObject("{'branding':{'checkin':'#555555','primary':'#666666','partner':'#123456','comingsoon':'#010101'},"
                + "'override':{'primary':'#777777','servicemultiselect':'false'}}"), top);
        LocationConfig leaf = new LocationConfig(new JSONObject(
                "{'branding':{'checkin':'#888888','primary':'#999999','closed':'#AAAAAA'}}"), mid);
        // Hex strings become ints with full alpha, so #444444 reads as 0xFF444444.
        assertEquals(0xFF444444, (int) top.primaryOrCheckIn);
        assertNull(top.partner);
        // leaf's own checkin #888888 loses to the checkin override at top, which holds through mid
        // down to leaf.
        assertEquals(0xFF444444, (int) leaf.checkIn);
        // mid's primary override, #777777, beats both mid's and leaf's branding primary.
        assertEquals(0xFF777777, (int) mid.primaryOrCheckIn);
        assertEquals(0xFF777777, (int) leaf.primaryOrCheckIn);
        assertTrue(leaf.serviceMultiSelect);
        // leaf's partner is not mid's #123456, and its comingSoon is top's not-available colour
        // rather than mid's comingsoon. mid gets top's closed, while leaf's own closed wins over
        // it.
        assertEquals(0xFF292929, (int) leaf.partner);
        assertEquals(0xFF222222, (int) leaf.comingSoon);
        assertEquals(0xFF333333, (int) mid.closed);
        assertEquals(0xFFAAAAAA, (int) leaf.closed);
        // With no servicemultiselect anywhere the flag is false, and a chain with no checkin
        // leaves partner null.
        LocationConfig bare = new LocationConfig(new JSONObject("{}"), null);
        assertFalse(bare.serviceMultiSelect);
        assertNull(new LocationConfig(new JSONObject("{}"), bare).partner);
    }

    // textoption "lowercase" in any case lowercases applyOverride; an overridden textoption keeps the parent's case
    @Test
    public void textCase() throws Exception {
        Branding low = b("{" + ROOT + ",'textoption':'LowerCase'}}", null);
        // LowerCase matches without regard to case; null passes through as null.
        assertEquals("check in", low.applyOverride("Check In"));
        assertNull(low.applyOverride(null));
        // textoption normal under override does not undo the parent's lowercase. normal under
        // branding keeps the text as given, and an empty child does not inherit the lowercase
        // either.
        assertEquals("check in", b("{'override':{'textoption':'normal'}}", low).applyOverride("Check In"));
        assertEquals("Check In", b("{'branding':{'textoption':'normal'}}", low).applyOverride("Check In"));
        assertEquals("Check In", b("{}", low).applyOverride("Check In"));
    }
}
