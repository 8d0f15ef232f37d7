package com.taldenix.ikonsongs2018;

import android.content.Context;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type saved under PLAYER_TYPE, STREAM when none is saved.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.taldenix.ikonsongs2018.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
