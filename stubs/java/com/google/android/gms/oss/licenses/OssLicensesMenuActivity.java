// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity, which no registry here serves:
// only setActivityTitle(String) and the activity, listing the libraries the app ships with their
// licences.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {
    /**
     * The library's activity lists the licences its build plugin collects and opens a licence's
     * text on tap. This list is fixed, and tapping an entry does nothing.
     */
    private static final String[] LIBRARIES = {
            "AndroidX (AppCompat, Core, Fragment, Lifecycle, RecyclerView, Room, ViewPager2…): Apache License 2.0",
            "Material Components for Android: Apache License 2.0",
            "Firebase Cloud Messaging and Google Play services: Android Software Development Kit License",
            "Firebase Common, Installations and Data Transport, javax.inject: Apache License 2.0",
            "OkHttp and Okio: Apache License 2.0",
            "Kotlin Standard Library: Apache License 2.0",
    };
    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null)
            setTitle(activityTitle);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
