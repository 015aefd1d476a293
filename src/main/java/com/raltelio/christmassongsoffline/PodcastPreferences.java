package com.raltelio.christmassongsoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the app's default preferences. */
public class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    /** The chosen player type (a PlayerType name under "player_type"), STREAM when none is chosen. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
