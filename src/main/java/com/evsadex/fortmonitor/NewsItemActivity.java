/*
 * Shows one news item on its own screen. open packs the item's title, timestamp and text into the
 * launching intent as extras, and onCreate reads those extras back into three text views,
 * formatting the time and rendering the text as HTML.
 */
package com.evsadex.fortmonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.evsadex.fortmonitor.backend.data.NewsItem;

public class NewsItemActivity extends BaseActionBarBackActivity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TIME = "time";
    private static final String EXTRA_TEXT = "text";

    public static void open(Context context, NewsItem item) {
        context.startActivity(new Intent(context, NewsItemActivity.class)
                .putExtra(EXTRA_TIME, item.timestamp)
                .putExtra(EXTRA_TITLE, item.title)
                .putExtra(EXTRA_TEXT, item.text));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_item);

        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.time)).setText(getDateTimeFormatter().formatDateTime(getIntent().getLongExtra(EXTRA_TIME, 0)));
        ((TextView) findViewById(R.id.text)).setText(Html.fromHtml(getIntent().getStringExtra(EXTRA_TEXT)));
    }
}
