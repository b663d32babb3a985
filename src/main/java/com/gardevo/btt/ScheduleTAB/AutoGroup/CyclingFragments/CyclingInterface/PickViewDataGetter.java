/*
 * Declares a single method that supplies picker data as a Bundle.
 */
package com.gardevo.btt.ScheduleTAB.AutoGroup.CyclingFragments.CyclingInterface;

import android.os.Bundle;

public interface PickViewDataGetter {
    Bundle getPickViewData();
}
