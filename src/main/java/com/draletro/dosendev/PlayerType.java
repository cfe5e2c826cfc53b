package com.draletro.dosendev;

/**
 * How tracks are played; the PLAYER_TYPE intent extra holds the ordinal (0 = STREAM).
 */
public enum PlayerType { STREAM }
