// Stand-in for the OAID library (reads the device's advertising id from the device's id service; not served).
package com.github.gzuliyujiang.oaid;

import android.content.Context;

/**
 * Reads the OAID the device's id service holds. The device (the host or a test playing it) puts
 * its id with {@link #setDeviceOaid}; a device without one answers onOAIDGetError.
 */
public final class DeviceID {
  private static volatile String deviceOaid;

  private DeviceID() {}

  /** The device side: the id its id service holds, null for none. */
  public static void setDeviceOaid(String oaid) {
    deviceOaid = oaid;
  }

  public static void getOAID(Context context, IGetter getter) {
    String oaid = deviceOaid;
    if (oaid == null) {
      getter.onOAIDGetError(new IllegalStateException("the device's id service holds no OAID"));
    } else {
      getter.onOAIDGetComplete(oaid);
    }
  }
}
