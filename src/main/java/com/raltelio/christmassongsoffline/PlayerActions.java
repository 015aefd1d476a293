package com.raltelio.christmassongsoffline;

/**
 * What a player can do with the track it holds.
 */
public interface PlayerActions {

    enum Action {
        SEEK_TO
    }

    boolean supports(Action action);
}
