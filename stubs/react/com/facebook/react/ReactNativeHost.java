// Stand-in for React Native's ReactNativeHost: lists the packages whose native modules the JS side
// may call.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {}

  /**
   * Public here; React Native's is protected.
   */
  public abstract List<ReactPackage> getPackages();
}
