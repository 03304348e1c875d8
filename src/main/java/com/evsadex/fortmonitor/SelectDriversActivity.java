/*
 * Shows a searchable list of drivers whose rows can be ticked, and returns the ticked ids to the
 * caller. A caller starts it through open() with ids to preselect. The retained ViewModelImp keeps
 * the driver list, the loading and error flags and the selection, so they survive the activity
 * being recreated. Backend results go into the ViewModel, which runs its callback to reach
 * handleDataChanges, but only between onResume and onPause. handleDataChanges then refilters the
 * list, retitles the screen and updates the loading, error and empty views.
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
import com.evsadex.fortmonitor.backend.data.Driver;

import java.util.ArrayList;
import java.util.List;

public class SelectDriversActivity extends BaseActionBarBackActivity {

    /**
     * One key carries the long[] of ids both ways: preselected ids in the starting intent and
     * chosen ids in the result.
     */
    public static final String EXTRA_IDS = "ids";

    private Adapter adapter;
    private DataViewHelper dataViewHelper;

    /**
     * Empty means no filter; this lives on the activity, not the ViewModel, so it starts empty
     * again after recreation.
     */
    private String searchQuery = "";

    private ViewModelImp viewModel = null;

    /**
     * The result reaches the caller's onActivityResult under requestCode; a null ids array just
     * means nothing is preselected.
     */
    public static void open(Activity activity, long[] ids, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SelectDriversActivity.class).putExtra(EXTRA_IDS, ids), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_drivers);

        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);

        // The flag lets the intent ids seed the selection only once per ViewModel, so after a
        // rotation the user's changes are not overwritten by the original ids.
        if (viewModel.isPredefineSelectionNotFilled) {
            viewModel.isPredefineSelectionNotFilled = false;

            long[] ids = getIntent().getLongArrayExtra(EXTRA_IDS);

            if (ids != null) {
                viewModel.selection.selectAll(ids);
            }
        }

        adapter = new Adapter();
        final RecyclerView list = findViewById(R.id.list);

        list.setLayoutManager(new LinearLayoutManager(this));

        // Extra space below the last item of the list
        final int lastItemBottomSpace = getResources().getDimensionPixelSize(R.dimen.fab_and_snack_bar_margin_without_half_spacing);
        // Only the child at the adapter's last position gets the extra bottom offset, so the list
        // can scroll its final row above the space named by that dimension.
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                final int position = parent.getChildAdapterPosition(view);
                if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = lastItemBottomSpace;
                }
            }
        });

        list.setAdapter(adapter);

        // request is handed over as the action the helper uses to load the data again.
        dataViewHelper = new DataViewHelper(findViewById(R.id.container), R.id.loading, R.id.error, R.id.empty, R.drawable.ic_person_black_24dp, R.id.swipe_refresh, this::request);

        findViewById(R.id.done_button).setOnClickListener(v -> {
            // The result holds every selected id, including drivers currently hidden by the search
            // filter.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_IDS, viewModel.selection.getSelected()));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While paused, backend results only update the ViewModel; this direct call then brings
        // the screen up to date with whatever arrived meanwhile.
        viewModel.callback = this::handleDataChanges;
        handleDataChanges();

        // Loading starts only when nothing is loaded, no load is running and the last load did not
        // fail; after an error, loading again goes through the helper's action.
        if (!viewModel.isLoading && !viewModel.isError && viewModel.drivers == null) {
            request();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        viewModel.callback = null;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_select_drivers, menu);

        final MenuItem searchItem = menu.findItem(R.id.search);

        final SearchView searchView = (SearchView) searchItem.getActionView();

        // Each keystroke refilters at once; returning false leaves the SearchView's default
        // handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                searchQuery = newText;

                handleDataChanges();

                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clear_selection: {
                viewModel.selection.deselectAll();
                handleDataChanges();

                return true;
            }
            // Clearing first drops preselected ids that are not in the loaded list; every loaded
            // driver is then selected, not just the ones the search shows.
            case R.id.select_all: {
                viewModel.selection.deselectAll();

                if (viewModel.drivers != null) {
                    for (Driver driver : viewModel.drivers) {
                        viewModel.selection.select(driver.id);
                    }
                }

                handleDataChanges();

                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Rebuilds the adapter contents from the loaded list with a case-insensitive substring match,
     * so the query "an" keeps "Ivan" and drops "Olga". When no list is loaded yet, the adapter
     * keeps its contents but the helper still receives the loading and error state. Selection
     * toggles also call this, which redraws the whole list.
     */
    private void handleDataChanges() {
        if (viewModel.drivers != null) {
            adapter.data.clear();

            if (!TextUtils.isEmpty(searchQuery)) {
                for (Driver driver : viewModel.drivers) {
                    if (driver.name.toLowerCase().contains(searchQuery.toLowerCase())) {
                        adapter.data.add(driver);
                    }
                }
            } else {
                adapter.data.addAll(viewModel.drivers);
            }

            final long selectedCount = viewModel.selection.getSelectedCount();

            setTitle(selectedCount > 0 ? getString(R.string.selected_count, selectedCount) : getString(R.string.select_drivers));
        }

        adapter.notifyDataSetChanged();

        dataViewHelper.handleChanges(viewModel.isLoading, viewModel.isError, adapter.getItemCount());
    }

    /**
     * The flags are set before the backend calls so that a callback arriving during the call sees
     * a load in progress. A fetchDrivers result can only replace the list; only the requestDrivers
     * result clears isLoading and sets isError.
     */
    private void request() {
        viewModel.isLoading = true;
        viewModel.isError = false;

        getBackend().fetchDrivers(viewModel::handleFetch);
        getBackend().requestDrivers(viewModel::handleRequest);

        handleDataChanges();
    }

    private class Adapter extends RecyclerView.Adapter<DriverViewHolder> {

        /**
         * A filtered subset of viewModel.drivers in display order, rebuilt by handleDataChanges.
         */
        final List<Driver> data = new ArrayList<>();

        @NonNull
        @Override
        public DriverViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            return new DriverViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull final DriverViewHolder holder, final int position) {
            holder.bindData(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private class DriverViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final ImageView selectionView;
        final MarkedBackgroundHelper backgroundHelper;

        /**
         * bindData sets this, so after the holder is recycled the click listener toggles whichever
         * driver the row shows now.
         */
        Driver driver = null;

        DriverViewHolder(final ViewGroup viewGroup) {
            super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_driver, viewGroup, false));

            nameView = itemView.findViewById(R.id.name);
            selectionView = itemView.findViewById(R.id.selection);

            // Toggles the selection state of the bound driver, then redraws so the icon,
            // background and title count agree.
            selectionView.setOnClickListener(view -> {
                if (viewModel.selection.isSelected(driver.id)) {
                    viewModel.selection.deselect(driver.id);
                } else {
                    viewModel.selection.select(driver.id);
                }
                handleDataChanges();
            });

            backgroundHelper = new MarkedBackgroundHelper(itemView, R.drawable.bg_rect_transparent_blue);
        }

        void bindData(Driver driver) {
            this.driver = driver;

            nameView.setText(driver.name);

            final boolean selected = viewModel.selection.isSelected(driver.id);

            selectionView.setImageResource(ResProvider.getSelectedDrawableId(selected));

            // The row background mirrors the selection state, as the icon does.
            backgroundHelper.setMarked(selected);
        }
    }

    /**
     * Public and static so ViewModelProvider can create it with its no-argument constructor and
     * keep it across recreation.
     */
    public static class ViewModelImp extends ViewModel {

        /**
         * Set in onResume and cleared in onPause so results never reach a paused activity.
         */
        Runnable callback = null;

        boolean isLoading = false;
        boolean isError = false;

        List<Driver> drivers = null;

        final SelectionDriver selection = new SelectionDriver();

        /**
         * Cleared the first time onCreate runs against this instance.
         */
        boolean isPredefineSelectionNotFilled = true;

        void handleRequest(int resultCode, List<Driver> data) {
            isLoading = false;
            // Any code other than SUCCESSFUL is an error; a list from an earlier success stays shown.
            isError = resultCode != Result.SUCCESSFUL;

            // Routing through handleFetch stores any successful list and runs the callback exactly
            // once per result.
            handleFetch(resultCode, data);
        }

        void handleFetch(int resultCode, List<Driver> data) {
            // A failed result or a null list leaves the previously loaded drivers in place.
            if (resultCode == Result.SUCCESSFUL && data != null) {
                drivers = data;
            }

            // Read once into a local so that the null check and the call both use the same value.
            final Runnable callback = this.callback;

            if (callback != null) {
                callback.run();
            }
        }
    }
}
