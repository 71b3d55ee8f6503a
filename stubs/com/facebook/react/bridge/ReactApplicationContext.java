// Stand-in for React Native (the host that loads these modules; its runtime is native and cannot run on the JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's context as React Native hands it to its modules. The host that plays React Native
 * sets the event sink (where JS would receive device events) and the current activity, and
 * drives the host lifecycle.
 */
public class ReactApplicationContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private volatile DeviceEventManagerModule.RCTDeviceEventEmitter eventSink;
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  /** The host: where emitted events go while a JS instance runs; null means no instance. */
  public void setEventSink(DeviceEventManagerModule.RCTDeviceEventEmitter sink) {
    eventSink = sink;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public boolean hasActiveReactInstance() {
    return eventSink != null;
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    // Only the device event emitter is served here; React Native hands out any registered JS
    // module.
    if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("no JS module " + jsInterface.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter sink = eventSink;
    if (sink == null) throw new IllegalStateException("no active React instance");
    return (T) sink;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    if (activity != null) currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
    currentActivity = null;
  }
}
