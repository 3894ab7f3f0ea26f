/*
 * Stand-in for the kbeanie image chooser's ImageChooserListener: told the outcome of a pick.
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
