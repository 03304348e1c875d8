/*
 * Gives fragments the same app-wide backend, selection driver and date-time formatter through the
 * application context; requireContext throws when the fragment is not attached, so these calls
 * only work while it is attached.
 */
package com.evsadex.fortmonitor;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evsadex.fortmonitor.backend.BackendDriver;

abstract class BaseFragment extends Fragment {

    @NonNull
    BackendDriver getBackend() {
        return ((FortMonitorApp) requireContext().getApplicationContext()).getBackend();
    }

    @NonNull
    SelectionDriver getSelection() {
        return ((FortMonitorApp) requireContext().getApplicationContext()).getSelection();
    }

    @NonNull
    DateTimeFormatter getDateTimeFormatter() {
        return ((FortMonitorApp) requireContext().getApplicationContext()).getDateTimeFormatter();
    }
}
