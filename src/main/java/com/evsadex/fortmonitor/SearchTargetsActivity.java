/*
 * Hosts a TargetsFragment for searching targets and, in select mode, returns the chosen ids to the
 * calling fragment as a result. Typed text and the three search-by chips both feed applySearch,
 * which passes the query and the chip states to the fragment. Submitted queries are saved newest
 * first, at most ten, as a JSON array in shared preferences. A focus-dependent overlay lists them,
 * filtered by the current text. Selection lives in a ViewModel so it survives recreation, and the
 * ids passed in the intent are applied to it only once.
 */
package com.evsadex.fortmonitor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.crash.CrashReporter;
import com.evsadex.fortmonitor.utils.ViewUtils;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Search targets
 * Extras (input): EXTRA_IS_SELECT_MODE = boolean, EXTRA_IDS = long[]
 * Result (output): EXTRA_IDS = long[], if isSelectMode == true
 */
public class SearchTargetsActivity extends BaseActionBarBackActivity implements TargetsFragment.SelectionHost {
    public static final String EXTRA_IDS = "ids";
    private static final String EXTRA_IS_SELECT_MODE = "is_select_mode";
    private final RecentQueriesAdapter recentQueriesAdapter = new RecentQueriesAdapter();
    /**
     * Any chip toggle reruns the search with the text currently in the field. It reads searchView
     * when it fires, not when it is created.
     */
    private final CompoundButton.OnCheckedChangeListener chipCheckedListener = (c, b) -> applySearch(this.searchView.getQuery().toString());
    /**
     * recentQueries holds the saved history, newest first. filteredRecentQueries is what the
     * adapter shows, and it is rebuilt from the history on each text change.
     */
    private final List<String> recentQueries = new ArrayList<>();
    private final List<String> filteredRecentQueries = new ArrayList<>();
    
    private ViewModelImp viewModel = null;
    private boolean isSelectMode;
    private TargetsFragment targetsFragment;
    private View scrimView;
    private RecyclerView recentSearchesView;
    private SearchView searchView;
    private Chip searchByImeiView;
    private Chip searchByNameView;
    private Chip searchByGroupView;
    private SharedPreferences prefs;

    public static void openForResult(Fragment fragment, int requestCode, boolean isSelectMode, long[] selectedIds) {
        Intent intent = new Intent(fragment.requireContext(), SearchTargetsActivity.class);
        intent.putExtra(EXTRA_IS_SELECT_MODE, isSelectMode);
        intent.putExtra(EXTRA_IDS, selectedIds);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_targets);
        setSupportActionBar(findViewById(R.id.toolbar));

