package ru.ixverix.gnssme;

public abstract class R$styleable {
	public static final int[] DropdownPreference = {2130969033, 2130969034};
}
