/*
 * Checks two custom views: SlidingPanel reads its duration attribute and keeps the music controls'
 * visibility across recreation, and TintableImageView sets its tint from its activated state.
 */
package com.taldenix.ikonsongs2018;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Host host = new Host();

    @Test
    public void slidingPanelReadsItsDurationAndKeepsItsVisibilityAcrossRecreation() {
        SlidingPanel panel = new SlidingPanel(host.app, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "120").build());
        // Reflection reads the panel's private field, so the attribute string "120" must arrive as
        // the int 120.
        assertEquals(120, (int) ReflectionHelpers.getField(panel, "duration"));

        // The controls are hidden before recreating, and host.run() then lets the new screen
        // restore its state before the check.
        host.launch().findViewById(R.id.music_controls).setVisibility(View.GONE);
        host.controller.recreate();
        host.run();
        assertEquals(View.GONE, host.controller.get().findViewById(R.id.music_controls).getVisibility());
    }

    @Test
    public void tintableImageViewTintsByState() {
        View row = LayoutInflater.from(host.app).inflate(R.layout.audio_playlist_item, null);
        TintableImageView state = row.findViewById(R.id.item_state);
        // A new row's state icon is tinted gray (#757575) with SRC_IN, and activating it switches
        // the tint to green (#2E7D32).
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#757575"), PorterDuff.Mode.SRC_IN), state.getColorFilter());
        state.setActivated(true);
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#2E7D32"), PorterDuff.Mode.SRC_IN), state.getColorFilter());
    }
}
