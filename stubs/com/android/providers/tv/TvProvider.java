package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Android TV's TV provider, the system's ContentProvider for TvContract.AUTHORITY,
 * which the host registers. It holds channels, preview programs and Watch Next programs in memory:
 * insert, query (all rows, one by id, or the preview programs of one channel) and update by id.
 * tvInputService stands in for the system's TV input service, which the host publishes too.
 */
public class TvProvider extends ContentProvider {
  private final Map<String, TreeMap<Long, ContentValues>> tables = new HashMap<>();

  /** The TV input service's part: a request to make a channel browsable, which the user accepts. */
  public static ITvInputManager tvInputService(Context context) {
    return (ITvInputManager) Proxy.newProxyInstance(
        ITvInputManager.class.getClassLoader(),
        new Class<?>[] {ITvInputManager.class},
        (proxy, method, arguments) -> {
          if (method.getName().equals("requestChannelBrowsable")) {
            var values = new ContentValues();
            values.put(TvContract.Channels.COLUMN_BROWSABLE, 1);
            context.getContentResolver().update((Uri) arguments[0], values, null, null);
          }
          return method.getReturnType() == List.class ? List.of() : null;
        });
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  private TreeMap<Long, ContentValues> table(Uri uri) {
    return tables.computeIfAbsent(uri.getPathSegments().get(0), name -> new TreeMap<>());
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    var rows = table(uri);
    long id = rows.isEmpty() ? 1 : rows.lastKey() + 1;
    rows.put(id, new ContentValues(values));
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    var rows = table(uri);
    if (projection == null) {
      var columns = new LinkedHashSet<String>();
      columns.add(BaseColumns._ID);
      rows.values().forEach(row -> columns.addAll(row.keySet()));
      projection = columns.toArray(new String[0]);
    }
    var cursor = new MatrixCursor(projection);
    String channel = uri.getQueryParameter(TvContract.PARAM_CHANNEL);
    for (var entry : rows.entrySet()) {
      var row = entry.getValue();
      if ((uri.getPathSegments().size() > 1 && ContentUris.parseId(uri) != entry.getKey())
          || (channel != null && !channel.equals(row.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)))) {
        continue;
      }
      var values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        values[i] = BaseColumns._ID.equals(projection[i]) ? entry.getKey() : row.get(projection[i]);
      }
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    var row = table(uri).get(ContentUris.parseId(uri));
    if (row == null) {
      return 0;
    }
    row.putAll(values);
    return 1;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
