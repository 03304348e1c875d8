/*
 * Lets the user tick report events in a searchable list and returns the chosen ids to the caller.
 * The caller passes the current ids in the start intent, and they seed the selection once per
 * ViewModel. On resume, callback is attached and events are requested if none are stored. Both
 * backend answers land in ViewModelImp, which redraws through callback only while the screen is
 * resumed. handleDataChanges rebuilds the filtered list, the title and the loading, error and
 * empty state. The done button sends the selection back.
 */
package com.evsadex.fortmonitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.backend.data.Report;

import java.util.ArrayList;
import java.util.List;

public class SelectReportEventsActivity extends BaseActionBarBackActivity {

    public final static String EXTRA_IDS = "ids";

    /**
     * The result intent carries the chosen ids under EXTRA_IDS as a long array, and it reaches the
     * caller with this requestCode.
     */
    public static void open(Activity activity, long[] ids, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, SelectReportEventsActivity.class)
                        .putExtra(EXTRA_IDS, ids)
                , requestCode
        );
    }

    /**
     * Survives configuration changes, so the fetched events, the load flags and the user's
     * selection outlive a rotation, while the activity and its views are rebuilt.
     */
    public static class ViewModelImp extends ViewModel {
        /**
         * Set in onResume and cleared in onPause, so backend answers never touch views of a paused
         * or destroyed activity.
         */
        Runnable callback = null;
        boolean isLoading = false;
        boolean isError = false;
        List<Report.Event> events = null;
        final SelectionDriver selection = new SelectionDriver();
        /**
         * Makes sure the intent ids are applied only on the first onCreate. Without it, a rotation
         * would select again ids the user had already cleared.
         */
        boolean isPredefineSelectionNotFilled = true;

        /**
         * Only this answer ends loading, since handleFetch leaves the flags alone. On a
         * non-SUCCESSFUL status, isError becomes true while the last good events stay in place.
         */
        void handleRequest(int status, List<Report.Event> data) {
            isLoading = false;
            isError = status != Result.SUCCESSFUL;
            handleFetch(status, data);
        }

        /**
         * Replaces events only on status SUCCESSFUL with a non-null list; otherwise the previous list is
         * kept. It never touches isLoading or isError. While paused, callback is null, so the
         * result is only stored and gets drawn in onResume.
         */
        void handleFetch(int status, List<Report.Event> data) {
            if ((status == Result.SUCCESSFUL) && (data != null)) {
                events = data;
            }
            if (callback != null) callback.run();
        }
    }
    private ViewModelImp viewModel = null;
    private DataViewHelper dataViewHelper = null;
    private String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_report_events);
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        // On recreation the ViewModel keeps its selection, so the intent ids are skipped and the
        // user's changes are not overwritten.
        if (viewModel.isPredefineSelectionNotFilled) {
            viewModel.isPredefineSelectionNotFilled = false;
            long[] ids = getIntent().getLongArrayExtra(EXTRA_IDS);
            if (ids != null) {
                viewModel.selection.selectAll(ids);
            }
        }
        adapter = new Adapter();
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        int lastItemBottomSpace = getResources().getDimensionPixelSize(
                R.dimen.fab_and_snack_bar_margin_without_half_spacing
        );
        // Extra bottom space under the last item so the done button does not cover it
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Only the last adapter position gets the extra bottom offset. For example, with 5
                // items only position 4 is padded.
                int itemPosition = parent.getChildAdapterPosition(view);
                if (parent.getAdapter() != null) {
                    if (itemPosition == parent.getAdapter().getItemCount() - 1) {
                        outRect.bottom = lastItemBottomSpace;
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // request is passed to the helper as its reload action, next to the swipe-refresh id.
        dataViewHelper = new DataViewHelper(
                findViewById(R.id.container),
                R.id.loading,
                R.id.error,
                R.id.empty,
                R.drawable.ic_chip_black_24dp,
                R.id.swipe_refresh,
                this::request
        );
        findViewById(R.id.done_button).setOnClickListener((v) -> {
            // getSelected returns the ids in the order they were first selected.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_IDS, viewModel.selection.getSelected()));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is attached first so that answers arriving from now on redraw the screen.
        // The next call draws whatever was stored while the screen was paused.
        viewModel.callback = this::handleDataChanges;
        handleDataChanges();
        // Loads automatically only when nothing is stored, nothing is in flight and no error is
        // pending. After a failure, a new load waits for the helper's reload action. A load
        // already running across a rotation is not started twice.
        if (!viewModel.isLoading && !viewModel.isError && (viewModel.events == null)) {
            request();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.callback = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_select_report_events, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The query lives in the activity and not in the ViewModel, so it starts empty
                // again after recreation. Each keystroke refilters the full list. Returning false
                // leaves the SearchView's own handling in place.
                searchQuery = newText;
                handleDataChanges();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clear_selection: {
                viewModel.selection.deselectAll();
                handleDataChanges();
                return true;
            }
            case R.id.select_all: {
                // The selection is cleared first, then every loaded event is selected, including
                // rows hidden by the search filter. Preselected ids that are not among the loaded
                // events are dropped.
                viewModel.selection.deselectAll();
                if (viewModel.events != null) {
                    for (Report.Event event : viewModel.events) {
                        viewModel.selection.select(event.id);
                    }
                }
                handleDataChanges();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The adapter list is rebuilt only when events exist. Otherwise the old rows stay, but the
     * list is still notified and the helper still gets the current flags and item count.
     */
    private void handleDataChanges() {
        if (viewModel.events != null) {
            adapter.data.clear();
            if (!TextUtils.isEmpty(searchQuery)) {
                for (Report.Event event : viewModel.events) {
                    // The match is a case-insensitive substring test. For example, the query "oo"
                    // matches an event named "Door".
                    if (event.name.toLowerCase().contains(searchQuery.toLowerCase())) {
                        adapter.data.add(event);
                    }
                }
            } else {
                adapter.data.addAll(viewModel.events);
            }
            // This counts every selected id, including ones hidden by the filter and ones not in
            // the loaded list.
            long selectedCount = viewModel.selection.getSelectedCount();
            setTitle(selectedCount > 0 ? getString(R.string.selected_count, selectedCount) : getString(R.string.select_events));
        }
        adapter.notifyDataSetChanged();
        dataViewHelper.handleChanges(viewModel.isLoading, viewModel.isError, adapter.getItemCount());
    }

    private void request() {
        // The flags are set before the calls so that the closing handleDataChanges already shows
        // the loading state. The cached fetch result is stored through handleFetch without ending
        // loading, and only the request answer clears isLoading.
        viewModel.isLoading = true;
        viewModel.isError = false;
        getBackend().fetchReportEvents(viewModel::handleFetch);
        getBackend().requestReportEvents(viewModel::handleRequest);
        handleDataChanges();
    }

    private Adapter adapter = null;
    /**
     * Shows the list owned by handleDataChanges, which clears and refills it before each
     * notifyDataSetChanged.
     */
    private class Adapter extends RecyclerView.Adapter<EventViewHolder> {

        final List<Report.Event> data = new ArrayList<>();

        @NonNull
        @Override
        public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EventViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
            holder.bindData(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

    }
    private class EventViewHolder extends RecyclerView.ViewHolder {

        /**
         * Replaced on every bind, so a click toggles the event this recycled row shows now.
         */
        Report.Event event = null;
        final TextView nameView = itemView.findViewById(R.id.name);
        final ImageView selectionView = itemView.findViewById(R.id.selection);
        final MarkedBackgroundHelper backgroundHelper;

        EventViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_event, parent, false));
            // Toggles the id, then redraws the whole list, so this row's icon and background and
            // the title count update together.
            selectionView.setOnClickListener((v) -> {
                if (viewModel.selection.isSelected(event.id)) {
                    viewModel.selection.deselect(event.id);
                } else {
                    viewModel.selection.select(event.id);
                }
                handleDataChanges();
            });
            backgroundHelper = new MarkedBackgroundHelper(itemView, R.drawable.bg_rect_transparent_blue);
        }

        void bindData(Report.Event event) {
            this.event = event;
            nameView.setText(event.name);
            boolean isSelected = viewModel.selection.isSelected(event.id);
            selectionView.setImageResource(ResProvider.getSelectedDrawableId(isSelected));
            backgroundHelper.setMarked(isSelected);
        }

    }

}
