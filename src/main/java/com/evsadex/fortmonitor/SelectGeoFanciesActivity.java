/*
 * Lets the user pick a set of GeoFancyLight items by id, either by browsing the group tree one
 * level at a time or from a flat list, with a name filter over both, and returns the chosen ids.
 * ViewModelImp keeps the loaded tree, the selection, the load and error flags, the group back
 * stack and the current group, so all of these survive activity recreation. The activity itself
 * keeps only view state: the search query, the tree or list mode and the per-group counts. Every
 * change funnels into handleDataChanges, which rebuilds the adapter rows, recounts group
 * selections, sets the title and notifies the adapter and DataViewHelper. Loading starts in
 * request(); the backend replies reach the ViewModel handlers, which run the activity's callback
 * only while it is resumed.
 */
package com.evsadex.fortmonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.backend.data.GeoFancyLight;
import com.evsadex.fortmonitor.utils.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

public class SelectGeoFanciesActivity extends BaseActionBarBackActivity {

    /**
     * Preference key for the persisted tree or list toggle; a missing value reads as tree mode.
     */
    private static final String PREF_TREE_MODE = "geo_fancies_act_is_in_tree_mode";

    /**
     * Extra key used both for the incoming preselection and for the returned selection.
     */
    public static final String EXTRA_IDS = "ids";

