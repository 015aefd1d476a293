package com.raltelio.christmassongsoffline;

/**
 * Kind of player the screens ask the audio service for.
 */
public enum PlayerType {
    STREAM
}
