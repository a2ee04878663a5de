/*
 * Generic serializable menu item that pairs an entry of some MenuEntry subtype with an enabled
 * flag. Both are final and set once in the constructor. toString shows the entry's text, and
 * getEnabled exposes the flag.
 */
package it.selbera.milanointaxi.taxi;

import java.io.Serializable;

public abstract class MenuItem<T extends MenuEntry> implements Serializable {

	// -------------------------------------------------------------------------
	private static final long serialVersionUID = -5969634147179519104L;

	// -------------------------------------------------------------------------
	protected final T Entry;
	protected final boolean Enabled;

	// -------------------------------------------------------------------------
	public MenuItem(T entry, boolean enabled) {

		Entry = entry;
		Enabled = enabled;
	}

	// -------------------------------------------------------------------------
	@Override
	public String toString() {
		// This delegates to the entry's text, so a null entry throws NullPointerException here.
		return Entry.toString();
	}

	// -------------------------------------------------------------------------
	public boolean getEnabled() {
		return Enabled;
	}
}
