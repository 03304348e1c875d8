/*
 * Shows a scrollable list of news cards whose state lives in a ViewModel, so it survives
 * recreation. requestNews makes two backend calls. The fetchNews result may replace the list
 * without ending loading, while the requestNews result ends loading and sets the error flag.
 * Either result runs the ViewModel callback, which is set only between onResume and onPause and
 * rebuilds the adapter and the loading, error and empty views. Tapping a card opens that item in
 * NewsItemActivity.
 */
package com.evsadex.fortmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.backend.data.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends BaseActionBarBackActivity {

    private ViewModelImp viewModel = null;
    private Adapter adapter;
    private DataViewHelper dataViewHelper;

    public static void open(Context context) {
        context.startActivity(new Intent(context, NewsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);

        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);

        adapter = new Adapter();
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.activity_vertical_spacing);
        // Adds spacing only above the first item and below the last; with three items, position 0
        // gets top space and position 2 gets bottom space.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.top = verticalSpacing;
                }
                if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = verticalSpacing;
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // DataViewHelper gets the container, the loading, error and empty view ids, an icon, the
        // swipe-refresh id and requestNews as its refresh action.
        dataViewHelper = new DataViewHelper(findViewById(R.id.container), R.id.loading, R.id.error,
            R.id.empty, R.drawable.ic_newspaper_black_24dp, R.id.swipe_refresh, this::requestNews);
    }

    @Override
    protected void onResume() {
        super.onResume();

        viewModel.callback = this::handleDataChanges;

        handleDataChanges();

        // News is requested automatically only when nothing is loading, there is no error and no
        // list yet; after an error, resuming does not retry by itself.
        if (!viewModel.isLoading && !viewModel.isError && viewModel.news == null) {
            requestNews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.callback = null;
    }

    /**
     * Rebuilds the adapter's copy from the ViewModel list on every change and redraws the whole
     * list; a null list shows as zero items.
     */
    private void handleDataChanges() {
        adapter.items.clear();
        if (viewModel.news != null) {
            adapter.items.addAll(viewModel.news);
        }
        adapter.notifyDataSetChanged();
        dataViewHelper.handleChanges(viewModel.isLoading, viewModel.isError, adapter.getItemCount());
    }

    /**
     * The flags are set before the backend calls, and handleDataChanges at the end shows the
     * loading state.
     */
    private void requestNews() {
        viewModel.isLoading = true;
        viewModel.isError = false;
        getBackend().fetchNews(viewModel::handleFetch);
        getBackend().requestNews(viewModel::handleRequest);
        handleDataChanges();
    }

    private class Adapter extends RecyclerView.Adapter<NewsItemViewHolder> {

        private final List<NewsItem> items = new ArrayList<>();

        @NonNull
        @Override
        public NewsItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new NewsItemViewHolder(parent);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull NewsItemViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }
    }

    private class NewsItemViewHolder extends RecyclerView.ViewHolder{

        final TextView timeView;
        final TextView titleView;
        final TextView textView;

        /**
         * Set on each bind; the click listener, created once per holder, reads it at click time,
         * so a recycled holder opens the item it currently shows.
         */
        NewsItem newsItem = null;

        NewsItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false));
            timeView = itemView.findViewById(R.id.time);
            titleView = itemView.findViewById(R.id.title);
            textView = itemView.findViewById(R.id.text);
            itemView.findViewById(R.id.card).setOnClickListener(v -> {
                NewsItemActivity.open(NewsActivity.this, newsItem);
            });
        }

        void bindData(NewsItem newsItem) {
            this.newsItem = newsItem;
            timeView.setText(getDateTimeFormatter().formatDateTime(newsItem.timestamp));
            titleView.setText(newsItem.title);
            // Renders the item text as HTML, so markup appears as styled text.
            textView.setText(Html.fromHtml(newsItem.text));
        }
    }

    public static class ViewModelImp extends ViewModel {
        Runnable callback = null;
        boolean isLoading = false;
        boolean isError = false;
        List<NewsItem> news = null;

        /**
         * Any result other than SUCCESSFUL marks an error. The previously shown list is kept in that
         * case.
         */
        void handleRequest(int result, List<NewsItem> newsItems) {
            isLoading = false;
            isError = result != Result.SUCCESSFUL;
            handleFetch(result, newsItems);
        }

        /**
         * The list is replaced only on SUCCESSFUL with a non-null list. The callback runs either way so
         * the loading state refreshes.
         */
        void handleFetch(int result, List<NewsItem> newsItems) {
            if (result == Result.SUCCESSFUL && newsItems != null) {
                news = newsItems;
            }
            Runnable currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.run();
            }
        }
    }
}
