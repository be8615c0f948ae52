/*
 * Builds and runs the personal-details step of check-in: a TableLayout form is generated from the
 * store's field definitions, validated, and its values saved to the guest before moving on.
 * FieldBuilder lays each definition out into table rows and columns and wraps the views in a
 * FormField, which reads, writes, validates and enables its input according to the field type.
 * Every FormField reports edits through one change listener that refreshes the screen, and
 * checkboxes enable or disable the fields named in their choices. Values travel as a name-keyed
 * map, from the guest's attributes or the saved "formValues" JSON into the fields and back out
 * through collectFormValues on save or check-in. Before check-in a near closing time may ask for
 * confirmation, and attemptCheckIn then routes to employee selection, service selection,
 * appointment times or the parent's flow.
 */
package com.talratia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.talratia.model.AppUtils;
import com.talratia.model.Branding;
import com.talratia.model.Customer;
import com.talratia.model.FormFieldDefinition;
import com.talratia.model.FormFieldDefinition.FieldType;
import com.talratia.model.HtmlText;
import com.talratia.model.LocationOption;
import com.talratia.model.Store;
import com.talratia.purehealth.R;
import com.talratia.views.DateEditText;
import com.talratia.views.PhoneEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Step 1 of the check-in flow; store, stepLabel, checkInButton and the check-in helpers used below
 * are inherited from CheckInWaitActivity.
 */
public class CheckIn extends CheckInWaitActivity {
	
	/**
	 * Live form fields in build order; LABEL definitions produce no entry, and guest name fields
	 * are appended or removed at the end as the guest count changes.
	 */
	private List<FormField> fields;
	
    
    //
    // // //  UI/UX helper methods
    //
    
    private static boolean hasInvalidChars(String text) {
        // True if any character falls outside letters, digits, period, apostrophe and space; an
        // empty string passes.
        return ! text.matches("[A-Za-z0-9.' ]*");
    }

    private static String stripInvalidChars(String text) {
        // Removes every character outside that same set, e.g. "O'Neil-Smith!" becomes
        // "O'NeilSmith".
        return text.replaceAll("[^A-Za-z0-9.' ]", "");
    }
    
