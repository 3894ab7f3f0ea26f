/*
 * Stand-in for the kbeanie image chooser's ChosenImage: the picked image, copied into the app's
 * own folder.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {

	private final String filePathOriginal;

	public ChosenImage(String filePathOriginal) {
		this.filePathOriginal = filePathOriginal;
	}

	/** Absolute path of the readable copy of the picked image. */
	public String getFilePathOriginal() {
		return filePathOriginal;
	}
}
