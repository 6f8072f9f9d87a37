/*
 * Dialog that asks the user to rate the app: the "yes" button opens the store link and the "no"
 * button closes the dialog. On each onResume it marks the rating info as shown, records a page
 * view and an open event, and may resize the window. Every way of closing it (onRedirect,
 * dismissMe, dismiss, onCancel) checks and sets aEventSend, so each instance sends at most one
 * Click event, labelled either Yes_Rate_App or No_Thanks.
 */
package de.evlator.rezepte;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.evlator.iol.IOLSession;
import de.evlator.rezeptebase.R;
import de.evlator.util.Log;

public class RatingInvitationFragment extends DialogFragment
{
    /**
     * Analytics category; every event sent here uses it, together with the Click or
     * Show_Rating_Hint action and one of the labels below.
     */
    private static final String TRACK_EVENT_CATEGORY = "Rating";
    private static final String TRACK_EVENT_LABEL_LAYER = "Layer";
    private static final String TRACK_EVENT_ACTION_CLICK = "Click";
    private static final String TRACK_EVENT_LABEL_RATE = "Yes_Rate_App";
    private static final String TRACK_EVENT_ACTION_OPEN = "Show_Rating_Hint";
    private static final String TRACK_EVENT_LABEL_CLOSE = "No_Thanks";

    /**
     * Set once a Click event has been sent and never reset, so the guard holds for the whole life
     * of this instance.
     */
    private boolean aEventSend = false;

    public static RatingInvitationFragment newInstance()
    {
        return new RatingInvitationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.popup_rating_invitation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Also called again in onResume, so the flag is set as soon as the view is built.
        AbstractAppContext.markRatingInfoShown(view.getContext());
        View view2;
        if ((null != (view2 = view.findViewById(R.id.popupdialog_button_yes))))
        {
            view2.setOnClickListener(this::onRedirect);
        }

        if ((null != (view2 = view.findViewById(R.id.popupdialog_button_no))))
        {
            view2.setOnClickListener(v -> dismissMe());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so the page view and the Show_Rating_Hint event repeat each time
        // the dialog comes back to the foreground.
        AbstractAppContext.markRatingInfoShown(getContext());
        AnalyticsHelper.trackPageView(getContext(), "/RatingInvitationView", null, getActivity());
        AnalyticsHelper.trackEvent(getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_OPEN, TRACK_EVENT_LABEL_LAYER);
        IOLSession.logEventViewAppeared("RatingInvitationView", null, 0);

        adjustDialogWindow();
    }

    private void adjustDialogWindow()
    {
        // Only the EatClub UI variant sizes the window; other variants keep the default dialog
        // size.
        if (!getResources().getBoolean(R.bool.uiVersionEatClub)) {
            return;
        }

        final Dialog dialog = getDialog();
        if (null != dialog) {
            final Window window = dialog.getWindow();
            if (null != window) {
                final WindowManager.LayoutParams attributes = window.getAttributes();
                if (null != attributes) {
                    final int currentWidth = getResources().getDisplayMetrics().widthPixels;
                    final int maxWidth = getResources().getDimensionPixelSize(R.dimen.default_rating_invitation_width);
                    // The width is the smaller of the maximum width and the screen width minus
                    // both margins; with a maximum of 960 and margins of 48, a 1080-pixel screen
                    // gives min(960, 984) = 960 and a 720-pixel screen gives min(960, 624) = 624.
                    final int mindWidth = currentWidth - 2 * getResources().getDimensionPixelSize(R.dimen.default_rating_invitation_min_margin_horizontal);

                    attributes.width = Math.min(maxWidth, mindWidth);
                    // The height wraps the content, and the dialog is centred on the screen.
                    attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    attributes.gravity = Gravity.CENTER;
                    window.setAttributes(attributes);
                }
            }
        }
    }

    private void onRedirect(View view)
    {
        AnalyticsHelper.trackEvent(view.getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_RATE);

        String url = getResources().getString(R.string.play_store_link);
        // A null or empty link skips opening the store, but the dialog still records the rate
        // click and closes.
        if (null != url && 0 < url.length())
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Marks the intent with this app's package, so a browser can reuse the window it
                // opened for the app.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, view.getContext().getPackageName());

                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                // A device with no app for the link only logs the error, and the dialog still
                // closes below.
                Log.e(this, e);
            }
        }

        // Set before dismiss, so the overridden dismiss does not also send No_Thanks.
        aEventSend = true;
        dismiss();
    }

    private void dismissMe()
    {
        AnalyticsHelper.trackEvent(getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_CLOSE);
        aEventSend = true;
        dismiss();
    }

    @Override
    public void dismiss()
    {
        // Any dismissal that did not come through a button, including one made from code, is
        // counted as No_Thanks.
        if (!aEventSend)
        {
            AnalyticsHelper.trackEvent(getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_CLOSE);
            aEventSend = true;
        }
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // A cancel via the back key or an outside touch also counts as No_Thanks, unless an event
        // was already sent.
        if (!aEventSend)
        {
            AnalyticsHelper.trackEvent(getContext(), TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_CLOSE);
            aEventSend = true;
        }
        super.onCancel(dialog);
    }
}
