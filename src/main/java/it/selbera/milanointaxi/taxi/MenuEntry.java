/*
 * Abstract serializable base for menu entries. It stores one text, fixed at construction, and
 * toString returns it unchanged, so an entry built with null text prints as null.
 */
package it.selbera.milanointaxi.taxi;

import java.io.Serializable;

public abstract class MenuEntry implements Serializable {

	// -------------------------------------------------------------------------
	private static final long serialVersionUID = 6992095565037734313L;

	// -------------------------------------------------------------------------
	protected final String Text;

	// -------------------------------------------------------------------------
	public MenuEntry(String text) {

		Text = text;
	}

	// -------------------------------------------------------------------------
	@Override
	public String toString() {
		return Text;
	}
}