        isSelectMode = getIntent().getBooleanExtra(EXTRA_IS_SELECT_MODE, false);

        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        // The flag lives in the ViewModel, so after a configuration change the user's current
        // selection is not overwritten again by the intent's initial ids.
        if (viewModel.isPredefineSelectionNotFilled) {
            viewModel.isPredefineSelectionNotFilled = false;
            long[] targetIds = getIntent().getLongArrayExtra(EXTRA_IDS);
            if (targetIds != null) {
                viewModel.selection.selectAll(targetIds);
            }
        }
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // created only on first launch; adding another would put a second fragment into
        // R.id.content.
        targetsFragment = (TargetsFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        if (targetsFragment == null) {
            targetsFragment = TargetsFragment.createSearchInstance(isSelectMode);
            getSupportFragmentManager().beginTransaction().add(R.id.content, targetsFragment).commit();
        }
        scrimView = findViewById(R.id.scrim);
        scrimView.setOnClickListener(v -> searchView.clearFocus());
        recentSearchesView = findViewById(R.id.recent_list);
        recentSearchesView.setLayoutManager(new LinearLayoutManager(this));
        recentSearchesView.setAdapter(recentQueriesAdapter);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The history is stored as a JSON array string, and an empty value means there is none. A
        // value that fails to parse is reported and leaves the history empty, because the
        // JSONArray constructor throws before any entry is added.
        String recentSearchesJson = prefs.getString("recent_searches", "");
        if (!recentSearchesJson.isEmpty()) {
            try {
                JSONArray recentSearches = new JSONArray(recentSearchesJson);
                for (int i = 0; i < recentSearches.length(); i++) {
                    String value = recentSearches.optString(i);
                    recentQueries.add(value);
                    filteredRecentQueries.add(value);
                }
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
        }

        searchByImeiView = findViewById(R.id.search_by_imei);
        searchByImeiView.setOnCheckedChangeListener(chipCheckedListener);
        searchByNameView = findViewById(R.id.search_by_name);
        searchByNameView.setOnCheckedChangeListener(chipCheckedListener);
        searchByGroupView = findViewById(R.id.search_by_group);
        searchByGroupView.setOnCheckedChangeListener(chipCheckedListener);

        searchView = findViewById(R.id.search);
        // While the field has focus, the scrim and the recent list cover the results and the
        // fragment's menu items are withdrawn; the scrim click clears focus to reverse this.
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            ViewUtils.setVisible(scrimView, hasFocus);
            ViewUtils.setVisible(recentSearchesView, hasFocus);
            targetsFragment.setHasOptionsMenu(!hasFocus);
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // Removing the query before inserting it at 0 moves a repeated query to the top
                // instead of duplicating it. The list is then trimmed to 10, so an 11th distinct
                // query drops the oldest entry.
                recentQueries.remove(query);
                recentQueries.add(0, query);
                if (recentQueries.size() > 10) {
                    recentQueries.remove(recentQueries.size() - 1);
                }
                JSONArray recentQueriesJson = new JSONArray(recentQueries);
                prefs.edit().putString("recent_searches", recentQueriesJson.toString()).apply();
                // The shown recent list is filtered again, as the field may regain focus without
                // a change of text.
                onQueryTextChange(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every text change reruns the search. The recent list keeps entries that contain
                // the text as a case-sensitive substring, or all entries when the text is empty.
                applySearch(query);
                filteredRecentQueries.clear();
                if (!TextUtils.isEmpty(query)) {
                    for (String recentQuery : recentQueries) {
                        if (recentQuery.contains(query)) {
                            filteredRecentQueries.add(recentQuery);
                        }
                    }
                } else {
                    filteredRecentQueries.addAll(recentQueries);
                }
                recentQueriesAdapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    private void applySearch(String query) {
        TargetsFragment.SearchBy searchBy = new TargetsFragment.SearchBy();
        searchBy.imei = searchByImeiView.isChecked();
        searchBy.name = searchByNameView.isChecked();
        searchBy.group = searchByGroupView.isChecked();
        targetsFragment.setSearchQuery(query, searchBy);
    }

    @Override
    public SelectionDriver getSelection() {
        // Only select mode uses the ViewModel's selection, which holds any ids passed in the
        // intent.
        return isSelectMode ? viewModel.selection : super.getSelection();
    }

    @Override
    public void handleDataChanges() {
        // The result is replaced on every change, so the caller gets the latest selection whenever
        // this activity finishes. Outside select mode no result is set.
        if (isSelectMode) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_IDS, viewModel.selection.getSelected()));
        }
    }

    /**
     * Must stay public and static so ViewModelProvider's default factory can create it through its
     * no-argument constructor.
     */
    public static class ViewModelImp extends ViewModel {
        final SelectionDriver selection = new SelectionDriver();
        boolean isPredefineSelectionNotFilled = true;
    }
    
    private class RecentQueriesAdapter extends RecyclerView.Adapter<RecentQueryViewHolder> {

        @Override
        public RecentQueryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecentQueryViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecentQueryViewHolder holder, int position) {
            holder.valueView.setText(filteredRecentQueries.get(position));
        }

        @Override
        public int getItemCount() {
            return filteredRecentQueries.size();
        }
    }

    private class RecentQueryViewHolder extends RecyclerView.ViewHolder {
        final TextView valueView;

        RecentQueryViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_recent_query, parent, false));
            valueView = itemView.findViewById(R.id.value);
            // Tapping a recent entry puts it in the field and submits it, which runs
            // onQueryTextSubmit and moves that entry to the top of the history.
            itemView.setOnClickListener(v -> searchView.setQuery(valueView.getText().toString(), true));
        }
    }
}