    /**
     * Starts the picker for a result; a null selection simply starts with nothing selected, and
     * the chosen ids come back under EXTRA_IDS with the given requestCode.
     */
    public static void open(Activity activity, long[] selection, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SelectGeoFanciesActivity.class)
                .putExtra(EXTRA_IDS, selection), requestCode);
    }

    private SharedPreferences prefs;
    private Adapter adapter;
    private RecyclerView recyclerView;
    private DataViewHelper dataViewHelper;
    private boolean isInTreeMode = false;
    private String searchQuery = "";
    /**
     * Per visible group id, the number of nested items in the whole subtree; rebuilt on every
     * handleDataChanges, only for groups currently in the adapter.
     */
    private final LongSparseArray<Integer> groupCounts = new LongSparseArray<>();
    /**
     * Per visible group id, how many of that group's nested items are selected; readers default to
     * 0 for absent ids.
     */
    private final LongSparseArray<Integer> groupSelectedCounts = new LongSparseArray<>();
    private ViewModelImp viewModel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_geo_fancies);

        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        // The flag lives in the ViewModel, so the intent's preselection is applied once and is not
        // reapplied over the user's edits when the activity is recreated.
        if (viewModel.isPredefineSelectionNotFilled) {
            viewModel.isPredefineSelectionNotFilled = false;
            long[] selection = getIntent().getLongArrayExtra(EXTRA_IDS);
            if (selection != null) {
                viewModel.selection.selectAll(selection);
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isInTreeMode = prefs.getBoolean(PREF_TREE_MODE, true);

        adapter = new Adapter();
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Extra bottom offset given only to the view at the adapter's last position, so the final
        // row can scroll clear of the overlaid controls.
        final int lastItemBottomSpace =
                getResources().getDimensionPixelSize(R.dimen.fab_and_snack_bar_margin_without_half_spacing);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                final int position = parent.getChildAdapterPosition(view);
                //noinspection ConstantConditions
                if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = lastItemBottomSpace;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // request is handed over together with the swipe_refresh id, so reloads use the same path
        // as the first load.
        dataViewHelper = new DataViewHelper(findViewById(R.id.container),
                R.id.loading, R.id.error, R.id.empty, R.drawable.ic_zone_black_24dp,
                R.id.swipe_refresh, this::request);
        findViewById(R.id.done_button).setOnClickListener(v -> {
            // Returns every selected id, including ones hidden by the current search or group.
            setResult(RESULT_OK, new Intent()
                            .putExtra(EXTRA_IDS, viewModel.selection.getSelected()));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is set here and cleared in onPause, so replies that arrive while paused
        // touch no views; the handleDataChanges call right after catches up on anything that
        // arrived meanwhile.
        viewModel.callback = this::handleDataChanges;
        handleDataChanges();
        // Loads only when nothing is loaded, nothing is in flight and there is no error; after a
        // failed load this path does not retry by itself.
        if (!viewModel.isLoading && !viewModel.isError && viewModel.geoFanciesTree == null) {
            request();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.callback = null;
    }

    @Override
    public void onBackPressed() {
        // In tree mode, back first climbs one group level and restores the scroll position saved
        // when that level was left; only an empty stack closes the activity. List mode and search
        // clear the stack, so there back exits at once.
        if (isInTreeMode && !viewModel.groupsBackStack.isEmpty()) {
            BackStackItem backItem = viewModel.groupsBackStack.pop();
            viewModel.currentGroupId = backItem.groupId;
            handleDataChanges();
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(backItem.state);
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_select_geo_fancies, menu);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit handling to SearchView; filtering already
                        // happens on every text change.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Every keystroke rebuilds the rows; a non-empty query switches to the
                        // flat filtered view and resets group navigation.
                        searchQuery = newText;
                        handleDataChanges();
                        return false;
                    }
                }
        );
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the toggle item's title and icon in step with the mode whenever the menu is
        // prepared.
        updateViewMenuItem(menu.findItem(R.id.view));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all:
                // Clears first, then selects every item in the tree, so ids preselected but absent
                // from the tree are dropped and the search filter is ignored.
                viewModel.selection.deselectAll();
                if (viewModel.geoFanciesTree != null) {
                    for (GeoFancyLight fancy : viewModel.geoFanciesTree.geoFancies) {
                        viewModel.selection.select(fancy.id);
                    }
                }
                handleDataChanges();
                return true;
            case R.id.clear_selection:
                viewModel.selection.deselectAll();
                handleDataChanges();
                return true;
            case R.id.view:
                // The new mode is saved with apply, which writes in the background.
                isInTreeMode = !isInTreeMode;
                prefs.edit()
                        .putBoolean(PREF_TREE_MODE, isInTreeMode)
                        .apply();
                updateViewMenuItem(item);
                handleDataChanges();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void updateViewMenuItem(MenuItem item) {
        // The item shows the mode it switches to, not the current one.
        item.setTitle(isInTreeMode ? R.string.list : R.string.tree);
        item.setIcon(isInTreeMode ? R.drawable.ic_view_list_black_24dp : R.drawable.ic_file_tree_black_24dp);
    }

    /**
     * With no tree loaded, only the adapter refresh and the state views update; the rows and title
     * are left as they are.
     */
    private void handleDataChanges() {
        if (viewModel.geoFanciesTree != null) {
            adapter.data.clear();
            // A search takes priority over tree mode.
            if (!TextUtils.isEmpty(searchQuery)) {
                viewModel.groupsBackStack.clear();
                viewModel.currentGroupId = 0L;
                for (GeoFancyLight fancy : viewModel.geoFanciesTree.geoFancies) {
                    // Case-insensitive substring match, so a query "par" keeps an item named
                    // "Paris North".
                    if (fancy.name.toLowerCase().contains(searchQuery.toLowerCase())) {
                        adapter.data.add(fancy);
                    }
                }
            } else if (isInTreeMode) {
                // A back row is added only when getGroup finds the current id; it shows that
                // group's childesPath.
                GeoFancyLight.Tree.Group currentGroup = viewModel.geoFanciesTree.getGroup(viewModel.currentGroupId);
                if (currentGroup != null) {
                    adapter.data.add(new BackItem(currentGroup.childesPath));
                }
                adapter.data.addAll(viewModel.geoFanciesTree.getGroupGroups(viewModel.currentGroupId));
                adapter.data.addAll(viewModel.geoFanciesTree.getGroupGeoFancies(viewModel.currentGroupId));
                // If only the back row was added, the group has no children, so a placeholder row
                // marks it as empty.
                if (currentGroup != null && adapter.data.size() == 1) {
                    adapter.data.add(new EmptyItem());
                }
            } else {
                // List mode drops any group navigation, so switching back to tree mode starts at
                // group 0.
                viewModel.groupsBackStack.clear();
                viewModel.currentGroupId = 0L;
                adapter.data.addAll(viewModel.geoFanciesTree.geoFancies);
            }
            // For each visible group, the nested list is pruned of unselected items, so its size
            // becomes the selected count; a group with 5 nested items, 2 of them selected, stores
            // 5 and 2.
            groupCounts.clear();
            groupSelectedCounts.clear();
            for (Object item : adapter.data) {
                if (item instanceof GeoFancyLight.Tree.Group) {
                    GeoFancyLight.Tree.Group group = (GeoFancyLight.Tree.Group) item;
                    List<GeoFancyLight> fancies = viewModel.geoFanciesTree.getGroupNestedGeoFancies(group.id);
                    groupCounts.put(group.id, fancies.size());
                    ListIterator<GeoFancyLight> iterator = fancies.listIterator();
                    while (iterator.hasNext()) {
                        GeoFancyLight fancy = iterator.next();
                        if (!viewModel.selection.isSelected(fancy.id)) {
                            iterator.remove();
                        }
                    }
                    groupSelectedCounts.put(group.id, fancies.size());
                }
            }
            // The title shows the total selected count, or the default prompt when it is zero.
            long selectedCount = viewModel.selection.getSelectedCount();
            setTitle(selectedCount > 0 ? getString(R.string.selected_count, selectedCount) : getString(R.string.select_geofences));
        }
        // A full refresh rebinds every row, so selection marks and group counts always match the
        // recount above.
        adapter.notifyDataSetChanged();
        dataViewHelper.handleChanges(viewModel.isLoading, viewModel.isError, adapter.getItemCount());
    }

    /**
     * Sets the loading flag before either backend call, so the state views show loading at once.
     */
    private void request() {
        viewModel.isLoading = true;
        viewModel.isError = false;
        // handleFetch stores a tree without ending loading, so data from this call can show while
        // loading is still true; only handleRequest clears it.
        getBackend().fetchGeoFanciesTree(viewModel::handleFetch);
        getBackend().requestGeoFanciesTree(viewModel::handleRequest);
        handleDataChanges();
    }

    /**
     * Holds a mixed list of groups, items, a back row and an empty placeholder, with the view type
     * picked by the item's class.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_UNKNOWN = 0;
        private static final int TYPE_GROUP = 10;
        private static final int TYPE_GEO_FANCY = 20;
        private static final int TYPE_BACK = 30;
        private static final int TYPE_EMPTY = 40;

        final List<Object> data = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            Object item = data.get(position);
            if (item instanceof GeoFancyLight.Tree.Group) {
                return TYPE_GROUP;
            } else if (item instanceof GeoFancyLight) {
                return TYPE_GEO_FANCY;
            } else if (item instanceof BackItem) {
                return TYPE_BACK;
            } else if (item instanceof EmptyItem) {
                return TYPE_EMPTY;
            }
            // Any other object type maps to TYPE_UNKNOWN and is shown as an empty Space.
            return TYPE_UNKNOWN;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_GROUP:
                    return new GroupViewHolder(parent);
                case TYPE_GEO_FANCY:
                    return new GeoFancyViewHolder(parent);
                case TYPE_BACK:
                    return new BackItemViewHolder(parent);
                case TYPE_EMPTY:
                    return new EmptyItemViewHolder(parent);
            }
            return new StubViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object item = data.get(position);
            // Binding happens only when item and holder types match; the empty placeholder needs
            // no data.
            if (item instanceof GeoFancyLight.Tree.Group && holder instanceof GroupViewHolder) {
                ((GroupViewHolder) holder).bindData((GeoFancyLight.Tree.Group) item);
            }
            if (item instanceof GeoFancyLight && holder instanceof GeoFancyViewHolder) {
                ((GeoFancyViewHolder) holder).bindData((GeoFancyLight) item);
            }
            if (item instanceof BackItem && holder instanceof BackItemViewHolder) {
                ((BackItemViewHolder) holder).bindData((BackItem) item);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

    }

    private class GeoFancyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set in bindData; the click listener reads it, so a click relies on the holder having
         * been bound.
         */
        GeoFancyLight geoFancy = null;
        final ImageView selectionView = itemView.findViewById(R.id.selection);
        final TextView nameView = itemView.findViewById(R.id.name);
        final TextView pathView = itemView.findViewById(R.id.path);
        final MarkedBackgroundHelper backgroundHelper;

        GeoFancyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_geo_fancy_light, parent, false));
            // Toggles this one item, then rebuilds everything so group counts and the title
            // follow.
            selectionView.setOnClickListener(v -> {
                if (viewModel.selection.isSelected(geoFancy.id)) {
                    viewModel.selection.deselect(geoFancy.id);
                } else {
                    viewModel.selection.select(geoFancy.id);
                }
                handleDataChanges();
            });
            backgroundHelper = new MarkedBackgroundHelper(itemView,
                    R.drawable.bg_rect_transparent_blue);
        }

        void bindData(GeoFancyLight geoFancy) {
            this.geoFancy = geoFancy;
            boolean selected = viewModel.selection.isSelected(geoFancy.id);
            backgroundHelper.setMarked(selected);
            selectionView.setImageResource(ResProvider.getSelectedDrawableId(selected));
            nameView.setText(geoFancy.name);
            pathView.setText(geoFancy.path);
        }

    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {

        GeoFancyLight.Tree.Group group = null;
        final ImageView selectionView = itemView.findViewById(R.id.selection);
        final TextView nameView = itemView.findViewById(R.id.name);
        final TextView pathView = itemView.findViewById(R.id.path);
        final TextView groupsCountView = itemView.findViewById(R.id.groups_count);
        final TextView geoFanciesCountView = itemView.findViewById(R.id.geo_fancies_count);
        final MarkedBackgroundHelper backgroundHelper;

        GroupViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_geo_fancy_group, parent, false));
            selectionView.setOnClickListener(v -> {
                // The nested ids are gathered before deciding, since the same list serves both
                // branches.
                List<GeoFancyLight> fancies = viewModel.geoFanciesTree.getGroupNestedGeoFancies(group.id);
                long[] fanciesIds = new long[fancies.size()];
                for (int i = 0; i < fancies.size(); i++) {
                    fanciesIds[i] = fancies.get(i).id;
                }
                // If not every nested item is selected, the rest are selected; if all are, all are
                // deselected. With 2 of 5 selected a tap selects 3 more, and a second tap clears
                // all 5. The counts are those from the last handleDataChanges, and comparing the
                // boxed Integers with Objects.equals compares their values.
                if (!Objects.equals(groupSelectedCounts.get(group.id, 0), groupCounts.get(group.id, 0))) {
                    for (long id : fanciesIds) {
                        if (!viewModel.selection.isSelected(id)) {
                            viewModel.selection.select(id);
                        }
                    }
                } else {
                    viewModel.selection.deselectAll(fanciesIds);
                }
                handleDataChanges();
            });
            // Tapping the row enters the group: the current group and scroll state are pushed for
            // onBackPressed to restore, then the list is rebuilt and scrolled to the top.
            itemView.setOnClickListener(v -> {
                BackStackItem backStackItem = new BackStackItem();
                backStackItem.groupId = viewModel.currentGroupId;
                backStackItem.state = recyclerView.getLayoutManager() != null
                        ? recyclerView.getLayoutManager().onSaveInstanceState() : null;
                viewModel.groupsBackStack.push(backStackItem);
                viewModel.currentGroupId = group.id;
                handleDataChanges();
                recyclerView.scrollToPosition(0);
            });
            backgroundHelper = new MarkedBackgroundHelper(itemView,
                    R.drawable.bg_rect_transparent_blue);
        }

        void bindData(GeoFancyLight.Tree.Group group) {
            this.group = group;
            int count = groupCounts.get(group.id, 0);
            int selectedCount = groupSelectedCounts.get(group.id, 0);
            // Marked when any nested item is selected; the icon reflects none, some or all from
            // the two counts.
            backgroundHelper.setMarked(selectedCount > 0);
            selectionView.setImageResource(ResProvider.getSelectedDrawableId(count, selectedCount));
            nameView.setText(group.name);
            pathView.setText(group.path);
            // The path is shown only for groups whose parentGroupId is above 0.
            ViewUtils.setVisible(pathView, group.parentGroupId > 0);
            groupsCountView.setText(String.valueOf(group.groupsCount));
            geoFanciesCountView.setText(String.valueOf(group.geoFanciesCount));
        }

    }

    private class BackItemViewHolder extends RecyclerView.ViewHolder {

        final TextView valueView = itemView.findViewById(R.id.value);

        BackItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_back, parent, false));
            // The back row calls onBackPressed, so it behaves exactly like the system back button.
            itemView.findViewById(R.id.clickable_area).setOnClickListener(v -> {
                onBackPressed();
            });
        }

        void bindData(BackItem item) {
            valueView.setText(item.value);
        }

    }

    /**
     * Placeholder row for a group with no children, showing the same icon that is passed to
     * DataViewHelper.
     */
    private static class EmptyItemViewHolder extends RecyclerView.ViewHolder {

        EmptyItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.placeholder_empty, parent, false));
            ((ImageView) itemView.findViewById(R.id.empty_image))
                    .setImageResource(R.drawable.ic_zone_black_24dp);
        }

    }

    /**
     * Zero-content holder for rows of unknown type, so onCreateViewHolder never returns null.
     */
    private static class StubViewHolder extends RecyclerView.ViewHolder {

        StubViewHolder(ViewGroup parent) {
            super(new Space(parent.getContext()));
        }

    }

    /**
     * Row model for the back row; value is the text it shows.
     */
    private static class BackItem {

        final String value;

        private BackItem(String value) {
            this.value = value;
        }

    }

    /**
     * Marker row model for an empty group.
     */
    private static class EmptyItem { }

    /**
     * One back-stack entry: the group to return to and the layout manager's saved scroll state,
     * which may be null.
     */
    private static class BackStackItem {

        long groupId = 0L;
        Parcelable state = null;

    }

    /**
     * Lives across configuration changes; its fields are package-private so the activity reads and
     * writes them directly.
     */
    public static class ViewModelImp extends ViewModel {

        /**
         * Set only while the activity is resumed; the handlers run it after each reply.
         */
        Runnable callback = null;
        boolean isLoading = false;
        boolean isError = false;
        GeoFancyLight.Tree geoFanciesTree = null;
        final SelectionDriver selection = new SelectionDriver();
        boolean isPredefineSelectionNotFilled = true;
        /**
         * Groups entered from the tree view, most recent first; currentGroupId starts at 0 and is
         * reset to 0 whenever the stack is cleared.
         */
        final Deque<BackStackItem> groupsBackStack = new ArrayDeque<>();
        long currentGroupId = 0L;

        /**
         * Ends loading. Any result other than SUCCESSFUL shows as an error, yet a previously loaded tree
         * is kept.
         */
        void handleRequest(int result, GeoFancyLight.Tree data) {
            isLoading = false;
            isError = result != Result.SUCCESSFUL;
            // Reuses handleFetch to store the tree and notify, so each reply runs the callback
            // exactly once.
            handleFetch(result, data);
        }

        void handleFetch(int result, GeoFancyLight.Tree data) {
            // The tree is replaced only on result SUCCESSFUL with non-null data, so a failed or empty
            // reply never erases shown data.
            if (result == Result.SUCCESSFUL && data != null) {
                geoFanciesTree = data;
            }
            // Read into a local so the null check and the call use the same reference.
            Runnable r = callback;
            if (r != null) {
                r.run();
            }
        }

    }

}
