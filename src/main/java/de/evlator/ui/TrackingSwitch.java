/*
 * Shows and changes an analytics tracking preference kept by AnalyticsHelper, using an inner
 * CompoundButton and a pair of on/off indicator views. isChecked reads the stored preference
 * directly, while setChecked only updates the indicators and the inner switch. The stored value is
 * written when the inner switch changes or toggle is called. On every attach the display is
 * resynced from the stored preference, since it may have changed while the view was detached.
 */
package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import de.evlator.rezepte.AnalyticsHelper;
import de.evlator.rezeptebase.R;

public class TrackingSwitch extends LinearLayout implements Checkable {

    private final CompoundButton aSwitch;
    private final View aViewOn;
    private final View aViewOff;

    public TrackingSwitch(final Context context) {

        this(context, null);
    }

    public TrackingSwitch(final Context context, final AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public TrackingSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr) {

        this(context, attrs, defStyleAttr, 0);
    }

    public TrackingSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {

        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);

        inflate(context, R.layout.tracking_switch, this);

        aViewOff = findViewById(R.id.switch_off);
        aViewOn = findViewById(R.id.switch_on);

        final View view = findViewById(R.id.switch_button);
        // If the layout has no CompoundButton here, aSwitch stays null and setChecked updates only
        // the indicator views.
        if (view instanceof CompoundButton) {
            aSwitch = (CompoundButton)view;
            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                    // By this point the inner switch already has isChecked, so the guard in
                    // setChecked prevents recursion; the preference is then persisted.
                    TrackingSwitch.this.setChecked(isChecked);
                    AnalyticsHelper.setTrackingEnabled(buttonView.getContext(), isChecked);
                }
            });
        }
        else {
            aSwitch = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        setChecked(AnalyticsHelper.isTrackingEnabled(getContext()));
    }

    @Override
    public boolean isChecked() {

        return AnalyticsHelper.isTrackingEnabled(getContext());
    }

    @Override
    public void setChecked(final boolean checked) {

        // Only VISIBLE and INVISIBLE are swapped, so an indicator set to GONE stays hidden.
        if (checked) {
            if (aViewOn != null && aViewOn.getVisibility() == View.INVISIBLE)
                aViewOn.setVisibility(View.VISIBLE);
            if (aViewOff != null && aViewOff.getVisibility() == View.VISIBLE)
                aViewOff.setVisibility(View.INVISIBLE);
        }
        else {
            if (aViewOn != null && aViewOn.getVisibility() == View.VISIBLE)
                aViewOn.setVisibility(View.INVISIBLE);
            if (aViewOff != null && aViewOff.getVisibility() == View.INVISIBLE)
                aViewOff.setVisibility(View.VISIBLE);
        }

        // Changing the inner switch fires its listener, which writes the preference again. When
        // called from onAttachedToWindow or toggle, this rewrites the value that is already
        // stored.
        if (aSwitch != null && aSwitch.isChecked() != checked)
            aSwitch.setChecked(checked);
    }

    @Override
    public void toggle() {

        // The preference is written before setChecked, so isChecked already returns the new state
        // when the views update.
        if (AnalyticsHelper.isTrackingEnabled(getContext())) {
            AnalyticsHelper.setTrackingEnabled(getContext(), false);
            setChecked(false);
        }
        else {
            AnalyticsHelper.setTrackingEnabled(getContext(), true);
            setChecked(true);
        }
    }
}
