package host;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;

/** What the Dart side receives: answers of method calls, or events of a channel, in order. */
public final class Received extends ArrayList<Object> implements MethodChannel.Result, EventChannel.EventSink {
  @Override
  public void success(Object value) {
    add(value);
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    add("error " + errorCode + ": " + errorMessage);
  }

  @Override
  public void notImplemented() {
    add("notImplemented");
  }

  @Override
  public void endOfStream() {
    add("endOfStream");
  }

  public Object last() {
    return get(size() - 1);
  }
}
