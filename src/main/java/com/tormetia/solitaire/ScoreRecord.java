/*
 * Serializable holder of two UUIDs and five int fields, four of them explicitly zeroed.
 */
package com.tormetia.solitaire;

import java.io.Serializable;
import java.util.UUID;

public class ScoreRecord implements Serializable {
	public UUID ownerId,gameId;
	public int kind;
	public int mode=0;
	public int selected=0;
	public int optionCount = 0;
	public int extra=0;
}
