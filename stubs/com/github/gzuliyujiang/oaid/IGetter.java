// Stand-in for the OAID library (reads the device's advertising id from the device's id service; not served).
package com.github.gzuliyujiang.oaid;

public interface IGetter {
  void onOAIDGetComplete(String result);

  void onOAIDGetError(Exception error);
}
