/*
 * Stand-in for MuPDF (com.artifex.mupdf, not served): the outline data shared with the outline
 * screen, which this app does not show; callers only clear it when a new file opens.
 */
package com.artifex.mupdf;

public class OutlineActivityData {

	private static OutlineActivityData singleton;

	public static void set(OutlineActivityData d) {
		singleton = d;
	}
}
