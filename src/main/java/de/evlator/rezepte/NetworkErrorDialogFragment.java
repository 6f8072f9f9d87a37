/*
 * Blocking dialog shown after a network failure, offering to retry or to leave the app. From
 * onViewCreated until onDestroyView it listens to NetworkStatusTracker, and a status of 1 (online)
 * triggers a retry automatically. A retry finds the fragment named by the callbackTag argument in
 * the same FragmentManager, calls onRetry if that fragment implements OnRetryCallback, and then
 * dismisses the dialog. The message shows the given reason when the device is online and a fixed
 * no-connection text otherwise.
 */
package de.evlator.rezepte;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.evlator.net.NetworkStatusTracker;
import de.evlator.rezeptebase.R;

public class NetworkErrorDialogFragment extends DialogFragment implements NetworkStatusTracker.OnNetworkConnectionStatusChangeListener
{
    /**
     * Both values go into the arguments so they survive recreation; with a null callbackTag a
     * retry only dismisses the dialog.
     */
    public static NetworkErrorDialogFragment newInstance(String errorText, String callbackTag)
    {
        NetworkErrorDialogFragment fragment = new NetworkErrorDialogFragment();

        Bundle args = new Bundle();
        args.putString("reason", errorText);
        args.putString("callbackTag", callbackTag);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialog);

        // The back key and outside touches cannot close the dialog; only the two buttons or a
        // restored connection end it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_network_error, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Registered once the view exists and unregistered in onDestroyView, so status callbacks
        // only arrive while getView can return a view.
        NetworkStatusTracker.registerOnNetworkChangeListener(view.getContext(), this);

        View view2;
        // The connection status is read only once here; later changes do not update the text but
        // trigger a retry instead.
        if ((null != (view2 = view.findViewById(R.id.popupdialog_message))) && (view2 instanceof TextView))
        {
            // 1 = online
            if (1 == NetworkStatusTracker.connectionStatus(view.getContext()))
            {
                ((TextView)view2).setText(getArguments().getString("reason"));
            }
            else
            {
                ((TextView)view2).setText("Es besteht keine Internetverbindung.");
            }
        }

        if (null != (view2 = view.findViewById(R.id.popupdialog_button_yes)))
        {
            view2.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(View v)
                                         {
                                            triggerRetry();
                                         }
                                     });
        }

        if (null != (view2 = view.findViewById(R.id.popupdialog_button_no)))
        {
            view2.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(View v)
                                         {
                                             // The "no" button moves the task to the back and
                                             // finishes the activity; if no activity is attached,
                                             // it only dismisses the dialog.
                                             FragmentActivity parent = getActivity();
                                             if (null != parent)
                                             {
                                                 parent.moveTaskToBack(true);
                                                 parent.finish();
                                             }
                                             dismiss();
                                         }
                                     });
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        NetworkStatusTracker.unregisterOnNetworkChangeListener(this);
    }

    private void triggerRetry()
    {
        // Defaults to null, so a missing tag skips the callback lookup.
        String target = getArguments().getString("callbackTag", null);
        if (null != target)
        {
            FragmentManager manager = getFragmentManager();
            if (null != manager)
            {
                Fragment fragment = manager.findFragmentByTag(target);
                if (fragment instanceof OnRetryCallback)
                {
                    ((OnRetryCallback)fragment).onRetry();
                }
            }
        }
        // Dismisses in every case, even when no fragment with the tag or no OnRetryCallback is
        // found.
        dismiss();
    }

    @Override
    public void onNetworkConnectionStatusChanged(final int connectionStatus)
    {
        // 1 = online
        if (1 == connectionStatus)
        {
            View view = getView();
            if (null != view)
            {
                // Posting defers the retry to the view's message queue; if the view is already
                // gone, a reconnect does nothing.
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        triggerRetry();
                    }
                });
            }
        }
    }

    /**
     * Implemented by the fragment whose tag is passed as callbackTag, so it can repeat its failed
     * request.
     */
    interface OnRetryCallback
    {
        void onRetry();
    }
}
