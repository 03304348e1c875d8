/*
 * Picks targets on two tabs, starred and all, each a TargetsFragment, and returns the chosen ids
 * to the caller. Both fragments edit one SelectionDriver that this activity exposes through
 * SelectionHost and keeps in its ViewModel, so the selection survives rotation and tab switches.
 * Fragments call handleDataChanges after a change to refresh the title count, and goFromEmpty to
 * jump to the all tab.
 */
package com.evsadex.fortmonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;

public class SelectTargetsActivity extends BaseActionBarBackActivity implements TargetsFragment.SelectionHost, TargetsFragment.EmptyGoHandler {

    public final static String EXTRA_IDS = "ids";

    public static void open(Activity activity, long[] targetIds, int requestCode) {
        activity.startActivityForResult(
                new Intent(activity, SelectTargetsActivity.class)
                        .putExtra(EXTRA_IDS, targetIds)
                , requestCode
        );
    }

    public static class ViewModelImp extends ViewModel {
        final SelectionDriver selection = new SelectionDriver();
        boolean isPredefineSelectionNotFilled = true;
    }
    private ViewModelImp viewModel = null;

    private ViewPager2 pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_targets);
        setSupportActionBar(findViewById(R.id.toolbar));
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        // Seeds the selection from the intent only once per ViewModel, so a rotation does not
        // restore ids the user has deselected.
        if (viewModel.isPredefineSelectionNotFilled) {
            viewModel.isPredefineSelectionNotFilled = false;
            long[] ids = getIntent().getLongArrayExtra(EXTRA_IDS);
            if (ids != null) {
                viewModel.selection.selectAll(ids);
            }
        }
        pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentStateAdapter(this) {

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Page 0 is the starred list and page 1 is all targets. This order must match the
                // tab titles set below and the index used in goFromEmpty.
                return (position != 0) ? TargetsFragment.createAllSelectInstance() : TargetsFragment.createStarredSelectInstance();
            }

            @Override
            public int getItemCount() {
                return 2;
            }

        });
        new TabLayoutMediator(
                findViewById(R.id.tabs),
                pager,
                (tab, i) -> {
                    switch (i) {
                        case 0:
                            tab.setText(R.string.starred);
                            break;
                        case 1:
                            tab.setText(R.string.all_objects);
                            break;
                    }
                }
        ).attach();
        findViewById(R.id.done_button).setOnClickListener((v) -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_IDS, viewModel.selection.getSelected()));
            finish();
        });
    }

    @Override
    public SelectionDriver getSelection() {
        return viewModel.selection;
    }

    @Override
    public void handleDataChanges() {
        long selectedCount = viewModel.selection.getSelectedCount();
        setTitle(selectedCount > 0 ? getString(R.string.selected_count, selectedCount) : getString(R.string.select_objects));
    }

    @Override
    public void goFromEmpty() {
        // Moves to page 1, the all-targets tab, with a smooth scroll.
        pager.setCurrentItem(1, true);
    }

}
