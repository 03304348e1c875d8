package com.evsadex.fortmonitor;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evsadex.fortmonitor.utils.ViewUtils;
import com.google.android.material.snackbar.Snackbar;

// Этот класс помогает обработать смену состояния загрузки данных в отображении:
// прелоадер, ошибка, пустота, свайп для обновления и уведомление об ошибке обновления.
class DataViewHelper {
    interface LoadDataHandler {
        void loadData();
    }

    private final View loadingView;
    private final View errorView;
    private final View emptyView;
    private final SwipeRefreshLayout swipeRefreshView;
    private Snackbar snackbar = null;
    private final View.OnClickListener loadDataClickListener;

    private final Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            // Only clear the field if the dismissed snackbar is still the current one. A newer
            // snackbar may already have replaced it.
            if (DataViewHelper.this.snackbar == snackbar) {
                DataViewHelper.this.snackbar.removeCallback(this);
                DataViewHelper.this.snackbar = null;
            }
        }
    };

    private boolean disableSwipeIfEmpty = false;

    /**
     * Pull-to-refresh and the retry button both call the same loadData. The error view must
     * contain a view with id retry.
     */
    DataViewHelper(@NonNull View parentView, int loadingViewId, int errorViewId, int emptyViewId, int swipeRefreshViewId, @NonNull LoadDataHandler loadDataHandler) {
        loadingView = parentView.findViewById(loadingViewId);
        errorView = parentView.findViewById(errorViewId);
        emptyView = parentView.findViewById(emptyViewId);

        swipeRefreshView = parentView.findViewById(swipeRefreshViewId);
        swipeRefreshView.setOnRefreshListener(loadDataHandler::loadData);

        loadDataClickListener = (View view) -> loadDataHandler.loadData();
        errorView.findViewById(R.id.retry).setOnClickListener(loadDataClickListener);
    }

    DataViewHelper(@NonNull View parentView, int loadingViewId, int errorViewId, int emptyViewId, int emptyImageId, int swipeRefreshViewId, @NonNull LoadDataHandler loadDataHandler) {
        this(parentView, loadingViewId, errorViewId, emptyViewId, swipeRefreshViewId, loadDataHandler);
        setEmptyImageId(emptyImageId);
    }

    /**
     * The empty view must contain an ImageView with id empty_image.
     */
    void setEmptyImageId(int emptyImageId) {
        ((ImageView)emptyView.findViewById(R.id.empty_image)).setImageResource(emptyImageId);
    }

    /**
     * Recomputes every view from the load state. The visibility lines read isRefreshing() before
     * setRefreshing() changes it, so they see whether the user's swipe started this load. Keep
     * them above the setRefreshing call.
     */
    @MainThread
    void handleChanges(boolean isLoading, boolean isError, int showingDataCount) {
        final boolean isEmpty = showingDataCount == 0;

        // прелоадер виден, если нет данных, идёт загрузка и это не обновление свайпом
        ViewUtils.setVisible(loadingView, isEmpty && isLoading && !swipeRefreshView.isRefreshing());
        // ошибка вижена если нет данных и была ошибка
        ViewUtils.setVisible(errorView, isEmpty && isError);
        // пусто видно, когда нет данных, нет ошибки и это не загрузка или идёт обновление свайпом
        ViewUtils.setVisible(emptyView, isEmpty && (!isLoading || swipeRefreshView.isRefreshing()) && !isError);
        // свайп виджет скрыт, когда нет данных и при этом ошибка или свайп для пустоты отключен
        ViewUtils.setVisible(swipeRefreshView, (!isError || !isEmpty) && (!isEmpty || !disableSwipeIfEmpty));

        // свайп виджет крутится при загрузке, если он уже крутится или данных нет
        swipeRefreshView.setRefreshing(isLoading && (swipeRefreshView.isRefreshing() || isEmpty));
        // свайп виджет выключен во время загрузки, не запущенной свайпом
        swipeRefreshView.setEnabled(!isLoading || swipeRefreshView.isRefreshing());

        // A new load closes the previous error notice, so a stale error does not stay on screen
        // during a retry.
        if (snackbar != null && isLoading)
            snackbar.dismiss();

        // показываем уведомление, когда ошибка при непустых данных
        if (isError && !isEmpty) {
            // The notice is indefinite and stays until retry, a new load or a user dismiss. The
            // existing list stays visible underneath.
            snackbar = Snackbar.make(swipeRefreshView, R.string.update_error, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.retry, loadDataClickListener);
            snackbar.addCallback(snackbarCallback);
            snackbar.show();
        }
    }

    /**
     * When true, the swipe widget is hidden whenever there is no data.
     */
    void disableSwipeIfEmpty(boolean value) {
        disableSwipeIfEmpty = value;
    }
}
