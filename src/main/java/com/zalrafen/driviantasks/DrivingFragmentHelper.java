/*
 * Supplies the DrivingFragment instance through a static factory that cannot be instantiated.
 */
package com.zalrafen.driviantasks;

import androidx.fragment.app.Fragment;

import com.zalrafen.driviantasks.driving.DrivingFragment;

public class DrivingFragmentHelper {
    private DrivingFragmentHelper() {}

    public static Fragment loadFragment() {
        return new DrivingFragment();
    }
}
