/*
 * Shows a support request form and sends it to the backend, switching among four views: the form,
 * progress, error and success. The request state lives in ViewModelImp, so it survives the
 * activity being recreated. The backend result arrives in ViewModelImp.handleResult, which updates
 * the flags and runs the callback that the activity installs in onResume and removes in onPause.
 * handleStateChanges works out which view is visible from those three flags, and onResume calls it
 * so that a result which arrived while paused is shown on return. The send menu item checks three
 * required fields, then builds a SupportRequest from all eight inputs.
 */
package com.evsadex.fortmonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.backend.data.SupportRequest;
import com.evsadex.fortmonitor.utils.SoftKeyBoardUtils;
import com.evsadex.fortmonitor.utils.ViewUtils;
import com.google.android.material.textfield.TextInputLayout;

public class SupportActivity extends BaseActionBarBackActivity {

    private View progressView;
    private View errorView;
    private View completeView;
    private View editFormView;
    private EditText organizationInputView;
    private EditText mailInputView;
    private EditText problemInputView;
    private EditText nameInputView;
    private EditText positionInputView;
    private EditText phoneInputView;
    private EditText carModelInputView;
    private EditText carNumberInputView;

    private TextInputLayout organizationInputWrapperView;
    private TextInputLayout mailInputWrapperView;
    private TextInputLayout problemInputWrapperView;

    private ViewModelImp viewModel = null;

    public static void open(Context context) {
        context.startActivity(new Intent(context, SupportActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);

        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);

        progressView = findViewById(R.id.progress);

        errorView = findViewById(R.id.error);
        // Retry clears hasResult first. Otherwise the error view, which is shown whenever
        // hasResult is set and isSuccessful is not, would stay visible next to the progress view
        // when sendSupportRequest calls handleStateChanges. It then resends the values currently
        // in the form.
        errorView.findViewById(R.id.retry).setOnClickListener(view -> {
            viewModel.hasResult = false;
            sendSupportRequest();
        });
        ((TextView) errorView.findViewById(R.id.text)).setText(R.string.sending_error);

        completeView = findViewById(R.id.complete);
        completeView.findViewById(R.id.ok).setOnClickListener(view -> {
            this.finish();
        });
        ((TextView) completeView.findViewById(R.id.text)).setText(R.string.request_sent);

        editFormView = findViewById(R.id.edit_form);

        organizationInputView = findViewById(R.id.organization);
        organizationInputWrapperView = findViewById(R.id.organization_input);
        setupClearErrorTextWatcher(organizationInputView, organizationInputWrapperView);

        mailInputView = findViewById(R.id.mail);
        mailInputWrapperView = findViewById(R.id.mail_input);
        setupClearErrorTextWatcher(mailInputView, mailInputWrapperView);

        problemInputView = findViewById(R.id.problem);
        problemInputWrapperView = findViewById(R.id.problem_input);
        setupClearErrorTextWatcher(problemInputView, problemInputWrapperView);

        nameInputView = findViewById(R.id.name);
        positionInputView = findViewById(R.id.position);
        phoneInputView = findViewById(R.id.phone);
        carModelInputView = findViewById(R.id.car_model);
        carNumberInputView = findViewById(R.id.car_number);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback refers to this activity, so it is set only while resumed and cleared in
        // onPause. A result that arrives while paused just updates the flags, and the next
        // onResume shows it.
        viewModel.callback = this::handleStateChanges;
        handleStateChanges();
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.callback = null;
    }