    /**
     * Plain watcher that only forwards each edit to the field's change listener.
     */
    private static TextWatcher createFieldWatcher(final FormField field) {
        return new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                field.notifyChanged();
            }
        };
    }
    
    private static TextWatcher createDigitsWatcher(final FormField field) {
        return new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                String output = editable.toString().replaceAll("[^0-9]", "");
                // Replacing the text re-enters this watcher; on that pass input equals output, so
                // the listener fires once with the cleaned text and not for the rejected edit.
                // E.g. typing "12a" leaves "12".
                if (! input.equals(output))
                    editable.replace(0, editable.length(), output, 0, output.length());
                else
                    field.notifyChanged();
            }
        };
    }

    private static TextWatcher createNameWatcher(final FormField field) {
        return new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Same re-entry as the digits watcher: the stripped text comes back through here
                // as valid and only then notifies.
                if (hasInvalidChars(editable.toString())) {
                    String input = editable.toString();
                    String output = stripInvalidChars(input);
                    editable.replace(0, editable.length(), output, 0, output.length());
                }
                else {
                    field.notifyChanged();
                }
            }
        };
    }
    
    /**
     * Shows the unavailable message, opens StoreInfo and finishes this activity, so the user
     * leaves the check-in flow.
     */
    private void showUnavailableAndExit() {
        showMessage(getString(R.string.UnavailableMessageText));
        Intent i = new Intent(getApplicationContext(), StoreInfo.class);
        startActivity(i);
        finish();
    }

    // // //  Form field UI construction
    // // // ////////////////////////////////////////////////
	
	static class FormField {
		private final FormFieldDefinition definition;
		/**
		 * Column holding the label and input; its enabled flag is what isActive reports, so a
		 * disabled container hides the field from reading and validation.
		 */
		private final View container;
		/**
		 * View id given to text-style inputs such as plain text, phone and date; checkbox, select
		 * and number inputs use the shared field_tag_value id instead.
		 */
		private final int id;
		/**
		 * Single listener, set by buildFields, that edits, stepper clicks, checkbox changes and
		 * selection changes all reach through notifyChanged.
		 */
		private Runnable changeListener;
		
		FormField(FormFieldDefinition definition, View container, int id) {
			this.definition = definition;
			this.container = container;
			this.id = id;
		}
		
		/**
		 * Returns the view whose background shows the valid or error state; a NUMBER field has no
		 * view with the field's id, so this yields null and callers must allow for it.
		 */
		View getInputView() {
			if (getDefinition().getType() == FieldType.CHECKBOX || getDefinition().getType() == FieldType.SELECT)
				return getContainer().findViewById(R.id.field_tag_value);
			return getEditText();
		}
		
		EditText getEditText() {
			// Looks up the child carrying this field's own id, so checkbox, select and number
			// fields, whose inputs do not carry it, get null.
			return (EditText) getContainer().findViewById(id);
		}
		
		FormFieldDefinition getDefinition() { return definition; }
		
		Object getValue() {
			// Dates leave as a day string from AppUtils.formatDay so the value can go into the
			// saved map and come back through setValue's AppUtils.parseDay; other types pass
			// through as read.
			Object value = readValue();
			if (value != null && getDefinition().getType() == FieldType.DATE)
				return AppUtils.formatDay((Date) value);
			return value;
			
		}
		
		void setValue(Object value) {
			// Null values and disabled fields are ignored, and checkboxes are never set here, so a
			// checkbox keeps whatever state it already shows.
			if (value == null || ! isActive())
				return;
            FieldType type = getDefinition().getType();
            if(type == FieldType.CHECKBOX)
            	return;
			if (type == FieldType.DATE)
				((DateEditText)getEditText()).setDate(AppUtils.parseDay(value.toString()));
            else if (type == FieldType.NUMBER) {
            	// NUMBER values must arrive as Integer and are clamped to the definition's string
            	// bounds, e.g. with min "1" and max "4", 0 shows as 1 and 7 as 4; the upper bound
            	// is checked only when the lower one did not apply.
            	int intValue = (Integer) value;
            	Integer minValue = getDefinition().getMinValue() == null ? null : Integer.valueOf(getDefinition().getMinValue());
            	Integer maxValue = getDefinition().getMaxValue() == null ? null : Integer.valueOf(getDefinition().getMaxValue());
            	if (minValue != null && minValue > intValue)
            		intValue = minValue;
            	else if (maxValue != null && maxValue < intValue)
            		intValue = maxValue;
            	((TextView) getContainer().findViewById(R.id.field_tag_value)).setText(String.valueOf(intValue));
            }
            else if (type == FieldType.SELECT) {
            	Spinner spinner = ((Spinner) getContainer().findViewById(R.id.field_tag_value));
            	// Matches the value against the option list with equals; an unknown value leaves
            	// the spinner's selection unchanged.
            	int index = getDefinition().getOptions().indexOf(value);
            	if (index != -1)
            		spinner.setSelection(index);
            }
			else
		        getEditText().setText(value.toString());
		}
		
		Object readValue() {
			// Disabled fields read as null, which makes them pass isValid and drop out of
			// collectFormValues.
			if (! isActive())
				return null;
			FieldType type = getDefinition().getType();
			if (type == FieldType.DATE)
				return ((DateEditText)getEditText()).getDate();
			if (type == FieldType.NUMBER) {
				String text = ((TextView) getContainer().findViewById(R.id.field_tag_value)).getText().toString();
		        // An empty stepper shows no text and reads as null; any shown text is a number
		        // written by setValue.
		        return text.length() == 0 ? null : Integer.valueOf(text);
			}
			// A checkbox reads as a Boolean and a select as its selected option, which is null
			// when the spinner has no selection.
			if (type == FieldType.CHECKBOX)
				return ((CheckBox)getContainer().findViewById(R.id.field_tag_value)).isChecked();
			if (type == FieldType.SELECT)
				return ((Spinner) getContainer().findViewById(R.id.field_tag_value)).getSelectedItem();
			// All remaining types, PHONE included, read the EditText's raw text.
			return getEditText().getText().toString();
		}
		
		View getContainer() { return container; }
		
		boolean isValid() {
			// Inactive fields always pass.
			if (! isActive())
				return true;
			Object value = readValue();
			// An empty value passes only when the field is optional; non-empty values go on to the
			// type-specific checks below.
			if (value == null || value.toString().length() == 0)
				return ! getDefinition().isRequired();
			FieldType type = getDefinition().getType();
			if (type == FieldType.DATE) {
	            Date theDate = (Date) value;
	            DateEditText dateField = (DateEditText)getEditText();
				// Dates must fall within the picker's own min and max, both inclusive, which
				// createField derived from the definition.
				if (dateField.getMinDate() != null && dateField.getMinDate().after(theDate))
					return false;
				if (dateField.getMaxDate() != null && dateField.getMaxDate().before(theDate))
					return false;
			} else if (type == FieldType.NUMBER) {
				Integer intValue = (Integer) value;
				// Bounds are stored as strings and parsed on every check.
				if (getDefinition().getMinValue() != null && Integer.parseInt(getDefinition().getMinValue()) > intValue)
					return false;
				if (getDefinition().getMaxValue() != null && Integer.parseInt(getDefinition().getMaxValue()) < intValue)
					return false;
			} else if (type == FieldType.CHECKBOX) {
				// A required checkbox must be ticked.
				if (getDefinition().isRequired() && value != Boolean.TRUE)
					return false;
			} else if (type == FieldType.SELECT) {
				// A required select needs a non-empty String option.
				if (getDefinition().isRequired() && (! (value instanceof String) || ((String) value).isEmpty()))
					return false;
			} else {
				if (type == FieldType.EMAIL && ! value.toString().matches("^[^@]+@[^@.]+(\\.[^@.]+)+$")) {
					return false;
				}
	            int length = value.toString().length();
				if (type == FieldType.PHONE) {
					// For phones the length of PhoneEditText.getDigits() replaces the text length
					// and must be 7 or 10; that same count then faces the min and max length
					// checks.
					length = ((PhoneEditText)getEditText()).getDigits().length();
					if (length != 7 && length != 10) {
						return false;
					}
				}
				// Other types compare the string length, e.g. a max length of 35 rejects a
				// 36-character name.
				if (getDefinition().getMinLength() != null && getDefinition().getMinLength() > length) {
					return false;
				}
				if (getDefinition().getMaxLength() != null && getDefinition().getMaxLength() < length) {
					return false;
				}
			}
			return true;
		}
		
		void onStepperClick(View view) {
			// Steps the number by one, with an empty value counting as 0, e.g. minus on 2 gives 1
			// and plus on empty gives 1; setValue then clamps it. The listener is notified here
			// because the value TextView has no watcher.
			Integer value = (Integer) readValue();
			value = (value == null ? 0 : value) + (view.getId() == R.id.field_tag_minus ? -1 : 1);
			setValue(value);
			notifyChanged();
		}
		
		void notifyChanged() {
			if (changeListener != null)
				changeListener.run();
		}
		
		boolean isActive() {
			// Activity is read from the container's enabled flag, which setFieldEnabled keeps in
			// step with the input views.
			return getContainer().isEnabled();
		}
		
		void setFieldEnabled(boolean enabled) {
			getContainer().setEnabled(enabled);
			// Number fields toggle both stepper buttons; the value TextView itself is left as it
			// is.
			if (getDefinition().getType() == FieldType.NUMBER) {
				getContainer().findViewById(R.id.field_tag_plus).setEnabled(enabled);
				getContainer().findViewById(R.id.field_tag_minus).setEnabled(enabled);
			} else if (getDefinition().getType() == FieldType.CHECKBOX || getDefinition().getType() == FieldType.SELECT)
				getContainer().findViewById(R.id.field_tag_value).setEnabled(enabled);
			else {
				getEditText().setEnabled(enabled);
				// A disabled text input also loses its placeholder hint, which comes back when it
				// is enabled again.
				getEditText().setHint(enabled ? getDefinition().getPlaceholder() : null);
			}
		}
		
		void setChangeListener(Runnable runnable) {
			changeListener = runnable;
		}
		
		TextView getLabelView() {
			// May be null, since a full-width field with empty label text gets no label view.
			return (TextView) getContainer().findViewById(R.id.field_tag_label);
		}
	}
	
	/**
	 * Turns definitions into views inside the given table, keeping one row open so consecutive
	 * half-width fields share a TableRow, and numbering guest name fields after the ids
	 * buildFields used.
	 */
	static class FieldBuilder {
		private final TableLayout table;
		private final float density;
		/**
		 * Row still accepting a second column, or null when the next field must start a new row.
		 */
		TableRow currentRow;
		/**
		 * Last view id handed out; buildFields stores its final id here so guest fields created
		 * later continue from it.
		 */
		int nextId;
		/**
		 * Number of extra guest name pairs that exist, used to work out how many to add or remove
		 * when the guest count changes.
		 */
		int guestCount;
		private final CheckIn activity;
		
		FieldBuilder(TableLayout theTable, CheckIn activity) {
			table = theTable;
			density = table.getContext().getResources().getDisplayMetrics().density;
			this.activity = activity;
			// Starts from an empty table, so a rebuild never stacks on older rows.
			table.removeAllViews();
		}
		
		int dp(int dp) {
			// Converts dp to pixels with truncation, e.g. at density 2.0 dp(15) is 30 and at 1.5
			// dp(5) is 7.
			return (int) (((float) dp) * density);
		}
		
		LinearLayout getOrCreateColumn(FormFieldDefinition.FieldWidth width) {
			// Traced: HALF with no open row starts a row and keeps it open; a following HALF or
			// JOIN width fills that row and closes it; FULL always gets its own row; BREAK_HALF
			// with no open row gets a row plus an empty second column, so it stands alone at half
			// width.
			boolean useCurrentRow = currentRow != null && width != FormFieldDefinition.FieldWidth.FULL;
			// A new row stays open for the next field unless it is full width or a single half
			boolean keepRowOpen = currentRow == null && width != FormFieldDefinition.FieldWidth.FULL
					&& width != FormFieldDefinition.FieldWidth.BREAK_HALF;
			TableRow row = useCurrentRow ? currentRow : new TableRow(table.getContext());
			if (! useCurrentRow) {
				row.setPadding(dp(15), dp(5), dp(15), dp(5));
				table.addView(row);
			}
			// Must run before currentRow is reassigned below, because endRow pads whichever row
			// currentRow still points to; this case only arises for FULL widths.
			if (! useCurrentRow && currentRow != null)
				endRow();
			currentRow = keepRowOpen ? row : null;
			LinearLayout column = createColumn(row, width);
			if (! useCurrentRow && width == FormFieldDefinition.FieldWidth.BREAK_HALF)
				// We need two columns in this row, and make sure to end the row directly 
				createColumn(row, FormFieldDefinition.FieldWidth.BREAK_HALF);
			return column;
		}
		
		LinearLayout createColumn(TableRow row, FormFieldDefinition.FieldWidth width) {
			LinearLayout column = new LinearLayout(row.getContext());
			// Width 1 with weight 1 makes all columns in a row share the width equally instead of
			// sizing to their content.
			column.setLayoutParams(new TableRow.LayoutParams(1,
					TableRow.LayoutParams.WRAP_CONTENT, 1f));
			column.setOrientation(LinearLayout.VERTICAL);
			int left = dp(5), right = dp(5);
			// Joined widths drop the padding on the side facing their partner column so the two
			// inputs meet.
			if (width == FormFieldDefinition.FieldWidth.JOIN_RIGHT) {
				right = 0;
			} else if (width == FormFieldDefinition.FieldWidth.JOIN_LEFT) {
				left = 0;
			}
			column.setPadding(left, 0, right, 0);
			row.addView(column);
			return column;
		}

		void endRow() {
			if (currentRow != null) {
				// Create a dummy column to prevent the column from expanding to full-width
				createColumn(currentRow, FormFieldDefinition.FieldWidth.BREAK_HALF);
			}
		}
		
		RelativeLayout.LayoutParams createButtonParams(int buttonId) {
			// Stepper buttons are 30dp squares; plus is pinned to the right edge and minus sits
			// left of it with a 10dp gap, both centred on the value text.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp(30), dp(30));
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_BASELINE, R.id.field_tag_value);
			if (buttonId == R.id.field_tag_plus) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				params.addRule(RelativeLayout.LEFT_OF, R.id.field_tag_plus);
				params.rightMargin = dp(10);
			}
			return params;
		}
		
		Button createStepButton(RelativeLayout layout, int buttonId, View.OnClickListener listener) {
			// Both buttons share one listener; FormField.onStepperClick tells them apart by view
			// id.
			Button button = new Button(layout.getContext(), null, R.style.bold_text);
			button.setId(buttonId);
			button.setLayoutParams(createButtonParams(buttonId));
			button.setGravity(Gravity.CENTER);
			button.setText(buttonId == R.id.field_tag_plus ? R.string.Plus : R.string.Minus);
			button.setTextColor(Color.WHITE);
			button.setBackgroundResource(buttonId == R.id.field_tag_plus ? R.drawable.plussel : R.drawable.minussel);
			button.setOnClickListener(listener);
			layout.addView(button);
			return button;
		}
		
	    Date parseDate(String rel, Date today) {
	        // Bounds: null gives none, "PT0S" means today, "P<n>M" adds n months with negative n
	        // allowed, e.g. "P-216M" moves back 216 months, any other period gives null, and
	        // anything else is parsed as a day by AppUtils.parseDay.
	        if (rel == null)
	            return null;
	        if (rel.startsWith("P")) {
	            // Periods
	            if (rel.equals("PT0S"))
	                return today;
	            if (rel.endsWith("M")) {
	            	try {
		                int months = Integer.parseInt(rel.substring(1, rel.length() - 1));
		                Calendar calendar = GregorianCalendar.getInstance();
		                calendar.setTime(today);
		                calendar.add(Calendar.MONTH, months);
		                return calendar.getTime();
	            	} catch (NumberFormatException e) {
	            		return null;
	            	}
	            }
	            return null;
	        } else {
	            return AppUtils.parseDay(rel);
	        }
	    }
	    
	    /**
	     * Background for the normal state; JOIN widths get left- or right-specific variants
	     * matching their side of the pair.
	     */
	    static int getNormalBackground(FormFieldDefinition.FieldWidth width) {
	    	switch (width) {
	    	case JOIN_LEFT:
	    		return R.drawable.round_edit_text_left;
	    	case JOIN_RIGHT:
	    		return R.drawable.round_edit_text_right;
	    	default:
	    		return R.drawable.round_edit_text;
	    	}
	    }
	    
	    /**
	     * Error counterpart used by canCheckIn for invalid fields, chosen by the same width rule.
	     */
	    static int getErrorBackground(FormFieldDefinition.FieldWidth width) {
	    	switch (width) {
	    	case JOIN_LEFT:
	    		return R.drawable.round_edit_text_left_error;
	    	case JOIN_RIGHT:
	    		return R.drawable.round_edit_text_right_error;
	    	default:
	    		return R.drawable.round_edit_text_error;
	    	}
	    }
	    
	    void addMaxLength(EditText editText, int maxLength) {
            // Appends a LengthFilter after any filters already on the view instead of replacing
            // them.
            InputFilter[] fArray = editText.getFilters();
            InputFilter f = new InputFilter.LengthFilter(maxLength);
            InputFilter[] newFilters = new InputFilter[fArray.length + 1];
            System.arraycopy(fArray, 0, newFilters, 0, fArray.length);
			newFilters[fArray.length] = f;
            editText.setFilters(newFilters);
	    }
	    
	    void onStepChanged(FormField field, View view, Store store) {
	    	// Runs the step first so getValue below sees the new count.
	    	field.onStepperClick(view);
	    	// Special case: a changed guest count adds or removes the guest name fields when collecting multiple names
	    	if (field.getDefinition().getName().equals("guests") && store.isCollectMultipleNames()) {
	    		// The pair count is one less than the guests value, e.g. guests 3 gives 2, and
	    		// delta compares it with the pairs already built.
	    		int count = ((Integer)field.getValue()) - 1;
	    		createGuestFields(count, count - guestCount, store, true);
	    	}
	    }
	    
	    private void onFieldButtonClick(FormField field, Store store, View view) {
	    	onStepChanged(field, view, store);
	    }
	    
	    /**
	     * Records the new count, then returns the definitions it made; with create false nothing
	     * is built, which lets buildFields append them before its own loop.
	     */
	    List<FormFieldDefinition> createGuestFields(int newGuestCount, int delta, Store store, boolean create) {
	    	guestCount = newGuestCount;
	    	List<FormFieldDefinition> guestFields = new ArrayList<FormFieldDefinition>();
	    	if (delta == 0)
	    		return guestFields;
	    	if (delta > 0) {
	    		// Make first and last name fields for each added guest
		    	for (int step = 0 ; step < delta ; ++step) {
		    		// Guest numbers start at 2 and continue after existing pairs, e.g. going from
		    		// 1 to 3 pairs (delta 2) makes Guest 3 and Guest 4 with names name3/lastName3
		    		// and name4/lastName4.
		    		String count = String.valueOf(newGuestCount - delta + step + 2);
		    		// Both halves are required NAME fields with min length 1 and max 35; the last
		    		// argument carries the French label and hint as JSON.
		    		FormFieldDefinition firstNameField = new FormFieldDefinition(FormFieldDefinition.FieldWidth.HALF, "Guest " + count, 35, null, 1, null, "name" + count, "First name",
		    				true, FieldType.NAME, "{\"fr\":{\"l\":\"Invité " + count + "\",\"h\":\"Prénom\"}}");
		    		FormFieldDefinition lastNameField = new FormFieldDefinition(FormFieldDefinition.FieldWidth.HALF, "", 35, null, 1, null, "lastName" + count, "Last name",
		    				true, FieldType.NAME, "{\"fr\":{\"h\":\"Nom de famille\"}}");
		    		guestFields.add(firstNameField);
		    		guestFields.add(lastNameField);
		    		if (create) {
			    		// Ids continue from nextId, and the pair lands at the end of
			    		// activity.fields.
			    		activity.fields.add(createField(firstNameField, store, ++nextId));
			    		activity.fields.add(createField(lastNameField, store, ++nextId));
		    		}
		    	}
	    	} else {
	    		// Remove the last guest row and its two name fields
	    		table.removeViewAt(table.getChildCount() - 1);
	    		// One call removes the last table row and the last pair of fields; each stepper
	    		// click changes the count by one.
	    		activity.fields.remove(activity.fields.size() - 1);
	    		activity.fields.remove(activity.fields.size() - 1);
	    	}
	    	return guestFields;
	    }
	    
		FormField createField(FormFieldDefinition definition, Store store, int id) {
			FieldType fieldType = definition.getType();

			// Labels may hold markup parsed by HtmlText; the plain text is also used to spot guest
			// labels.
			Spanned label = HtmlText.parse(definition.getLabel()).toSpanned(null);
	    	// Special case: if this is a guest label, start a new row
	    	if (label.toString().matches("^Guest \\d+$")) {
	    		endRow();
	    		currentRow = null;
	    	}
	    	int foregroundColor = table.getContext().getResources().getColor(R.color.textcolor);
	    	// LABEL definitions become their own text row with clickable links and no FormField,
	    	// so the caller gets null and must skip it.
	    	if (fieldType == FieldType.LABEL) {
				TextView labelText = new TextView(table.getContext());
				labelText.setMovementMethod(LinkMovementMethod.getInstance());
				labelText.setId(R.id.field_tag_label);
				labelText.setLayoutParams(new TableRow.LayoutParams(1,
						TableRow.LayoutParams.WRAP_CONTENT, 1f));
				labelText.setText(label);
				labelText.setPadding(dp(20), dp(5), dp(20), dp(5));
				labelText.setMaxLines(Integer.MAX_VALUE);
				labelText.setTextColor(foregroundColor);
				TableRow row = new TableRow(table.getContext());
				row.addView(labelText);
				table.addView(row);
				endRow();
	    		currentRow = null;
				return null;
	    	}
			LinearLayout column = getOrCreateColumn(definition.getWidth());
			column.setSaveFromParentEnabled(false); // Values come back from "formValues"; fields share the field_tag_value id
			column.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			FormField field = new FormField(definition, column, id);
            View fieldView;
            
			// Only a full-width field with an empty label goes without a label view; half and
			// joined widths keep one even when its text is empty.
			if (! (definition.getWidth() == FormFieldDefinition.FieldWidth.FULL && (label == null || label.toString().isEmpty()))) {
				TextView labelText = new TextView(column.getContext(), null, R.style.bold_text);
				labelText.setMovementMethod(LinkMovementMethod.getInstance());
				labelText.setId(R.id.field_tag_label);
				labelText.setTextColor(foregroundColor);
				labelText.setText(label);
				labelText.setPadding(0, dp(5), 0, dp(5));
				// Labels are single line and ellipsized, so long text is cut rather than wrapped.
				labelText.setSingleLine();
				labelText.setEllipsize(TextUtils.TruncateAt.END);
				column.addView(labelText);
			}

            if(fieldType==FieldType.DATE){
            	DateEditText datePicker = new DateEditText(column.getContext(), null);
            	fieldView = datePicker;
            	// The date picker takes the field id, so getEditText finds it and readValue can
            	// cast it to DateEditText.
            	fieldView.setId(id);

            	Date today = DateEditText.startOfDay(new Date());
                // Bounds are computed from the start of today, e.g. a max of "PT0S" rules out
                // future dates.
                datePicker.setMinDate(parseDate(definition.getMinValue(), today));
                datePicker.setMaxDate(
                	parseDate(definition.getMaxValue(), today)
                );
                
                datePicker.setOnDateChangeListener((picker, oldDate, newDate) -> field.notifyChanged());

                column.addView(fieldView);
            } else if (fieldType == FieldType.NUMBER) {
                RelativeLayout box = new RelativeLayout(column.getContext());
                View.OnClickListener buttonListener = view -> onFieldButtonClick(field, store, view);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                TextView valueView = new TextView(box.getContext());
                valueView.setId(R.id.field_tag_value);
                valueView.setTextColor(foregroundColor);
                valueView.setLayoutParams(params);
                valueView.setPadding(dp(8), 0, 0, 0);
                box.addView(valueView);

                createStepButton(box, R.id.field_tag_plus, buttonListener);
                createStepButton(box, R.id.field_tag_minus, buttonListener);
                column.addView(box);
                // Starts the stepper at 0, which setValue raises to the definition's minimum when
                // one is set.
                field.setValue(0);
            } else {
                if (fieldType == FieldType.PHONE) {
                	PhoneEditText phoneField = new PhoneEditText(column.getContext(), null);
                    fieldView = phoneField;
                    fieldView.setId(id);
                    // A max length of 7 becomes an 8-character text limit, and a min length of 7
                    // or less allows short numbers.
                    if (definition.getMaxLength() != null && definition.getMaxLength() == 7)
                    	addMaxLength(phoneField, 8);
                	if (definition.getMinLength() != null && definition.getMinLength() <= 7)
                		phoneField.setAllowShortNumbers(true);
                    // Validity changes reported by the phone view count as edits for the change
                    // listener.
                    phoneField.setOptional(! definition.isRequired());
                    phoneField.setValidityChangeListener(new Runnable() {
						@Override
						public void run() {
                            field.notifyChanged();
						}
					});
                    column.addView(fieldView);
                } else if (fieldType == FieldType.CHECKBOX) {
                	CheckBox checkBox = new CheckBox(column.getContext());
                	fieldView = checkBox;
                	checkBox.setText(definition.getDescription());
    	        	checkBox.setTextColor(foregroundColor);
    	        	checkBox.setId(R.id.field_tag_value);
                	if (definition.isSmall())
                		checkBox.setTextSize(12f);
                    column.addView(fieldView);
                } else if (fieldType == FieldType.SELECT) {
                	Spinner spinner = new Spinner(column.getContext());
                	fieldView = spinner;
                	// Options are shown as strings; readValue returns the selected string and
                	// setValue searches this same list.
                	ArrayAdapter<String> adapter = new ArrayAdapter<String>(column.getContext(), android.R.layout.simple_spinner_item,
                			definition.getOptions());
                	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            		spinner.setAdapter(adapter);
            		spinner.setId(R.id.field_tag_value);
                	spinner.setBackgroundResource(getNormalBackground(definition.getWidth()));
                	spinner.setPadding(dp(8), dp(10), dp(8), dp(10));
        			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    					@Override
    					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            field.notifyChanged();
    					}

    					@Override
    					public void onNothingSelected(AdapterView<?> adapterView) {
    					}
    				});
        			// Being focusable lets focus traversal land on the spinner, and gaining focus
        			// while attached to a window opens its dropdown.
        			spinner.setFocusableInTouchMode(true);
        			spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        				@Override
        				public void onFocusChange(View view, boolean focusing) {
        					if (focusing && spinner.getWindowToken() != null)
        						spinner.performClick();
        				}
        			});
                    column.addView(fieldView);
                } else {
                    EditText editText = new EditText(column.getContext());
                    editText.setId(id);
                    // Max length is enforced while typing, on top of the check in isValid.
                    if (definition.getMaxLength() != null)
                        addMaxLength(editText, definition.getMaxLength());
                    int inputType;
                    // Digits and names get filtering watchers; email and other text only notify.
                    if (fieldType == FieldType.DIGITS) {
                    	editText.addTextChangedListener(createDigitsWatcher(field));
                        inputType = InputType.TYPE_CLASS_NUMBER;
                    } else if (fieldType == FieldType.EMAIL) {
                    	editText.addTextChangedListener(createFieldWatcher(field));
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    } else if (fieldType == FieldType.NAME) {
                    	editText.addTextChangedListener(createNameWatcher(field));
                    	inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    			InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    } else {
                    	editText.addTextChangedListener(createFieldWatcher(field));
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    }
                    editText.setInputType(inputType);
                    column.addView(editText);
                }
            }
            // Null for checkbox, select and number fields, so only text-style inputs get the hint,
            // background and padding here; selects set their own background above.
            EditText editText = field.getEditText();
            if (editText != null) {
            	editText.setSaveEnabled(false); // Values are restored from the saved "formValues" instead
	        	editText.setHint(definition.getPlaceholder());
	        	editText.setBackgroundResource(getNormalBackground(definition.getWidth()));
	        	editText.setPadding(dp(8), dp(10), dp(8), dp(10));
            }
			return field;
		}
	}
	
	/**
	 * Lets the watchers above override only afterTextChanged.
	 */
	private abstract static class SimpleTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
	}
	
	private TableLayout getFieldContainer() {
		return findViewById(R.id.checkin_field_container);
	}
	
	/**
	 * Matches by view identity against each checkbox field's field_tag_value view; null when no
	 * field owns the view.
	 */
	private FormField findCheckBoxField(List<FormField> fields, CheckBox view) {
		for (FormField field : fields) {
			if (field.getDefinition().getType() == FieldType.CHECKBOX && field.getContainer().findViewById(R.id.field_tag_value) == view)
				return field;
		}
		return null;
	}
	
	private List<LocationOption> getServices() {
		return store.getLocations();
	}
	
	private void onCheckInConfirmed(View view, DialogInterface dialog, int button) {
		// Skips this class's closing-time check and goes straight to the parent's check-in.
		super.checkMeIn(view);
	}
	
	private void onContainerFocusChange(View v, boolean gained) {
		if (! gained)
			return;
		// Dismiss the keyboard when the form container itself gains focus
		EditText firstField = null;
		// The first field that has an EditText serves only as a handle for dismissKeyboard; with
		// no such field the keyboard is left alone.
		for (FormField field : fields) { if (firstField == null) firstField = field.getEditText(); }
		if (firstField != null)
			dismissKeyboard(firstField);
	}
	
	private void refreshForm() {
		refreshViews();
	}
	
	private void onCheckBoxToggled(CompoundButton checkBox, boolean enabled) {
		onCheckBoxChanged((CheckBox) checkBox, enabled);
	}
	
	private void setLinkedFieldsEnabled(List<FormField> fields, FormField checkBox, boolean enabled) {
		// Choices list the typeInfoKeys of dependent fields; every other field whose key is listed
		// follows the checkbox's state, and a null or empty list changes nothing.
		List<String> choices = checkBox.getDefinition().getChoices();
		if (choices == null || choices.isEmpty())
			return;
		for (FormField otherField : fields) {
			if (otherField == checkBox || ! choices.contains(otherField.getDefinition().getTypeInfoKey()))
				continue;
			otherField.setFieldEnabled(enabled);
		}
	}

	@Override
	protected boolean canCheckIn(boolean focus) {
		if (! store.hasLocations()) {  // There is no service available any longer
			return false;
		}
		// Every field is checked rather than stopping at the first failure, so all backgrounds are
		// refreshed in one pass.
		boolean isValid = true;
		for (FormField field : fields) {
			if (field.isValid()) {
				// Valid fields return to the normal background, clearing any earlier error mark.
				if (field.getInputView() != null)
					field.getInputView().setBackgroundDrawable(ContextCompat.getDrawable(this, FieldBuilder.getNormalBackground(field.getDefinition().getWidth())));
			} else {
				// Errors are marked only when focus is asked for; focus goes to the first invalid
				// field, because isValid stays true only until the first failure.
				if (focus) {
					if (field.getInputView() != null) {
						field.getInputView().setBackgroundDrawable(ContextCompat.getDrawable(this, FieldBuilder.getErrorBackground(field.getDefinition().getWidth())));
						if (isValid)
							field.getInputView().requestFocus();
					}
				}
				isValid = false;
			}
		}
		return isValid;
	}

	protected void applyTranslations(Branding branding) {
		for (FormField field : fields) {
			TextView labelView = field.getLabelView();
			if (labelView == null)
				continue;
			// The current label text goes through branding.applyOverride, and NUMBER steppers are
			// tinted with the branding's primaryOrCheckIn color.
			labelView.setText(branding.applyOverride(labelView.getText().toString()));
			if (field.definition.getType() == FieldType.NUMBER) {
				View container = field.getContainer();
				tintDrawables(container.findViewById(R.id.field_tag_minus).getBackground(),
						container.findViewById(R.id.field_tag_plus).getBackground(), branding.overrides.primaryOrCheckIn);
			}
		}
	}
	
	protected void tintDrawables(Drawable drawable1, Drawable drawable2, int color) {
		// Both drawables must share the same structure, as drawable2 is cast and indexed like
		// drawable1. The default state gets the color and the focused and pressed states a darker
		// one, e.g. HSV value 1.0 becomes 0.8, and the original state is restored afterwards.
		if (drawable1 instanceof StateListDrawable) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			hsv[2] *= 0.8f;  // Darken
			int colorActive = Color.HSVToColor(hsv);
			int[] state = drawable1.getState();
			drawable1.setState(new int[0]);
			drawable2.setState(new int[0]);
			tintDrawables(drawable1.getCurrent(), drawable2.getCurrent(), color);
			drawable1.setState(new int[]{android.R.attr.state_focused});
			drawable2.setState(new int[]{android.R.attr.state_focused});
			tintDrawables(drawable1.getCurrent(), drawable2.getCurrent(), colorActive);
			drawable1.setState(new int[]{android.R.attr.state_pressed});
			drawable2.setState(new int[]{android.R.attr.state_pressed});
			tintDrawables(drawable1.getCurrent(), drawable2.getCurrent(), colorActive);
			drawable1.setState(state);
			drawable2.setState(state);
		} else if (drawable1 instanceof LayerDrawable) {
			// Layer lists tint only their first layer.
			tintDrawables(((LayerDrawable) drawable1).getDrawable(0), ((LayerDrawable) drawable2).getDrawable(0), color);
		} else if (drawable1 instanceof GradientDrawable) {
			((GradientDrawable) drawable1).setColor(color);
			((GradientDrawable) drawable2).setColor(color);
		}
	}

	protected Map<String, Object> collectFormValues() {
		// Keys are definition names; null values from empty or disabled fields are left out, so
		// such keys are absent rather than null.
		Map<String, Object> values = new HashMap<>(fields.size());
		for (FormField field : fields) {
			Object value = field.getValue();
			if (value != null)
				values.put(field.getDefinition().getName(), value);
		}
		return values;
	}
	
	protected List<FormField> buildFields(List<FormFieldDefinition> definitions, Map<String, Object> formValues) {
		// No saved map means a first build, seeded from the guest's stored attributes.
		boolean initial = formValues == null;
		if (initial) {
			formValues = getApp().getGuest().getAttributes();
		}
		List<FormField> fields = new ArrayList<>(definitions.size());
		FieldBuilder builder = new FieldBuilder(getFieldContainer(), this);
		EditText prevField = null;
		if (store.isCollectMultipleNames()) {
			// Guest name definitions are appended before fields are built so that saved values
			// such as name2 find a matching field. They go into a copy of Store's list.
			FormFieldDefinition numberField = definitions.stream().filter(field -> field.getName().equals("guests")).findFirst().orElse(null);
			if (numberField != null) {
				// A saved guests value of 3 adds two name pairs, so restored values such as name2
				// and name3 find matching fields.
				Object guestValue = formValues.get(numberField.getName());
				if (guestValue != null) {
					// Prepare guest fields, so the saved values can be assigned
					int guestCount = Integer.parseInt(guestValue.toString()) - 1;
					definitions = new ArrayList<>(definitions);
					definitions.addAll(builder.createGuestFields(guestCount, guestCount, store, false));
				}
			}
		}
		// Gathers the keys named by any definition's choices, so every definition must return a
		// list there, even an empty one; fields with those keys start disabled and are kept out of
		// the focus chain.
		List<String> linkedFieldNames = new ArrayList<>();
		for (FormFieldDefinition definition : definitions)
			linkedFieldNames.addAll(definition.getChoices());
		// Ids start at 101 and rise by one per definition, LABELs included, since the id is used
		// up before createField returns null.
		int id = 100;
		// Any edit in any field refreshes the whole screen through refreshForm.
		Runnable updateChoices = () -> {
            refreshForm();
        };
		for (FormFieldDefinition definition : definitions) {
			FormField field = builder.createField(definition, store, ++id);
			if (field == null)
				continue;
			// Saved state restores every field; on a first build, fields for which isNotGuestCount
			// is false keep their default.
			if (! initial || definition.isNotGuestCount())
				field.setValue(formValues.get(definition.getName()));
			fields.add(field);
			field.setChangeListener(updateChoices);
			EditText view = field.getEditText();
			if (view != null) {
				boolean disabled = linkedFieldNames.contains(definition.getTypeInfoKey());
				// Links keyboard next-focus to each following text-style field unless it is
				// checkbox-dependent; a dependent field still becomes the link source for the
				// field after it.
				if (prevField != null && ! disabled)
					prevField.setNextFocusDownId(id);
				prevField = view;
			}
		}
		// Guest fields added later continue numbering after the last id used here.
		builder.nextId = id;
		// Pads a trailing half-filled row.
		builder.endRow();
		CompoundButton.OnCheckedChangeListener checkBoxListener = (checkBox, enabled) -> onCheckBoxToggled(checkBox, enabled);
		for (FormField field : fields) {
			if (field.getDefinition().getType() == FieldType.CHECKBOX) {
				// Dependent fields start disabled, and only a later checkbox toggle through the
				// listener enables them.
				setLinkedFieldsEnabled(fields, field, false);
				CheckBox checkbox = (CheckBox) field.getContainer().findViewById(R.id.field_tag_value);
				checkbox.setOnCheckedChangeListener(checkBoxListener);
			}
		}
		return fields;
	}

	protected void onCheckBoxChanged(CheckBox checkBox, boolean enabled) {
		// Toggling enables or disables the checkbox's linked fields, then notifies so the screen
		// refreshes.
		FormField clickedField = findCheckBoxField(fields, checkBox);
		if (clickedField != null) {
			setLinkedFieldsEnabled(fields, clickedField, enabled);
			clickedField.notifyChanged();
		}
	}
	
	@Override
	public void checkMeIn(View view) {
        dismissKeyboard(view);

		// Within 0 to 30 minutes of closing the user must confirm first; negative values and
		// anything above 30 go straight to the parent, and 0 and 1 both read as "1 minute".
		if (store.getMinutesUntilClose() >= 0 && store.getMinutesUntilClose() <= 30) {
			String closingMinutes;
			if (store.getMinutesUntilClose() <= 1)
				closingMinutes = Math.max(1, store.getMinutesUntilClose()) + " minute";
			else
				closingMinutes = store.getMinutesUntilClose() + " minutes";
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AppUtils.capitalize(getBranding().getLocationType()) + " " + getString(R.string.Closing_Soon));
			builder.setMessage("This " + getBranding().getLocationType() + " closes in " + closingMinutes + ", at " + store.getTodayCloseTimeText() + ". Please arrive prior to closing time.");
			// Cancel only logs and dismisses, leaving the form as it is.
			builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
                System.out.println("cancel");
            });
			builder.setPositiveButton(getString(R.string.Continue), (dialog, which) -> {
                onCheckInConfirmed(view, dialog, which);
            });
			builder.show();
		} else {
			super.checkMeIn(view);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin);
		
		getHeaderView().setVisibility(View.VISIBLE);
		
		// Saved values come back from the JSON string written in onSaveInstanceState; null on a
		// fresh start.
		Map<String, Object> formValues = getApp().getMapFromBundle(savedInstanceState, "formValues", null);
		// The field list is assigned before the first refresh and before any change listener can
		// refresh the screen.
		fields = buildFields(store.getFormFields(getBranding().getCategory()), formValues);
		refreshViews();
		
		View container = findViewById(R.id.checkinlayout);
		// The outer layout is kept out of accessibility, while each field column is marked
		// important in createField.
		container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		container.setOnFocusChangeListener((v, gained) -> onContainerFocusChange(v, gained));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		applyTranslations(getBranding());
		
		// Only the first field that has an EditText is considered: it gets focus when empty, and
		// the loop stops there either way.
		for (FormField field : fields) {
			EditText editText = field.getEditText();
			if (editText == null)
				continue;
			if (editText.getText().toString().length() == 0)
				editText.requestFocus();
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Values are stored as one JSON string under "formValues", which onCreate reads back into
		// buildFields.
		savedInstanceState.putString("formValues", new JSONObject(collectFormValues()).toString());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected String getStepTitle() {
		return getBranding().getPersonalInfoLabel();
	}

	@Override
	protected int getCurrentStep() {
		return 1;
	}

	@Override
	protected String getLogTag() {
		return "CheckIn";
	}
	
	@Override
	protected void refreshViews() {
		super.refreshViews();
		updateStepLabel();
	}

	@Override
	protected void updateCheckInButton() {
		super.updateCheckInButton();
		// The button is always enabled after the parent's update.
		checkInButton.setEnabled(true);
	}

	@Override
	protected void attemptCheckIn() {
		// Form values are stored on the guest and persisted before any routing below.
		getApp().getGuest().setAttributes(collectFormValues());
		getApp().saveGuestState();
		// With employee choice on, SelectEmployee opens, or with no employees the user leaves;
		// otherwise the next available employee is requested and the service count decides:
		// several open SelectService, one is chosen directly, none leaves the flow.
		if (store.isChooseEmployee()) {
			if (store.hasEmployees()) {
				startActivityForResult(new Intent(this, SelectEmployee.class), 1);
				refreshViews();
			} else {
				showUnavailableAndExit();
			}
		} else {
			getApp().setEmployeeRequest(Customer.NEXT_AVAILABLE);
			if (getServices().size() > 1) {
				startActivityForResult(new Intent(this, SelectService.class), 1);
				refreshViews();
			}
			else if (getServices().size() == 1) {
				getApp().setProducts(Collections.singleton(getServices().get(0)));
				if (store.isAppointmentBased()) {
					// Appointment-based stores fetch times for the single service; others continue
					// with the parent's check-in.
					fetchAppointmentTimes(-1L, Arrays.asList(getServices().get(0).getId()));
				} else {
					super.attemptCheckIn();
				}
			} else {
				showUnavailableAndExit();
			}
		}
	}
	
	@Override
    protected void updateStepLabel() {
		super.updateStepLabel();
		// An empty personal-info label hides the step label entirely.
		if (getStepTitle().isEmpty()) {
			stepLabel.setVisibility(View.GONE);
		}
	}
}
