// Stand-in for React Native's ReactActivityDelegate: names the JS component that the activity hosts.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    // Unlike React Native, ignores the activity.
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }
}
