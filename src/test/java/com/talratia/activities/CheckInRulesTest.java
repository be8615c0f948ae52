/*
 * Tests the rules of check-in form fields, their row layout, date bounds, step labels and error
 * answers. The first three build fields straight through CheckIn.FieldBuilder on a bare
 * TableLayout, handing each field the next view id from 101. The last two open a real CheckIn
 * screen through the CheckInFlow rule, whose server and clock offset are set up for every test,
 * including those that only build fields.
 */
package com.talratia.activities;

import static com.talratia.activities.CheckInFlow.text;
import static com.talratia.activities.CheckInFlow.type;
import static com.talratia.model.FormFieldDefinition.FieldType.*;
import static com.talratia.model.FormFieldDefinition.FieldWidth.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talratia.HttpRunner;
import com.talratia.model.AppUtils;
import com.talratia.model.FormFieldDefinition;
import com.talratia.model.FormFieldDefinition.FieldType;
import com.talratia.model.FormFieldDefinition.FieldWidth;
import com.talratia.purehealth.R;
import com.talratia.views.DateEditText;

import common.base.lib.app.data.Result;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HttpRunner.class)
public class CheckInRulesTest {
    @Rule public CheckInFlow flow = new CheckInFlow();
    TableLayout table = new TableLayout(RuntimeEnvironment.getApplication());
    CheckIn.FieldBuilder builder = new CheckIn.FieldBuilder(table, null);
    /**
     * Pre-incremented below, so the first field gets 101, the same id scheme as CheckInFlow's 100
     * + n.
     */
    int id = 100;

    CheckIn.FormField field(FieldWidth width, FieldType type, Integer min, Integer max, String minValue, String maxValue, boolean required, String typeInfo) {
        // The FormFieldDefinition constructor takes max before min, the reverse of this helper's
        // order.
        return builder.createField(new FormFieldDefinition(width, "Label", max, maxValue, min, minValue, "f", null, required, type, typeInfo), null, ++id);
    }

    CheckIn.FormField field(FieldType type, Integer min, Integer max, boolean required) {
        return field(FULL, type, min, max, null, null, required, null);
    }

