package com.tormetia.solitaire;

import java.util.ArrayList;

/**
 * One row of a menu list: a command (kind 0), a setting (kind 1) or a chooser (kind 2).
 * A setting cycles its options (mode 1) or toggles (mode 2); value is its current choice.
 */
public class MenuItem {
	public String label = "";
	public String subtitle = "";
	public ArrayList<String> options = new ArrayList<String>();
	public int kind = 0;
	public int mode = 0;
	/**
	 * For a toggle, 1 means on; for an option list, value is an index into options.
	 */
	public int value = 0;
}