    @Override
    public void onBackPressed() {
        // From the error view, Back returns to the form with the entered values kept instead of
        // closing. From the form, the progress view or the success view, it closes the screen as
        // usual.
        if (viewModel.hasResult && !viewModel.isSuccessful) {
            viewModel.hasResult = false;
            handleStateChanges();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_support, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.send) {
            boolean isValid = true;

            // Each check runs even after an earlier one fails, so every empty field gets its
            // error, while passing isValid as needFocus focuses only the first empty field.
            // Example: organization filled, mail and problem empty: mail gets needFocus true and
            // takes focus, problem gets false.
            isValid = checkRequired(organizationInputView, organizationInputWrapperView, isValid) && isValid;
            isValid = checkRequired(mailInputView, mailInputWrapperView, isValid) && isValid;
            isValid = checkRequired(problemInputView, problemInputWrapperView, isValid) && isValid;

            // Sending is ignored while a request is in flight or a result is shown, so repeated
            // taps on send do not start a second request.
            if (isValid && !viewModel.isProgress && !viewModel.hasResult) {
                SoftKeyBoardUtils.hide(organizationInputView);
                sendSupportRequest();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void setupClearErrorTextWatcher(EditText inputView, TextInputLayout inputWrapperView) {
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            // Removes the error as soon as the field has any text. Emptying the field again does
            // not bring the error back until the next send attempt.
            @Override
            public void afterTextChanged(Editable editable) {
                if (inputWrapperView.getError() != null && editable.length() > 0)
                    inputWrapperView.setError(null);
            }
        });
    }

    /**
     * The wrapper's helper text becomes the error message; if a layout has no helper text,
     * setError(null) shows no error even though the field fails the check. Returns true when the
     * field is filled.
     */
    private boolean checkRequired(EditText inputView, TextInputLayout inputWrapperView, boolean needFocus) {
        boolean isEmpty = inputView.getText().length() == 0;
        if (isEmpty) {
            inputWrapperView.setError(inputWrapperView.getHelperText());
            if (needFocus)
                inputView.requestFocus();
        }
        return !isEmpty;
    }

    /**
     * In every state the code reaches, exactly one view is visible: the form with no request and
     * no result, progress while sending, and error or complete once a result exists.
     */
    private void handleStateChanges() {
        ViewUtils.setVisible(editFormView, !viewModel.isProgress && !viewModel.hasResult);
        ViewUtils.setVisible(progressView, viewModel.isProgress);
        ViewUtils.setVisible(errorView, viewModel.hasResult && !viewModel.isSuccessful);
        ViewUtils.setVisible(completeView, viewModel.hasResult && viewModel.isSuccessful);
    }

    private void sendSupportRequest() {
        // Progress is shown before the request is built and sent, so the form is hidden and cannot
        // be sent again while the backend works.
        viewModel.isProgress = true;
        handleStateChanges();

        SupportRequest supportRequest = new SupportRequest();
        supportRequest.organization = organizationInputView.getText().toString();
        supportRequest.mail = mailInputView.getText().toString();
        supportRequest.problem = problemInputView.getText().toString();
        supportRequest.name = nameInputView.getText().toString();
        supportRequest.position = positionInputView.getText().toString();
        supportRequest.phone = phoneInputView.getText().toString();
        supportRequest.carMark = carModelInputView.getText().toString();
        supportRequest.stateNumber = carNumberInputView.getText().toString();

        // The result goes to the view model rather than the activity, so it is recorded even if
        // the activity is paused or recreated before the backend answers.
        getBackend().sendSupportRequest(supportRequest, viewModel::handleResult);
    }

    /**
     * Declared public static so that the default ViewModelProvider factory can create it through
     * its no-argument constructor.
     */
    public static class ViewModelImp extends ViewModel {

        Runnable callback = null;

        boolean isProgress = false;
        boolean hasResult = false;
        boolean isSuccessful = false;

        /**
         * The Void result is ignored; only resultCode decides success. The callback is read into a
         * local once, so clearing the field between the null check and the call cannot cause a
         * null dereference.
         */
        void handleResult(int resultCode, Void result) {
            isProgress = false;
            hasResult = true;
            isSuccessful = resultCode == Result.SUCCESSFUL;

            Runnable callback = this.callback;
            if (callback != null)
                callback.run();
        }
    }
}
