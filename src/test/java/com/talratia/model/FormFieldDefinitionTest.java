/*
 * Tests for FormFieldDefinition: the three built-in field sets and their localized text, parsing a
 * store's custom field array, and which set a Store hands out. The built-in loaders return shared
 * instances, as storeFieldSets checks with assertSame. Their text still follows the default Locale
 * at read time, so tests call Locale.setDefault and tearDown resets it to US.
 */
package com.talratia.model;

import static org.junit.Assert.*;

import com.talratia.HttpRunner;
import com.talratia.model.FormFieldDefinition.FieldType;
import com.talratia.model.FormFieldDefinition.FieldWidth;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HttpRunner.class)
public class FormFieldDefinitionTest {
    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    /**
     * Joins with | the first full field's label and placeholder, the first half field's label and
     * the fourth wait-list field's label, so one string covers all three sets for a Locale.
     */
    private static String texts() {
        FormFieldDefinition full = FormFieldDefinition.loadFullFields().get(0);
        return full.getLabel() + "|" + full.getPlaceholder() + "|" + FormFieldDefinition.loadHalfFields().get(0).getLabel()
                + "|" + FormFieldDefinition.loadWaitListFields().get(3).getLabel();
    }

    // the built-in sets, the three mended typeInfo strings included, give fr and es text and English from resources
    @Test
    public void builtInFieldsLocalize() {
        assertEquals("Name|First, Last|First Name|# Guests", texts());
        Locale.setDefault(Locale.CANADA_FRENCH);
        // The lists are shared instances, yet reading them again after the Locale change gives the
        // new language, so text is resolved when read, not when loaded.
        assertEquals("Nom|Prénom, Nom de famille|Prénom|# Clients", texts());
        Locale.setDefault(new Locale("es", "MX"));
        assertEquals("Nombre|Nombre, Apellido|Nombre|# Invitados", texts());
        // The fourth wait-list field, # Guests, is the one whose isNotGuestCount is false.
        assertFalse(FormFieldDefinition.loadWaitListFields().get(3).isNotGuestCount());
    }

    // custom fields sort by displayOrder (a repeat keeps the later), map codes and keys, -1 means no limit, typeInfo gives text and options
    @Test
    public void parseCustomFields() throws Exception {
        // There are four entries: a has displayOrder 3 and b has 2, while z and c share 1. c comes
        // later, so it replaces z, leaving three fields sorted c, b, a.
        List<FormFieldDefinition> l = FormFieldDefinition.parseFields(new JSONArray("[{displayOrder:3,displayType:9,name:a,"
                + "formField:{type:weird}},{displayOrder:2,displayType:1,name:b,formField:{type:select,label:B,maxLength:-1,"
                + "minLength:2,required:true,typeInfo:'{\"o\":[\"x\",\"y\"],\"small\":true,\"fr\":{\"l\":\"Bé\"}}'}},"
                + "{displayOrder:1,displayType:0,name:z,formField:{type:text}},{displayOrder:1,displayType:4,name:c,formField:{type:digits}}]"));
        assertEquals(3, l.size());
        FormFieldDefinition c = l.get(0), b = l.get(1), a = l.get(2);
        assertEquals("c", c.getName());
        // displayType 4 maps to BREAK_HALF and 1 to HALF, while the unknown 9 gives FULL and the
        // unknown type weird gives TEXT.
        assertEquals(FieldWidth.BREAK_HALF, c.getWidth());
        assertEquals(FieldType.DIGITS, c.getType());
        assertEquals(FieldWidth.FULL, a.getWidth());
        assertEquals(FieldType.TEXT, a.getType());
        assertEquals(FieldWidth.HALF, b.getWidth());
        // maxLength -1 becomes null, meaning no limit, while minLength 2 is kept.
        assertNull(b.getMaxLength());
        assertEquals(2, (int) b.getMinLength());
        // small comes from typeInfo, a JSON string nested inside the field; a has no typeInfo and
        // is not small.
        assertTrue(b.isRequired() && b.isSmall() && !a.isSmall());
        // The options o gain a leading empty entry before x and y.
        assertEquals(Arrays.asList("", "x", "y"), b.getOptions());
        assertEquals("B", b.getLabel());
        Locale.setDefault(Locale.FRENCH);
        // The fr object inside typeInfo supplies the label l for a French Locale; otherwise the
        // label is the plain B.
        assertEquals("Bé", b.getLabel());
    }

    // a store takes custom fields, or on a parse failure the default set: wait list for "Acme-Labs", half with birth date, else full
    @Test
    public void storeFieldSets() throws Exception {
        // This field has no name, so parsing the custom fields fails and the store falls back to
        // the full default set.
        Store bad = new Store();
        bad.setUseCustomFields(true);
        bad.setStoreFormFields(new JSONArray("[{displayOrder:1,displayType:0,formField:{type:text}}]"));
        assertSame(FormFieldDefinition.loadFullFields(), bad.getFormFields("PureHealth"));
        // A new store without custom fields gets the wait-list set for the brand Acme-Labs;
        // birth-date collection picks the half set.
        assertSame(FormFieldDefinition.loadWaitListFields(), new Store().getFormFields("Acme-Labs"));
        Store birth = new Store();
        birth.setCollectBirthDate(true);
        assertSame(FormFieldDefinition.loadHalfFields(), birth.getFormFields("PureHealth"));
    }
}
