package com.taldenix.ikonsongs2018;

/**
 * How tracks reach the player.
 */
enum PlayerType {
    STREAM
}
