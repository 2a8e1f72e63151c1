package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flutter engine, the host of the plugins: it attaches them, tells the
 * ActivityAware ones of the activity (a config change detaches and reattaches them) and hands
 * them new intents. Its messenger is where the Dart side's calls come in.
 */
public final class FlutterEngine {
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final FlutterPlugin.FlutterPluginBinding binding;
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private ActivityPluginBinding activity;

  public FlutterEngine(Context context) {
    binding = new FlutterPlugin.FlutterPluginBinding(
        context.getApplicationContext(), messenger, new TextureRegistry());
  }

  public BinaryMessenger getBinaryMessenger() {
    return messenger;
  }

  public TextureRegistry getTextureRegistry() {
    return binding.getTextureRegistry();
  }

  public void add(FlutterPlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
  }

  public void attachToActivity(Activity activity) {
    this.activity = new ActivityPluginBinding(activity);
    for (var plugin : activityAware()) {
      plugin.onAttachedToActivity(this.activity);
    }
  }

  /** The activity is recreated after a configuration change. */
  public void changeConfiguration(Activity recreated) {
    activity = new ActivityPluginBinding(recreated);
    for (var plugin : activityAware()) {
      plugin.onDetachedFromActivityForConfigChanges();
      plugin.onReattachedToActivityForConfigChanges(activity);
    }
  }

  public void onNewIntent(Intent intent) {
    activity.onNewIntent(intent);
  }

  public void destroy() {
    for (var plugin : activityAware()) {
      plugin.onDetachedFromActivity();
    }
    for (var plugin : plugins) {
      plugin.onDetachedFromEngine(binding);
    }
    plugins.clear();
  }

  private List<ActivityAware> activityAware() {
    var aware = new ArrayList<ActivityAware>();
    for (var plugin : plugins) {
      if (plugin instanceof ActivityAware) {
        aware.add((ActivityAware) plugin);
      }
    }
    return aware;
  }
}
