package com.mivorio.dev763603.app856348;

/**
 * How the player gets a track.
 */
public enum PlayerType { STREAM }
