package com.draletro.dosendev;

/**
 * Commands a player can be asked about before they are sent to it.
 */
public interface MediaCommands {

	enum Command { SEEK_TO }

	/**
	 * Callers ask first, so a player is not sent a command it cannot perform.
	 */
	boolean canPerform(Command command);
}
