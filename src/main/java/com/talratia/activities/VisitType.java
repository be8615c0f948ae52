/*
 * Lists the visit types from the service info's filters and stores the one the user picks before
 * opening LocatorActivity. onCreate first checks the saved guest: an active check-in with a filter
 * type made less than six hours ago restores that type and goes straight to the locator.
 */
package com.talratia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talratia.model.QueueEntry;
import com.talratia.purehealth.R;

import java.util.List;

public class VisitType extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.visittype);
        getHeaderView().setVisibility(View.INVISIBLE);
        setTitle(R.string.Visit_Type_Title);
        setupVisitTypeList();

        QueueEntry guest = getApp().getGuest();
        if(guest != null && guest.isActive() && guest.getFilterType() != null && !guest.getFilterType().isEmpty()) {
            // 60*60*6*1000 is 21,600,000 ms, six hours; a check-in that old or older leaves the
            // user on this list to choose again.
            long maxDuration = 60 * 60 * 6 * 1000;
            long curDuration = System.currentTimeMillis();
            if(guest.getCheckInTime() + maxDuration > curDuration) {
                getApp().currentVisitType = guest.getFilterType();
                Intent intent = new Intent(getApplicationContext(), LocatorActivity.class);
                // This screen is not finished, so Back from the locator returns to the list.
                startActivity(intent);
            }
        }
    }

    private void setupVisitTypeList() {
        final List<String> visitTypes = getApp().getInfoFor(null).getServiceFilters(null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.visittype_listview, visitTypes);
        ListView listView = (ListView) findViewById(R.id.visitTypeListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows this same list, so the clicked position indexes straight into
                // it.
                getApp().currentVisitType = visitTypes.get(position);
                Intent intent = new Intent(getApplicationContext(), LocatorActivity.class);
                startActivity(intent);
            }
        });
    }
}
