/*
 * Enumerates the operating system kinds: Linux, Windows, Mac, or UNKNOWN.
 */
package ru.garsatro.mlauncher;

public enum OS {
	UNKNOWN,
	LINUX,
	WINDOWS,
	MAC;
}