    static boolean valid(CheckIn.FormField field, String text) {
        // The field's input filters act during setText, so isValid and getValue see the filtered
        // text, as the digit and name cases below show.
        field.getEditText().setText(text);
        return field.isValid();
    }

    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null once the latest dialog has been dismissed; with no dialog at all it throws.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    // Field rules: required and length bounds, e-mail form, phone digit counts, name and digit filters, stepper bounds, required box and choice, disabled fields.
    @Test
    public void fieldValidationRules() {
        assertFalse(valid(field(NAME, 1, 35, true), ""));
        assertTrue(valid(field(NAME, 1, 35, false), ""));
        assertFalse(valid(field(TEXT, 3, 35, true), "ab"));
        // The minimum is enforced ("ab" fails with 3) but an entry over the maximum is expected to
        // pass: eight characters with a maximum of 5.
        assertTrue(valid(field(TEXT, 3, 5, true), "abcdefgh"));
        assertFalse(valid(field(EMAIL, null, null, true), "ann@example"));
        assertFalse(valid(field(EMAIL, null, null, true), "ann@x@example.com"));
        assertTrue(valid(field(EMAIL, null, null, true), "ann@mail.example.com"));
        // With bounds 7 and 10 only the two ends pass: 7 and 10 digits are accepted, 5 and 8 are
        // refused. With bounds 10 and 10 a 7-digit number fails.
        assertFalse(valid(field(PHONE, 7, 10, false), "12345"));
        assertTrue(valid(field(PHONE, 7, 10, false), "5550123"));
        assertFalse(valid(field(PHONE, 7, 10, false), "21755501"));
        assertTrue(valid(field(PHONE, 7, 10, true), "2175550123"));
        assertFalse(valid(field(PHONE, 10, 10, true), "5550123"));
        CheckIn.FormField digits = field(DIGITS, 4, 4, false);
        // The digit filter drops the letter, leaving "123": three digits against the required
        // four, so the field is invalid.
        assertFalse(valid(digits, "12a3"));
        assertEquals("123", digits.getValue());
        CheckIn.FormField name = field(NAME, 1, 35, true);
        valid(name, "Ann-Marie!");
        // The name filter removed the hyphen and the exclamation mark and kept the letters.
        assertEquals("AnnMarie", name.getValue());
        // Stepper from 1 to 6: minus at 1 stays at 1, and setValue(9) followed by plus ends at the
        // maximum 6.
        CheckIn.FormField guests = field(HALF, NUMBER, 1, 1, "1", "6", true, null);
        guests.getContainer().findViewById(R.id.field_tag_minus).performClick();
        assertEquals(1, guests.getValue());
        guests.setValue(9);
        guests.getContainer().findViewById(R.id.field_tag_plus).performClick();
        assertEquals(6, guests.getValue());
        CheckIn.FormField box = field(CHECKBOX, null, null, true);
        assertFalse(box.isValid());
        ((CheckBox) box.getInputView()).setChecked(true);
        assertTrue(box.isValid());
        // The options come from the typeInfo JSON under "o".
        CheckIn.FormField choice = field(FULL, SELECT, null, null, null, null, true, "{\"o\":[\"Illness\",\"Injury\"]}");
        assertFalse(choice.isValid());
        ((Spinner) choice.getInputView()).setSelection(2);
        assertTrue(choice.isValid());
        assertEquals("Injury", choice.getValue());
        name.getEditText().setText("");
        // Disabling overrides the rules: a required, empty field is valid and reports no value.
        name.setFieldEnabled(false);
        assertTrue(name.isValid());
        assertNull(name.getValue());
    }

