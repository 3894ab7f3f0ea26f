/*
 * Three placement choices; callers decide how each one maps to a horizontal offset.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * Horizontal alignment of two bitmaps stacked on each other.
 */
public enum EnumAlign {

	LEFT, CENTER, RIGHT;

}
