package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Flutter's ActivityPluginBinding: the activity and its new-intent listeners. */
public final class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    newIntentListeners.add(listener);
  }

  public void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    newIntentListeners.remove(listener);
  }

  /** Host: hands a new intent to each listener until one consumes it. */
  public void onNewIntent(Intent intent) {
    for (var listener : new ArrayList<>(newIntentListeners)) {
      if (listener.onNewIntent(intent)) {
        return;
      }
    }
  }
}
