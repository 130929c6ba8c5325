package com.renranor.datalock_resources.utils;

/**
 * Called when the button of an alert from AppConstants.ShowAlertWithOneButton is pressed, after
 * the dialog is dismissed.
 */
public interface OnAlertButtonListener {
    void onClick();
}
