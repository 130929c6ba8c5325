package com.renranor.datalock_bt;

import com.renranor.datalock_resources.utils.DriveType;

/**
 * Package-private, so only types in com.renranor.datalock_bt can implement it.
 */
interface OnDriveTypeSelectionListener {

    // Will be called when device type is selected by user
    void onTypeSelection(DriveType driveType);
}
