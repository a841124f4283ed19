/*
 * Builds a consent dialog whose body shows the policy HTML from CookiePolicy with its links made
 * clickable. Tapping the text opens the privacy policy page, and the single positive button stores
 * acceptance through CookiePolicy. Back presses and outside taps do not close the dialog, so the
 * user leaves it through the button.
 */
package com.zenrelix.cookieeu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class CookieDialogFragment extends DialogFragment {

    /**
     * Resolves the activity at click time through getActivity, so this relies on the fragment
     * still being attached when the text is tapped.
     */
    private View.OnClickListener policyLinkListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CookiePolicy.openPrivacyPolicy(getActivity());
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        final FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater factory = getActivity().getLayoutInflater();
        View view = factory.inflate(R.layout.cookie_dialog_layout, null);

        TextView messageTextView = view.findViewById(R.id.privacy_text_view);
        // Html.fromHtml turns the anchor into a link span, and Linkify then also scans the text
        // for web, email, phone and map matches.
        messageTextView.setText(Html.fromHtml(CookiePolicy.getPolicyHtml(activity), null, null));
        messageTextView.setOnClickListener(policyLinkListener);
        Linkify.addLinks(messageTextView, Linkify.ALL);

        builder.setView(view);

        builder.setTitle(R.string.dialog_title)
                .setPositiveButton(R.string.consent_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        CookiePolicy.acceptTerms(getActivity());
                    }
                });
        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // Both calls are needed because DialogFragment copies its own cancelable flag onto the
        // dialog, so setting only the dialog's flag could be overridden.
        dialog.setCancelable(false);
        setCancelable(false);
        return dialog;
    }
}
