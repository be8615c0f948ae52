/*
 * Walks the check-in screens end to end against the server for each kind of store. Each test opens
 * CheckIn for one store id through the CheckInFlow rule and moves on with flow.next, which checks
 * the step label and button text before clicking. Fields are reached by their 100 + n view ids.
 * Most tests end by checking that the confirmation shows the wait the server holds for the new
 * check-in.
 */
package com.talratia.activities;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.talratia.activities.CheckInFlow.background;
import static com.talratia.activities.CheckInFlow.text;
import static com.talratia.activities.CheckInFlow.tick;
import static com.talratia.activities.CheckInFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.ListView;
import android.widget.TextView;

import com.talratia.HttpRunner;
import com.talratia.purehealth.R;
import com.talratia.views.CheckInDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(HttpRunner.class)
public class CheckInTest {
    @Rule public CheckInFlow flow = new CheckInFlow();

    // One-service store: the name field takes text; an empty name, then a short phone number are refused with the error background; then it checks in.
    @Test
    public void oneServiceRefusesMistakesThenChecksIn() throws Exception {
        CheckIn a = flow.open(109);
        // TYPE_MASK_CLASS keeps only the input class, so flags such as capitalisation do not
        // affect the comparison.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) a.findViewById(101)).getInputType() & InputType.TYPE_MASK_CLASS);
        a.findViewById(R.id.checkin_button).performClick();
        assertEquals(R.drawable.round_edit_text_error, background(a, 101));
        type(a, 1, "Ann Lee");
        type(a, 2, "12345");
        a.findViewById(R.id.checkin_button).performClick();
        // Errors are worked out again on each click: the name's error outline is cleared once it
        // is filled, and only the phone is marked.
        assertEquals(R.drawable.round_edit_text, background(a, 101));
        assertEquals(R.drawable.round_edit_text_error, background(a, 102));
        assertNull(shadowOf(a).getNextStartedActivity());
        type(a, 2, "2175550123");
        // With a single step the button reads Check In and the label carries no step count.
        flow.assertWait(flow.next(a, "Check In", "Your Information", CheckInConfirmation.class));
        assertEquals(1, flow.app.getNumCheckIns());
    }