    // Row rules: halves share a row, a full field or the end closes an open half row with a filler, a break-half fills its own row, joined halves touch; labels are found.
    @Test
    public void rowLayoutRules() {
        for (FieldWidth width : new FieldWidth[]{HALF, HALF, FULL, HALF, FULL, BREAK_HALF, JOIN_RIGHT, JOIN_LEFT}) {
            field(width, TEXT, null, null, null, null, false, null);
        }
        assertEquals("Label", field(HALF, TEXT, null, null, null, null, false, null).getLabelView().getText().toString());
        // Closes the row that the HALF field above left open.
        builder.endRow();
        // Nine fields with endRow make seven rows: HALF HALF share one; FULL stands alone; the
        // next HALF is closed by the FULL after it with a filler (2), then that FULL alone;
        // BREAK_HALF fills its own row with a filler; JOIN_RIGHT and JOIN_LEFT share one; the last
        // HALF is closed by endRow with a filler.
        int[] columns = {2, 1, 2, 1, 2, 2, 2};
        assertEquals(columns.length, table.getChildCount());
        for (int i = 0; i < columns.length; i++) {
            assertEquals(columns[i], ((TableRow) table.getChildAt(i)).getChildCount());
        }
        // In the joined row the right-join field comes first. Zero padding on the inner sides and
        // one-sided rounded backgrounds on each container's second child make the two fields
        // touch.
        TableRow joined = (TableRow) table.getChildAt(5);
        LinearLayout right = (LinearLayout) joined.getChildAt(0), left = (LinearLayout) joined.getChildAt(1);
        assertEquals(0, right.getPaddingRight());
        assertEquals(0, left.getPaddingLeft());
        assertEquals(R.drawable.round_edit_text_right, shadowOf(right.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.round_edit_text_left, shadowOf(left.getChildAt(1).getBackground()).getCreatedFromResId());
    }

    // Date bounds: "PT0S" is today, "P<n>M" shifts by months, a day is that day, others no bound; the birth date field keeps to them.
    @Test
    public void dateBounds() {
        // Bounds are computed from the start of today, which is also parseDate's reference.
        Date today = DateEditText.startOfDay(new Date());
        Calendar day = Calendar.getInstance();
        day.setTime(today);
        day.add(Calendar.MONTH, -18);
        assertEquals(today, builder.parseDate("PT0S", today));
        assertEquals(day.getTime(), builder.parseDate("P-18M", today));
        // Units other than months and non-numeric counts both give null, meaning no bound.
        assertNull(builder.parseDate("P1Y", today));
        assertNull(builder.parseDate("PxM", today));
        // The fourth half-form field is the birth date; its bounds run from 1899-01-01 to today.
        CheckIn.FormField birth = builder.createField(FormFieldDefinition.loadHalfFields().get(3), null, ++id);
        DateEditText date = (DateEditText) birth.getEditText();
        assertEquals(AppUtils.parseDay("1899-01-01"), date.getMinDate());
        assertEquals(today, date.getMaxDate());
        date.setDate(today);
        assertTrue(birth.isValid());
        assertEquals(AppUtils.formatDay(today), birth.getValue());
        // Today itself passes, while tomorrow and 1898-12-31, each one day outside a bound, fail.
        day.setTime(today);
        day.add(Calendar.DAY_OF_MONTH, 1);
        date.setDate(day.getTime());
        assertFalse(birth.isValid());
        date.setDate(AppUtils.parseDay("1898-12-31"));
        assertFalse(birth.isValid());
    }

    // Steps: 1, with several services 2, choosing an employee 3, an appointment one more; the button says Continue before the last step, Check In for one step.
    @Test
    public void stepCountAndButtonText() throws Exception {
        CheckIn a = flow.open(103);
        assertEquals("Step 1 of 3 - Your Information", text(a, R.id.step_label));
        flow.store.setChooseEmployee(true);
        // The screen reads the shared store object, so each change is followed by refreshViews
        // before the label is read.
        a.refreshViews();
        assertEquals("Step 1 of 4 - Your Information", text(a, R.id.step_label));
        flow.store.setChooseEmployee(false);
        flow.store.setLocations(flow.store.getLocations().subList(0, 1));
        a.refreshViews();
        assertEquals("Step 1 of 2 - Your Information", text(a, R.id.step_label));
        assertEquals("Continue", text(a, R.id.checkin_button));
        // With a single step the label loses its "Step x of y" prefix and the button reads Check
        // In.
        flow.store.setAppointmentBased(false);
        a.refreshViews();
        assertEquals("Your Information", text(a, R.id.step_label));
        assertEquals("Check In", text(a, R.id.checkin_button));
    }

    // Error answers: the server's refusal shows its message; a malformed or failed answer the generic error; none records a check-in.
    @Test
    public void errorAnswers() throws Exception {
        CheckIn a = flow.open(106);
        type(a, 1, "Ann Lee");
        a.findViewById(R.id.checkin_button).performClick();
        // The refusal arrives asynchronously, so the test waits for the dialog that carries the
        // server's message.
        CheckInFlow.await(() -> "Online check-in is not available at this location.".equals(message()));
        String generic = a.getString(R.string.Your_request_could_not_be_completed_);
        // This answer has a ticket id but no estimatedWaitMinutes, which the check-in answers in
        // ConfirmationTest carry; it still ends in the generic error.
        a.handleStatusResponse(new Result<>(new JSONObject("{\"objectId\":{\"idSnapshot\":{\"id\":7}}}"), 106L));
        assertEquals(generic, message());
        // After the dismissal message() returns null, so the next assertion passes only if the
        // next answer shows a new dialog.
        ShadowDialog.getLatestDialog().dismiss();
        a.handleStatusResponse(new Result<>(new IOException("refused"), "PUT", 106L));
        assertEquals(generic, message());
        // None of the three answers started a screen or left the guest active.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(flow.app.getGuest().isActive());
    }
}
