/*
 * Shows a feedback form as a title-less dialog fragment and reports the result to the hosting
 * activity, which must implement FeedBackFormDialogFragmentListener to hear anything. Send checks
 * the email field, then passes an FMSFeedback holding the email and free-text fields to
 * onFeedBackFormSend. Cancel reports onFeedbackFormCanceled. The isCanceled flag, shared by both
 * buttons and onDestroy, makes a form that goes away any other way still report one cancel, while
 * a configuration change reports none.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;

public class FMSEnterFeedbackDialogFragment extends DialogFragment {
    /**
     * Both callbacks go to the host activity through getActivity(), never to a listener set on the
     * fragment.
     */
    public interface FeedBackFormDialogFragmentListener {
        void onFeedBackFormSend(FMSFeedback feedback);
        void onFeedbackFormCanceled();
    }

    /**
     * Stays true unless Send succeeds or Cancel has reported itself, so any other way the fragment
     * goes away reports a cancel from onDestroy.
     */
    protected boolean isCanceled = true;

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestWindowFeature is allowed here because the view from onCreateView is attached to
        // the dialog only later.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroy() {
        // An activity that doesn't implement the listener gets no callback. A rotation recreates
        // the form, so it reports no cancel.
        if(isCanceled && getActivity() != null && !getActivity().isChangingConfigurations() && getActivity() instanceof FeedBackFormDialogFragmentListener) {
            ((FeedBackFormDialogFragmentListener) getActivity()).onFeedbackFormCanceled();
        }

        super.onDestroy();
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.prompt_feedback_form_alert, container, false);

        // Both fields are read only when Send is pressed, not on each edit.
        final EditText emailEditText = (EditText) rootView.findViewById(R.id.edt_feedback_form_email);
        final EditText extraReasonsEditText = (EditText) rootView.findViewById(R.id.edt_feedback_form_extra_reasons);

        View cancelBtn = rootView.findViewById(R.id.btn_feedback_form_cancel);
        cancelBtn.setOnClickListener(view -> {
            // Cleared before dismiss, so onDestroy does not report the cancel a second time.
            isCanceled = false;
            dismiss();

            if(getActivity() != null && getActivity() instanceof FeedBackFormDialogFragmentListener) {
                ((FeedBackFormDialogFragmentListener) getActivity()).onFeedbackFormCanceled();
            }
        });

        View sendBtn = rootView.findViewById(R.id.btn_feedback_form_send);
        sendBtn.setOnClickListener(view -> {
            // If the host does not implement the listener, Send does nothing, not even validation,
            // and the form stays open.
            if(getActivity() != null && getActivity() instanceof FeedBackFormDialogFragmentListener) {
                // A hidden email field skips validation, and its text still goes into the feedback
                // unchecked.
                if(emailEditText.getVisibility() == View.VISIBLE && !isValidEmail(emailEditText.getText().toString())) {
                    showInvalidEmailDialog();
                    return;
                }

                // Clearing the flag before dismiss keeps onDestroy from reporting a cancel after a
                // successful send.
                isCanceled = false;
                dismiss();
                FMSFeedback fmsFeedback = new FMSFeedback();
                fmsFeedback.email = emailEditText.getText().toString();
                fmsFeedback.text = extraReasonsEditText.getText().toString();
                ((FeedBackFormDialogFragmentListener) getActivity()).onFeedBackFormSend(fmsFeedback);
            }
        });

        return rootView;
    }

    /**
     * Shown over the form, which stays open because the Send handler returns before dismissing.
     */
    protected void showInvalidEmailDialog(){
        FMSAlertController alertController =
            new FMSAlertController( getContext() //Context
                                  , "Error"  //Title
                                  , "Please enter a valid email address" //Message
                                  , FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert); //Style

        alertController.addAction(new FMSAlertAction(  R.string.fms_ok
                                                     , FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault
                                                     , null));

        alertController.show();

    }
    protected boolean isValidEmail(CharSequence target) {
        if(target == null) return true;       // if nothing is entered, then don't validate.
        String email = target.toString();
        if(email.isEmpty()) return true;
        return email.matches(".*@.*\\..*");
    }
}