    // Several services: two ticked; with fine location granted the background-location dialog comes first and ends in check-in.
    @Test
    public void twoServicesThenCheckInDialog() throws Exception {
        // With fine location already granted, the check-in dialog goes on to ask for background
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        CheckIn a = flow.open(101);
        type(a, 1, "Ann Lee");
        SelectService s = flow.next(a, "Continue", "Step 1 of 2 - Your Information", SelectService.class);
        tick(s, 0, 1);
        assertEquals("Step 2 of 2 - Choose Services", text(s, R.id.step_label));
        s.findViewById(R.id.checkin_button).performClick();
        ((CheckInDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.checkin_dialog_allow).performClick();
        PermissionsRequest request = shadowOf(s).getLastRequestedPermission();
        assertEquals(ACCESS_BACKGROUND_LOCATION, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(s).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        // The grant is set on the shadow app first so that later permission checks agree with the
        // result passed here; 0 is PERMISSION_GRANTED.
        s.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        CheckInConfirmation c = flow.follow(s, CheckInConfirmation.class);
        // Each ticked service became a product, and location tracking was switched on for the
        // guest.
        assertEquals(2, flow.app.getProducts().size());
        assertTrue(flow.app.getGuest().isLocationEnabled());
        flow.assertWait(c);
    }

    // Choose-employee store: a birth date picked, then an employee, then a service.
    @Test
    public void employeeThenService() throws Exception {
        CheckIn a = flow.open(102);
        // open waits only for locations, so employees are awaited separately before an employee is
        // picked.
        CheckInFlow.await(() -> flow.store.hasEmployees());
        type(a, 1, "Ann");
        type(a, 2, "Lee");
        // Field 4 opens a date picker; month 0 is January, which gives the 1990-01-05 asserted
        // below.
        a.findViewById(104).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the picker's button posted before the next screen is entered.
        ShadowLooper.idleMainLooper();
        SelectEmployee e = flow.next(a, "Continue", "Step 1 of 3 - Your Information", SelectEmployee.class);
        tick(e, 1);
        SelectService s = flow.next(e, "Continue", "Step 2 of 3 - Choose a Provider", SelectService.class);
        tick(s, 0);
        // On the last of several steps the button reads Finish Check-In, unlike the single-step
        // Check In.
        CheckInConfirmation c = flow.next(s, "Finish Check-In", "Step 3 of 3 - Choose Services", CheckInConfirmation.class);
        assertEquals(211, flow.app.getEmployeeRequest().getCustomerId());
        assertEquals("1990-01-05", flow.app.getGuest().getAttributes().get("birthDate"));
        flow.assertWait(c);
    }

    // Appointment store: a service, then a time picked from the stand-in's free times.
    @Test
    public void appointmentTimePicked() throws Exception {
        CheckIn a = flow.open(103);
        type(a, 1, "Ann Lee");
        SelectService s = flow.next(a, "Continue", "Step 1 of 3 - Your Information", SelectService.class);
        tick(s, 0);
        SelectAppointment t = flow.next(s, "Continue", "Step 2 of 3 - Choose Services", SelectAppointment.class);
        tick(t, 1);
        // The chosen row's text is read before leaving, because the confirmation shows that time
        // where a wait would be.
        TextView row = ((ListView) t.findViewById(R.id.select_list)).getChildAt(1).findViewById(R.id.select_row_text);
        CheckInConfirmation c = flow.next(t, "Finish Check-In", "Step 3 of 3 - Choose a Time", CheckInConfirmation.class);
        assertEquals(row.getText().toString(), text(c, R.id.wait_estwaitmin));
        assertEquals(0, flow.visit().getInt("status"));
    }

    // Custom fields: the steppers read + and −; two steps up and one down leave one guest name pair, which must be
    // filled and outlive a restart.
    @Test
    public void guestCountAddsGuestNames() throws Exception {
        CheckIn a = flow.open(104);
        type(a, 1, "Ann");
        type(a, 2, "Lee");
        assertEquals("+", text(a, R.id.field_tag_plus));
        assertEquals("−", text(a, R.id.field_tag_minus));
        // Two plus clicks and one minus click giving 2 means the count starts at 1.
        a.findViewById(R.id.field_tag_plus).performClick();
        a.findViewById(R.id.field_tag_plus).performClick();
        a.findViewById(R.id.field_tag_minus).performClick();
        assertEquals("2", text(a, R.id.field_tag_value));
        // The base form takes views 101 to 106 (the store lists six fields, checked below) and the
        // one guest pair takes 107 and 108, so nothing exists at 109.
        assertNull(a.findViewById(109));
        a.findViewById(R.id.checkin_button).performClick();
        assertEquals(R.drawable.round_edit_text_error, background(a, 107));
        type(a, 7, "Guest");
        type(a, 8, "Guest");
        // recreate runs the screen through save and restore; the count and the typed guest name
        // must survive it, and the store's own field list stays at six, so the added pair never
        // enters it.
        a = (CheckIn) flow.shown.recreate().get();
        assertEquals("2", text(a, R.id.field_tag_value));
        assertEquals("Guest", text(a, 108));
        assertEquals(6, flow.store.getFormFields("PureHealth").size());
        flow.assertWait(flow.next(a, "Check In", "Your Information", CheckInConfirmation.class));
        // The second guest's last name is sent under lastName2.
        assertEquals("Guest", flow.app.getGuest().getAttributes().get("lastName2"));
    }

    // A store closing within 30 minutes warns first; Continue goes on to check in.
    @Test
    public void closingSoonWarns() throws Exception {
        // Hour 21 replaces the rule's 10: at 21:40:30, closing at 22:00 is 19 min 30 s away, shown
        // as 19 minutes.
        CheckInFlow.at(21);
        CheckIn a = flow.open(104);
        type(a, 1, "Ann");
        type(a, 2, "Lee");
        a.findViewById(R.id.checkin_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clinic Closing Soon", shadowOf(dialog).getTitle().toString());
        assertEquals("This clinic closes in 19 minutes, at 10:00 PM. Please arrive prior to closing time.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        flow.assertWait(flow.follow(a, CheckInConfirmation.class));
    }
}
