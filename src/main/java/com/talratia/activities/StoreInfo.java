/*
 * Builds the detail screen for the current store: name, address, a weekly hours table, a status
 * message, and directions and call buttons. onCreate fills in the text once from the inherited
 * store, while onResume reapplies the brand colour each time the screen becomes visible. Both the
 * status message and the visibility of the hours block depend on status codes. These are read
 * through matchesStatus, which compares a code with either the store's estimated wait time or its
 * state flag.
 */
package com.talratia.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talratia.model.AppUtils;
import com.talratia.model.Branding;
import com.talratia.model.HtmlText;
import com.talratia.model.OpenHours;
import com.talratia.purehealth.R;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public class StoreInfo extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storeinfo);

		setTitle(store.getBrandName());

		setViewText(R.id.info_storename, store.getName());
		setViewText(R.id.info_address, store.formatAddress());
		fillHours(R.id.info_hourslabels, R.id.info_openhours, R.id.info_dashhours, R.id.info_closehours);

		loadBusinessHours();
		loadInfoMessages();

		setTextResource(R.id.button1, R.string.directionsbtn_text);
		Button buttonCall = (Button)findViewById(R.id.button2);
		String phone = store.getPhone();
		buttonCall.setText(phone);
		// hide the call button for this brand when status is -11, or when there is no phone number
		boolean shouldHideDynacareCall = store.getBrandName().contains("Dynacare") && isStatusMinus11();
		// Inside the brackets the regex accepts only zeros and non-digits, so an empty number or
		// one like (000) 000-0000 hides the button, while any nonzero digit keeps it visible.
		if(shouldHideDynacareCall || phone.matches("[0[^\\d]]*"))
			buttonCall.setVisibility(View.GONE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Branding brand = getBranding();
		// One brand colour tints the store name, both button backgrounds (multiplied into the
		// existing drawable) and the call button's text states; doing it here reapplies it on
		// every resume.
		int buttonColor = brand.overrides.primaryOrCheckIn;

		TextView tv = (TextView)findViewById(R.id.info_storename);
		tv.setTextColor(buttonColor);

		Button button = (Button)findViewById(R.id.button1);
		button.setText(brand.applyOverride(button.getText().toString()));
		Drawable background = button.getBackground();
		background.setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
		button = (Button)findViewById(R.id.button2);
		background = button.getBackground();
		background.setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
		button.setTextColor(AppUtils.makeColorStateList(buttonColor));
	}

	private void fillHours(int dayLabelView, int openHourView, int timeDashView, int closeHourView)
	{
		// getWeekdays is indexed by the Calendar day constants 1 to 7, so the loop starts at 1 and
		// passes the same index to getHoursForCalendarDay; index 0 is not a weekday.
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		String[] weekDays = symbols.getWeekdays();

		StringBuilder dayLabels = new StringBuilder();
		StringBuilder openHours = new StringBuilder();
		StringBuilder dashHours = new StringBuilder();
		StringBuilder closeHours = new StringBuilder();

		for(int i = 1; i <= 7; i++) // iterate weekdays
		{
			dayLabels.append('\n');
			dayLabels.append(weekDays[i]);
			dayLabels.append(':');

			OpenHours openHour = store.getHoursForCalendarDay(i);
			// The four columns stay aligned line for line: a closed day writes blank open and dash
			// cells and puts the Closed text in the close column.
			boolean isClosed = openHour.isClosedAllDay();

			openHours.append('\n');
			openHours.append(isClosed ? "" : AppUtils.formatTime(openHour.getOpenTime()));
			dashHours.append('\n');
			dashHours.append(isClosed ? "" : "-");
			closeHours.append('\n');
			closeHours.append(isClosed ? getString(R.string.Closed) : AppUtils.formatTime(openHour.getCloseTime()));
		}

		setViewText(dayLabelView, dayLabels.substring(1)); // strip leading \n
		setViewText(openHourView, openHours.substring(1));
		setViewText(timeDashView, dashHours.substring(1));
		setViewText(closeHourView, closeHours.substring(1));
	}

	/**
	 * Tests status conditions in a fixed priority order, first match winning, and keeps the
	 * brand's business hours message when none matches. isClosingRightNow comes before
	 * isStatusMinus6 and isAvailableRightNow before isStatusMinus13 because each is a narrower
	 * case of the other. For example, with status -6, 10 minutes until close and 15 unavailable
	 * before closing, the closing-right-now message is used; with 20 minutes until close the
	 * closing-soon message is used.
	 */
	public void loadBusinessHours()
	{
		Branding brand = getBranding();
		String businessHours = brand.getBusinessHoursMessage();

		if(store.isCheckInDisabled())
		{
			businessHours = brand.getCheckinDisabledMessage();
		}
		else if(isStatusMinus1())
		{
			businessHours = brand.getUnavailableMessage();
		}
		else if(isStatusMinus2())
		{
			businessHours = brand.getClosedMessage();
		}
		else if(isStatusMinus3())
		{
			businessHours = brand.getViewDetailsMessage();
		}
		else if(isStatusMinus4())
		{
			businessHours = brand.getComingSoonMessage();
		}
		else if(isStatusMinus5())
		{
			businessHours = brand.getClosedMessage();
		}
		else if(isClosingRightNow())
		{
			businessHours = brand.getClosingRightNowMessage(store.getMinutesUnavailableBeforeClosing());
		}
		else if(isStatusMinus6())
		{
			businessHours = brand.getClosingSoonMessage(store.getMinutesUnavailableBeforeClosing());
		}
		else if(isStatusMinus7())
		{
			businessHours = brand.getWaitlistFullMessage();
		}
		else if(isStatusMinus8())
		{
			businessHours = brand.getLunchBreakMessage();
		}
		else if(isStatusMinus11())
		{
			businessHours = brand.getByAppointmentMessage();
		}
		else if(isStatusMinus12())
		{
			businessHours = brand.getPartnerMessage();
		}
		else if(isAvailableRightNow())
		{
			businessHours = brand.getAvailableRightNowMessage(store.getMinutesUnavailableAfterOpening());
		}
		else if(isStatusMinus13())
		{
			businessHours = brand.getAvailableSoonMessage(store.getMinutesUnavailableAfterOpening());
		}
		else if(isStatusMinus14())
		{
			businessHours = brand.getByApptWalkInMessage();
		}

		Spanned text = toSpanned(businessHours);

		TextView view = (TextView)findViewById(R.id.info_business_hours);
		// The movement method makes links in the parsed HTML tappable.
		view.setMovementMethod(LinkMovementMethod.getInstance());
		view.setText(text);
	}

	/**
	 * The emergency text, or status -4 even with no text, takes over the panel and hides the
	 * weekly hours and the footer. Otherwise the hours are shown, the store message reuses the
	 * same primary view, and the footer is shown only when it has text.
	 */
	public void loadInfoMessages()
	{
		Spanned primaryMessage = toSpanned(store.getEmergencyText());
		Spanned secondaryMessage = toSpanned(store.getMessage());
		Spanned footerMessage = toSpanned(store.getHoursFooter());

		TextView primaryView = (TextView)findViewById(R.id.info_message);
		primaryView.setMovementMethod(LinkMovementMethod.getInstance());
		TextView footerView = (TextView)findViewById(R.id.info_footer);
		footerView.setMovementMethod(LinkMovementMethod.getInstance());
		TextView weekHoursTitleView = (TextView) findViewById(R.id.info_hours_title_textView);
		LinearLayout weekHoursAll = (LinearLayout) findViewById(R.id.info_hours_layout);

		// A message counts as present only if it is non-null and its rendered text is non-empty,
		// so markup that renders to nothing is treated as absent.
		boolean hasPrimaryMessage = !(primaryMessage == null || primaryMessage.toString().isEmpty());
		boolean hasSecondaryMessage = !(secondaryMessage == null || secondaryMessage.toString().isEmpty());
		boolean hasFooterMessage = !(footerMessage == null || footerMessage.toString().isEmpty());

		if(hasPrimaryMessage || isStatusMinus4())
		{
			if(hasPrimaryMessage)
			{
				primaryView.setVisibility(View.VISIBLE);
				primaryView.setText(primaryMessage);
			}
			else
			{
				primaryView.setVisibility(View.GONE);
			}

			// INVISIBLE rather than GONE keeps the hours block's space in the layout.
			weekHoursTitleView.setVisibility(View.INVISIBLE);
			weekHoursAll.setVisibility(View.INVISIBLE);

			footerView.setVisibility(View.GONE);
		}
		else
		{
			weekHoursTitleView.setVisibility(View.VISIBLE);
			weekHoursAll.setVisibility(View.VISIBLE);

			if(hasSecondaryMessage)
			{
				primaryView.setVisibility(View.VISIBLE);
				primaryView.setText(secondaryMessage);
			}
			else
			{
				primaryView.setVisibility(View.GONE);
			}

			if(hasFooterMessage)
			{
				footerView.setVisibility(View.VISIBLE);
				footerView.setText(footerMessage);
			}
			else
			{
				footerView.setVisibility(View.GONE);
			}
		}
	}

	public Spanned toSpanned(String text)
	{
		// Null passes through as null, which loadInfoMessages treats as no message; other text is
		// parsed as HTML and rendered against the current store.
		return text == null ? null : HtmlText.parse(text).toSpanned(store);
	}

	/**
	 * Pattern for extracting phone extension
	 */
	private static final Pattern extPattern = Pattern.compile(" ext\\.? ?", Pattern.CASE_INSENSITIVE);

	public void onButton1(View v)
	{
		if(store == null)
		{
			return;
		}

		getApp().openMaps(this, store);
	}

	public void onButton2(View v)
	{
		String phone = store.getPhone();
		// Splitting at most once on ext, with an optional dot and space in any case, separates the
		// number from its extension. For example, (555) 010-0000 Ext. 12 becomes
		// tel:5550100000;12, with parentheses, spaces and dashes stripped from the number part
		// only.
		String[] split = extPattern.split(phone, 2);
		String number = "tel:" + split[0].replaceAll("[() -]", "");

		if(split.length > 1)
		{
			// append the extension
			number += ";" + split[1];
		}

		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(number));
		startActivity(intent);
	}

	// ============
	// Status Check
	// ============

	/**
	 * Check whether current status is equals -1
	 *
	 * @return true - equals -1
	 */
	boolean isStatusMinus1()
	{
		return matchesStatus(-1);
	}

	/**
	 * Check whether current status is equals -12
	 *
	 * @return true - equals -12
	 */
	boolean isStatusMinus12()
	{
		return matchesStatus(-12);
	}

	/**
	 * Check whether provided status is equals to current status
	 *
	 * @param status - status to check
	 * @return true - equals
	 */
	boolean matchesStatus(int status)
	{
		// Either field matching is enough, so a store can satisfy several status checks at once;
		// the order in loadBusinessHours then decides which message wins.
		return store.getCurrentEstimatedWaitTime() == status || store.getStateFlag() == status;
	}

	/**
	 * Check whether status is equals to -3
	 *
	 * @return true - equals -3
	 */
	boolean isStatusMinus3()
	{
		return matchesStatus(-3);
	}

	/**
	 * Check whether status is equals to -7
	 *
	 * @return true - equals -7
	 */
	boolean isStatusMinus7()
	{
		return matchesStatus(-7);
	}

	/**
	 * Check whether status is equals to -13 and minutes after open are in interval 0 <= minutes < minutesUnavailableAfterOpening
	 *
	 * @return true - equals -13 and minutes in interval, false - otherwise
	 */
	boolean isAvailableRightNow()
	{
		return isStatusMinus13() && store.getMinutesAfterOpen() >= 0 && store.getMinutesAfterOpen() < store.getMinutesUnavailableAfterOpening();
	}

	/**
	 * Check whether status is equals to -13
	 *
	 * @return true - equals -13
	 */
	boolean isStatusMinus13()
	{
		return matchesStatus(-13);
	}

	/**
	 * Check whether status is equals to -11
	 *
	 * @return true - equals -11
	 */
	boolean isStatusMinus11()
	{
		return matchesStatus(-11);
	}

	/**
	 * Check whether status is equals to -14
	 *
	 * @return true - equals -14
	 */
	boolean isStatusMinus14()
	{
		return matchesStatus(-14);
	}

	/**
	 * Check whether status is equals to -2
	 *
	 * @return true - equals -2
	 */
	boolean isStatusMinus2()
	{
		return matchesStatus(-2);
	}

	/**
	 * Check whether status is equals to -5
	 *
	 * @return true - equals -5
	 */
	boolean isStatusMinus5()
	{
		return matchesStatus(-5);
	}

	/**
	 * Check whether status is equals to -6 and minutes until close are in interval 0 < minutes <= minutesUnavailableBeforeClosing
	 *
	 * @return true - equals -6 and minutes in interval 0 < minutes <= minutesUnavailableBeforeClosing
	 */
	boolean isClosingRightNow()
	{
		return isStatusMinus6() && store.getMinutesUntilClose() > 0 && store.getMinutesUntilClose() <= store.getMinutesUnavailableBeforeClosing();
	}

	/**
	 * Check whether status is equals to -6
	 *
	 * @return true - equals -6
	 */
	boolean isStatusMinus6()
	{
		return matchesStatus(-6);
	}

	/**
	 * Check whether status is equals to -4
	 *
	 * @return true - equals -4
	 */
	boolean isStatusMinus4()
	{
		return matchesStatus(-4);
	}

	/**
	 * Check whether status is equals to -8
	 *
	 * @return true - equals -8
	 */
	boolean isStatusMinus8()
	{
		return matchesStatus(-8);
	}
}
