/*
 * Shows a single TargetsFragment in selected mode. Back presses go to the fragment first, so it
 * can step back within its own screens before the activity closes.
 */
package com.evsadex.fortmonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SelectedTargetsActivity extends BaseActionBarBackActivity {

    public static void open(Context context) {
        context.startActivity(new Intent(context, SelectedTargetsActivity.class));
    }

    private TargetsFragment targetsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_targets);
        targetsFragment = (TargetsFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        // After recreation, the FragmentManager restores the earlier fragment. Reusing it avoids
        // stacking a second fragment in the container.
        if (targetsFragment == null) {
            targetsFragment = TargetsFragment.createSelectedInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.content, targetsFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (targetsFragment.canBack()) targetsFragment.back();
        else super.onBackPressed();
    }

}
