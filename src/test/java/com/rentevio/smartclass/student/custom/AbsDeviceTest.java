/*
 * Checks that device policies apply only on the supported build model, reading each one back
 * through HwDevicePolicyManager.getPolicy. setup is called once per model change, and init,
 * lockApp and uninit each set or clear policies.
 */
package com.rentevio.smartclass.student.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.android.app.admin.HwDevicePolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AbsDeviceTest {

    @Test
    public void policiesApplyOnlyOnTheSupportedModel() {
        ShadowBuild.setModel("Pixel");
        // Support is decided in setup from the build model, so after changing the model setup must
        // be called again.
        AbsDevice.setup(RuntimeEnvironment.getApplication());
        assertFalse(AbsDevice.isSupported());

        ShadowBuild.setModel("FDR-A03L");
        AbsDevice.setup(RuntimeEnvironment.getApplication());
        AbsDevice device = AbsDevice.getDevice();
        // init disables Bluetooth but not the home button; lockApp then disables the home button.
        device.init();
        assertEquals(true, HwDevicePolicyManager.getPolicy("BluetoothDisabled"));
        assertEquals(false, HwDevicePolicyManager.getPolicy("HomeButtonDisabled"));
        device.lockApp();
        assertEquals(true, HwDevicePolicyManager.getPolicy("HomeButtonDisabled"));

        // adding to an empty white list leaves it empty; a set list grows by the new domain only
        device.cleanNetworkAccessWhiteList();
        device.addNetworkAccessWhiteList("a.example");
        assertEquals(Collections.emptyList(), HwDevicePolicyManager.getPolicy("NetworkAccessWhiteList"));
        device.setNetworkAccessWhiteList(Arrays.asList("a.example", "b.example"));
        device.addNetworkAccessWhiteList("b.example");
        device.addNetworkAccessWhiteList("c.example");
        assertEquals(Arrays.asList("a.example", "b.example", "c.example"),
                HwDevicePolicyManager.getPolicy("NetworkAccessWhiteList"));

        // uninit enables Bluetooth again, and the device is still counted as supported.
        device.uninit();
        assertEquals(false, HwDevicePolicyManager.getPolicy("BluetoothDisabled"));
        assertTrue(AbsDevice.isSupported());
    }
}
