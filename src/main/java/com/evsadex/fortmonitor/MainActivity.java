/*
 * Runs the main screen, where a navigation drawer switches between three fragment screens (starred
 * targets, all targets, alerts) shown one at a time in the content container, and also opens other
 * activities. The balance and target-tree data sources live in a ViewModel that outlives
 * recreation. Their change handlers forward to Runnable callbacks that the activity sets in
 * onResume and clears in onPause, so views only react to changes while the activity is resumed.
 * While the placeholder is visible, each targets change checks whether a start screen can be
 * chosen and navigates to it. A user who is not signed in is sent to sign-in for a result, and
 * cancelling it finishes the activity.
 */
package com.evsadex.fortmonitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.evsadex.fortmonitor.backend.ChangesHandler;
import com.evsadex.fortmonitor.backend.DataSource;
import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.Balance;
import com.evsadex.fortmonitor.backend.data.NewsItem;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.images.ImagesProvider;
import com.evsadex.fortmonitor.utils.UrlUtils;
import com.evsadex.fortmonitor.utils.ViewUtils;
import com.google.android.material.navigation.NavigationView;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class MainActivity extends BaseActivity implements TargetsFragment.EmptyGoHandler {

    private View errorView;
    private View loadingView;
    private View placeholderView;
    private View balanceView;
    private TextView balanceValueView;
    private TextView balanceDaysLeftView;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private TextView loginView;
    private TextView serverView;
    private ImageView serverImageView;
    private ImageSwitcher navHeaderSpinnerImageSwitcher;
    /**
     * True while the drawer menu shows only the sign-out entry instead of the normal items; the
     * drawer-close listener sets it back to false.
     */
    private boolean isInAccountMenuMode = false;

    /**
     * Passed to SignInActivity and matched in onActivityResult to recognise the sign-in result.
     */
    private static final int REQUEST_CODE_SIGN_IN = 2133;

    /**
     * Each NavItem ties a menu item id to the tag its fragment is registered under, so an existing
     * fragment can be found and reattached, and to the factory used only the first time.
     */
    private final NavItem navItemStarred = new NavItem(R.id.nav_starred, "starred", TargetsFragment::createStarredInstance);
    private final NavItem navItemAll = new NavItem(R.id.nav_all, "all", TargetsFragment::createAllInstance);
    private final NavItem navItemAlerts = new NavItem(R.id.nav_alerts, "alerts", AlertsFragment::createInstance);
    /**
     * getCurrentNavItem scans this array in order and returns the first checked entry; sign-out
     * and resetNavigation walk it to reset each screen.
     */
    private final NavItem[] allNavItems = new NavItem[]{ navItemStarred, navItemAll, navItemAlerts };
    private ViewModelImp viewModel = null;

    /**
     * Registered in a field initializer because a launcher must be registered before the activity
     * reaches STARTED; the grant result is ignored.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        isGranted -> {
            // nothing to do there
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The provider returns the same ViewModel after recreation, so the sources and their
        // subscriptions set up below are reused rather than duplicated.
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);

        // A launch intent can carry an alert payload; if it parses, its track opens on the map.
        // The extra is removed even when parsing fails, so this intent's payload is handled only
        // once.
        if (getIntent().hasExtra("alarm")) {
            Alert alert = getBackend().parseAlert(getIntent().getStringExtra("alarm"));
            if (alert != null) {
                MapActivity.openAlertTrack(this, alert);
            }
            getIntent().removeExtra("alarm");
        }

        if (getIntent().hasExtra("news")) {
            NewsItem ni = getBackend().parseNewsItem(getIntent().getStringExtra("news"));
            if (ni != null) {
                NewsItemActivity.open(this, ni);
            }
            getIntent().removeExtra("news");
        }

        // Only the first onCreate for this ViewModel gets the sources and subscribes; onCleared
        // unsubscribes the same handler objects.
        if (viewModel.balanceDataSource == null) {
            viewModel.balanceDataSource = getBackend().getBalanceSource();
            viewModel.balanceDataSource.subscribeToChanges(viewModel.balanceChangesHandler);
        }

        if (viewModel.targetsDataSource == null) {
            viewModel.targetsDataSource = getBackend().getTargetsSource();
            viewModel.targetsDataSource.subscribeToChanges(viewModel.targetsChangesHandler);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.nav_open, R.string.nav_close);

        // The toggle keeps the toolbar's drawer icon in step with the drawer; syncState sets it to
        // the drawer's current open or closed state.
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener(){
            @Override
            public void onDrawerClosed(View drawerView) {
                switchAccountMenuMode(false);
            }
        });

        navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(menuItem -> {
            // Handle navigation view item clicks here.
            switch (menuItem.getItemId()) {
                case R.id.nav_starred:
                    navigateTo(navItemStarred);
                    break;
                case R.id.nav_all:
                    navigateTo(navItemAll);
                    break;
                case R.id.nav_alerts:
                    navigateTo(navItemAlerts);
                    break;
                case R.id.nav_news:
                    NewsActivity.open(this);
                    break;
                case R.id.nav_support:
                    SupportActivity.open(this);
                    break;
                case R.id.nav_reports:
                    SelectReportTypeActivity.open(this);
                    break;
                case R.id.nav_settings:
                    SettingsActivity.open(this);
                    break;
                // Signing out asks for confirmation first. On confirm it clears the selection and
                // account state, cancels every notification from this app and opens sign-in. It
                // then resets the drawer and each existing screen so the next account starts
                // without leftover tree or time-range state.
                case R.id.nav_account_sign_out:
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.sign_out)
                        .setMessage(R.string.sign_out_confirm_question)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.sign_out, (dialog, which) -> {
                            getSelection().deselectAll();
                            getBackend().signOut();
                            getBackend().setActivated(false);
                            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                            if (nm != null) {
                                nm.cancelAll();
                            }
                            openSignIn();
                            drawer.closeDrawer(GravityCompat.START);
                            resetNavigation();
                            // Screens switched away from stay detached in the fragment manager
                            // with their state, so each one found by tag is reset explicitly.
                            for (NavItem ni : allNavItems) {
                                Fragment frag = getSupportFragmentManager().findFragmentByTag(ni.fragTag);
                                if (frag != null) {
                                    if (frag instanceof TargetsFragment) {
                                        ((TargetsFragment)frag).resetTreeState();
                                    } else if (frag instanceof AlertsFragment) {
                                        ((AlertsFragment)frag).resetTimeRange();
                                    }
                                }
                            }
                        })
                        .show();
                    break;
            }

            // Sign-out closes the drawer only after confirmation, so cancelling the dialog leaves
            // the drawer open.
            if (menuItem.getItemId() != R.id.nav_account_sign_out){
                drawer.closeDrawer(GravityCompat.START);
            }
            return true;
        });

        View navHeaderView = navigationView.getHeaderView(0);

        navHeaderSpinnerImageSwitcher = navHeaderView.findViewById(R.id.nav_header_spinner_image);
        View spinnerView = navHeaderView.findViewById(R.id.nav_header_spinner);
        // Tapping the header spinner flips between the account menu and the normal menu.
        spinnerView.setOnClickListener(v -> {
            switchAccountMenuMode(!isInAccountMenuMode);
        });

        placeholderView = findViewById(R.id.placeholder);
        loadingView = findViewById(R.id.progress);
        errorView = findViewById(R.id.error);
        View retryView = findViewById(R.id.retry);
        // Retry only re-requests targets; the resulting change reaches handleTargetsDataChanges
        // through the ViewModel callback.
        retryView.setOnClickListener(v -> viewModel.targetsDataSource.requestData());

        loginView = navHeaderView.findViewById(R.id.nav_header_login);
        serverView = navHeaderView.findViewById(R.id.nav_header_server);
        serverImageView = navHeaderView.findViewById(R.id.nav_header_icon);

        balanceView = navHeaderView.findViewById(R.id.nav_header_balance);
        // Opens the payment page in a browser only when the balance has loaded and has a non-empty
        // payment URL; otherwise the tap does nothing.
        balanceView.setOnClickListener(v -> {
            Balance balance = viewModel.balanceDataSource.getData();
            if (balance != null && !TextUtils.isEmpty(balance.paymentUrl)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(UrlUtils.withHttpProtocol(balance.paymentUrl)));
                startActivity(browserIntent);
            }
        });
        balanceValueView = navHeaderView.findViewById(R.id.nav_header_balance_value);
        balanceDaysLeftView = navHeaderView.findViewById(R.id.nav_header_balance_days_left);

        // When not signed in, nothing is requested here; onResume opens sign-in, and a successful
        // result requests the balance instead.
        if (getBackend().isSigned()) {
            viewModel.balanceDataSource.requestData();
            showAccount();
        }
    }

    /**
     * Once super has restored view state, the checked drawer item names the screen that was shown,
     * and navigateTo reattaches it and restores the title.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        NavItem ni = getCurrentNavItem();
        if (ni != null) {
            navigateTo(ni);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Callbacks are installed on resume and cleared on pause; both handlers then run at once
        // to apply any changes that arrived while paused.
        viewModel.balanceCallback = this::handleBalanceDataChanges;
        viewModel.targetsCallback = this::handleTargetsDataChanges;

        // isSignInCancelled stops sign-in from reopening after the user cancelled it, while the
        // activity is already finishing.
        if (!getBackend().isSigned() && !viewModel.isSignInCancelled) {
            openSignIn();
        }

        handleBalanceDataChanges();
        handleTargetsDataChanges();
    }

    @Override
    protected void onPause() {
        super.onPause();

        viewModel.balanceCallback = null;
        viewModel.targetsCallback = null;
    }

    /**
     * Back is handled in priority order: close the drawer, step back inside the targets tree,
     * return to the start screen, and only then leave the activity. For example, on Alerts with
     * starred targets present, back goes to Starred, and a second back exits.
     */
    @SuppressLint("GestureBackNavigation")
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (isTargetsCanBack()) {
            targetsBack();
        } else if (getCurrentNavItem() != null && getStartNavItem() != null && getCurrentNavItem() != getStartNavItem()) {
            navigateTo(getStartNavItem());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True only when the shown fragment is a TargetsFragment that reports it can go back.
     */
    private boolean isTargetsCanBack() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
        return frag instanceof TargetsFragment && ((TargetsFragment)frag).canBack();
    }

    private void targetsBack() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
        if (frag instanceof TargetsFragment) {
            ((TargetsFragment)frag).back();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            // Any result other than OK counts as a cancel. The flag keeps onResume from reopening
            // sign-in while the activity finishes.
            if (resultCode != Activity.RESULT_OK) {
                viewModel.isSignInCancelled = true;
                finish();
            } else {
                viewModel.balanceDataSource.requestData();
                showAccount();
                // The notification permission is a runtime permission only from API 33, so older
                // versions skip the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // Directly ask for the permission
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void goFromEmpty() {
        navigateTo(navItemAll);
    }

    private void openSignIn() {
        SignInActivity.open(REQUEST_CODE_SIGN_IN, this);
    }

    /**
     * Does nothing when the mode is unchanged, so showNext runs once per real change and the
     * header image stays in step with the mode. The field is updated before the loop because
     * isSupportCanBeOpened reads it.
     */
    private void switchAccountMenuMode(boolean isEnable) {
        if (isEnable != isInAccountMenuMode){
            isInAccountMenuMode = isEnable;
            navHeaderSpinnerImageSwitcher.showNext();
            for (int i = 0; i < navigationView.getMenu().size(); ++i) {
                MenuItem item = navigationView.getMenu().getItem(i);
                // In account mode only sign-out is visible. In normal mode every other item is
                // visible, except support, which also needs a balance that allows support
                // requests.
                switch (item.getItemId()){
                    case R.id.nav_account_sign_out:
                        item.setVisible(isInAccountMenuMode);
                        break;
                    case R.id.nav_support:
                        item.setVisible(isSupportCanBeOpened(viewModel.balanceDataSource.getData()));
                        break;
                    default:
                        item.setVisible(!isInAccountMenuMode);
                        break;
                }
            }
        }
    }

    private boolean isSupportCanBeOpened(Balance balance) {
        return !isInAccountMenuMode && balance != null && balance.isSupportRequestSupported;
    }

    /**
     * Detaches the shown fragment instead of removing it, then reattaches the target fragment by
     * tag or adds a new one, so switching back keeps each screen's state.
     * commitNowAllowingStateLoss runs at once, so findFragmentById sees the new screen straight
     * away, and it does not fail when called after state was saved, as in onRestoreInstanceState.
     */
    private void navigateTo(NavItem navItem) {
        ViewUtils.setVisible(placeholderView, false);

        MenuItem mi = navigationView.getMenu().findItem(navItem.id);
        mi.setChecked(true);
        setTitle(mi.getTitle());

        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
        if (frag != null) {
            fragTransaction.detach(frag);
        }

        frag = getSupportFragmentManager().findFragmentByTag(navItem.fragTag);
        if (frag != null) {
            fragTransaction.attach(frag);
        } else {
            fragTransaction.add(R.id.content, navItem.fragCreator.create(), navItem.fragTag);
        }
        fragTransaction.commitNowAllowingStateLoss();
    }

    /**
     * Showing the placeholder and unchecking every item makes handleTargetsDataChanges choose a
     * start screen again on the next targets change.
     */
    private void resetNavigation() {
        ViewUtils.setVisible(placeholderView, true);
        for (NavItem ni: allNavItems) {
            navigationView.getMenu().findItem(ni.id).setChecked(false);
        }
        setTitle(R.string.app_name);
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
        if (frag != null) {
            getSupportFragmentManager().beginTransaction().detach(frag).commitNowAllowingStateLoss();
        }
    }

    /**
     * The checked drawer item holds the current screen; this returns null after resetNavigation or
     * before the first navigation.
     */
    private NavItem getCurrentNavItem() {
        for (NavItem ni: allNavItems) {
            if (navigationView.getMenu().findItem(ni.id).isChecked()) {
                return ni;
            }
        }
        return null;
    }

    /**
     * Returns null until targets have been requested and have finished preparing. After that it
     * picks Starred when the tree has starred targets, otherwise All.
     */
    private NavItem getStartNavItem() {
        if (viewModel.targetsDataSource.isNotRequestedYet() || viewModel.targetsDataSource.isPreparing()) {
            return null;
        }
        if (viewModel.targetsDataSource.getData().hasStarredTargets()) {
            return navItemStarred;
        } else {
            return navItemAll;
        }
    }

    private void showAccount() {
        loginView.setText(getBackend().getLogin());
        serverView.setText(getBackend().getServerName());
        ImagesProvider.show(this, serverImageView, getBackend().getServerImageUrl());
        handleBalanceDataChanges();
    }

    /**
     * The balance block shows only when data has loaded and isPresent. Currency.getInstance throws
     * IllegalArgumentException for an unknown code, and the catch then prints the value with two
     * decimals followed by the raw code. For example, value 12.5 with an unknown code "ABC" shows
     * "12.50 ABC", using the resources locale's decimal separator.
     */
    private void handleBalanceDataChanges() {
        Balance balance = viewModel.balanceDataSource.getData();
        boolean balanceViewVisible = balance != null && balance.isPresent();
        ViewUtils.setVisible(balanceView, balanceViewVisible);
        if (balanceViewVisible) {
            Locale loc = this.getResources().getConfiguration().locale;
            try {
                Currency currency = Currency.getInstance(balance.currency);
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                formatter.setCurrency(currency);
                balanceValueView.setText(formatter.format(balance.value));
            }
            catch (IllegalArgumentException exception) {
                balanceValueView.setText(String.format(loc, "%.2f %s", balance.value, balance.currency));
            }
            // The plural form is chosen by daysLeft truncated to int, while the format argument
            // gets the value itself; for example, 3.7 picks the form for 3.
            balanceDaysLeftView.setText(getResources().getQuantityString(R.plurals.days_left,
                    (int)balance.daysLeft, balance.daysLeft));
            // A low balance gets a red background, otherwise an outlined transparent one.
            int bgId = balance.isLow() ? R.drawable.bg_rect_red_corners_2dp :
                    R.drawable.bg_rect_transp_corners_2dp_stroke_white_1dp;
            balanceView.setBackground(ContextCompat.getDrawable(this, bgId));
        }

        // Runs even without a balance, so the support item is hidden until a balance allows it.
        navigationView.getMenu().findItem(R.id.nav_support).setVisible(isSupportCanBeOpened(balance));
    }

    /**
     * The spinner shows while loading or preparing. While the placeholder is up, the first change
     * that makes a start screen known navigates to it; this covers both the first load and the
     * first load after sign-out.
     */
    void handleTargetsDataChanges() {
        ViewUtils.setVisible(loadingView, viewModel.targetsDataSource.isLoading() || viewModel.targetsDataSource.isPreparing());
        ViewUtils.setVisible(errorView, viewModel.targetsDataSource.isError());
        if (ViewUtils.isVisible(placeholderView) && getStartNavItem() != null) {
            navigateTo(getStartNavItem());
        }
    }

    /**
     * Immutable pairing of a drawer item, fragment tag and fragment factory.
     */
    private static class NavItem {
        final int id;
        final String fragTag;
        final FragCreator fragCreator;

        private NavItem(int id, String fragTag, FragCreator fragCreator) {
            this.id = id;
            this.fragTag = fragTag;
            this.fragCreator = fragCreator;
        }
    }

    interface FragCreator {
        Fragment create();
    }

    /**
     * Holds the data sources and sign-in state across recreation. The change handlers are fields
     * so the exact instances subscribed in onCreate can be unsubscribed in onCleared.
     */
    public static class ViewModelImp extends ViewModel {
        DataSource<Balance> balanceDataSource;
        DataSource<Target.Tree> targetsDataSource;
        Runnable balanceCallback = null;
        Runnable targetsCallback = null;
        boolean isSignInCancelled = false;

        final ChangesHandler balanceChangesHandler = () -> {
            // The callback is read once into a local, so the null check and the call use the same
            // reference even if the activity clears the field in between.
            Runnable callback = balanceCallback;
            if (callback != null) {
                callback.run();
            }
        };

        final ChangesHandler targetsChangesHandler = () -> {
            Runnable callback = targetsCallback;
            if (callback != null) {
                callback.run();
            }
        };

        @Override
        public void onCleared() {
            super.onCleared();
            DataSource<Balance> balanceSource = balanceDataSource;
            if (balanceSource != null) {
                balanceSource.unsubscribeFromChanges(balanceChangesHandler);
            }
            DataSource<Target.Tree> targetsSource = targetsDataSource;
            if (targetsSource != null) {
                targetsSource.unsubscribeFromChanges(targetsChangesHandler);
            }
        }
    }
}
