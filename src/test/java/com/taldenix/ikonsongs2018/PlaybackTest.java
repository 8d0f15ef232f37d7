package com.taldenix.ikonsongs2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Host host = new Host();

    @Test
    public void tappingARowPlaysTheTrack() {
        Audio255869 screen = host.launch();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Middle Tone", host.text(R.id.track_title));
        assertEquals("0:02", host.text(R.id.time_total));
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));
    }
}
