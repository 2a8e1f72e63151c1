package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served here). It routes the
 * Dart side's calls to the handler set on each named channel; objects pass as they are, with no
 * message codec. The methods below the handlers are the host's end.
 */
public final class BinaryMessenger {
  private final Map<String, Object> handlers = new HashMap<>();

  void setHandler(String channel, Object handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Delivers a method call to the named channel; a channel without a handler answers notImplemented. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    var handler = (MethodChannel.MethodCallHandler) handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    }
  }

  public void listen(String channel, Object arguments, EventChannel.EventSink events) {
    ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, events);
  }

  public void cancel(String channel, Object arguments) {
    ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(arguments);
  }
}
