/*
 * Renaming a constant changes the text sent in server URL paths.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * Call direction; the name is sent to the server in URL paths.
 */
public enum EnumInOut {

	IN, OUT;

}
