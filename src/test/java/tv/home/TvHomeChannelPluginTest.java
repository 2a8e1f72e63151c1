package tv.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.net.Uri;
import com.android.providers.tv.TvProvider;
import host.Received;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class TvHomeChannelPluginTest {
  /**
   * Method channel the upsert calls go to; the deep-link event channel's name is built from it.
   */
  private static final String CHANNEL = "tv.screenspot/tv_home_integration";
  private static final String DEEP_LINKS = CHANNEL + "/deep_links";

  private final Context context = RuntimeEnvironment.getApplication();
  private final FlutterEngine engine = new FlutterEngine(context);

  /** Rejects every Watch Next row, as a provider that refuses the app's rows. */
  public static class RejectingProvider extends TvProvider {
    /**
     * Watch Next inserts give a null URI, while channel and preview-program inserts still reach
     * the real provider, so a test can see what the plugin does after a Watch Next insert fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return uri.getPath().contains("watch_next") ? null : super.insert(uri, values);
    }
  }

  @Before
  public void setUp() {
    // The TV input service is registered before the plugin attaches, so the plugin can reach the
    // service once it is added and attached.
    ShadowServiceManager.addBinderService(
        Context.TV_INPUT_SERVICE, ITvInputManager.class, TvProvider.tvInputService(context));
    engine.add(new TvHomeChannelPlugin());
    // The launch link of this activity is the first deep link, which the deep-link tests expect as
    // the first event.
    engine.attachToActivity(activity("screenspot://title/1"));
  }

  private static Activity activity(String link) {
    return Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
  }

  private Object upsert(Map<String, Object> item) {
    // The answer is read right after invokeMethod, so the call has to answer before it returns;
    // with no answer, last() reads index -1 and throws.
    var answer = new Received();
    engine.getBinaryMessenger().invokeMethod(CHANNEL, "upsertContinueWatching", item, answer);
    return answer.last();
  }

  private static Map<String, Object> item(Object... keyValues) {
    // Map.of is immutable, so it is copied into a HashMap that callers can add to or remove from,
    // as the missing-deepLink case does.
    var item = new HashMap<String, Object>(Map.of("id", "ep-1", "title", "Pilot", "deepLink", "screenspot://title/ep-1"));
    // Arguments are key-value pairs that override the defaults: item("id", "a") gives id a with
    // title Pilot and the default deep link. An odd count throws on the missing value.
    for (int i = 0; i < keyValues.length; i += 2) {
      item.put((String) keyValues[i], keyValues[i + 1]);
    }
    return item;
  }

  private List<ContentValues> rows(Uri uri) {
    var rows = new ArrayList<ContentValues>();
    // try-with-resources closes the cursor even when copying a row fails.
    try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
      while (cursor.moveToNext()) {
        var row = new ContentValues();
        // Copies each column as a string, so the assertions compare numbers in text form.
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, row);
        rows.add(row);
      }
    }
    return rows;
  }

  @Test
  public void upsertContinueWatchingInsertsThenUpdatesWatchNextAndChannelProgram() {
    Robolectric.buildContentProvider(TvProvider.class).create(TvContract.AUTHORITY);
    assertEquals(true, upsert(item("subtitle", "Episode 1", "description", "Where it starts",
        "posterUrl", "https://img/p.jpg", "positionMilliseconds", 60_000, "durationMilliseconds", 1_800_000L,
        "lastEngagementTimeMilliseconds", 1_700_000_000_000L, "isEpisode", true, "episodeNumber", 1,
        "seasonNumber", 2)));
    // Same id, so this updates the one row. Columns this call leaves out, such as the subtitle,
    // keep their values from the first call.
    assertEquals(true, upsert(item("positionMilliseconds", 900_000, "durationMilliseconds", 1_800_000L)));

    var watchNext = rows(TvContract.WatchNextPrograms.CONTENT_URI);
    assertEquals(1, watchNext.size());
    var row = watchNext.get(0);
    assertEquals("ep-1", row.getAsString("internal_provider_id"));
    assertEquals("900000", row.getAsString("last_playback_position_millis"));
    assertEquals("1800000", row.getAsString("duration_millis"));
    assertEquals("Episode 1", row.getAsString("episode_title"));
    assertEquals("2", row.getAsString("season_display_number"));
    assertEquals("1", row.getAsString("episode_display_number"));
    assertEquals("screenspot://title/ep-1", row.getAsString("intent_uri"));
    // 0 is TvContract's continue-watching Watch Next type.
    assertEquals("0", row.getAsString("watch_next_type"));
    assertEquals(String.valueOf(TvContract.PreviewPrograms.TYPE_MOVIE), row.getAsString("type"));

    var channels = rows(TvContract.Channels.CONTENT_URI);
    assertEquals(1, channels.size());
    assertEquals("1", channels.get(0).getAsString(TvContract.Channels.COLUMN_BROWSABLE));
    // The preview programs are read from the one channel the plugin created, by that channel's
    // _id.
    var programs = rows(TvContract.buildPreviewProgramsUriForChannel(channels.get(0).getAsLong("_id")));
    assertEquals(1, programs.size());
    assertEquals("900000", programs.get(0).getAsString("last_playback_position_millis"));
    assertEquals("Pilot", programs.get(0).getAsString("title"));
  }

  @Test
  public void posterPrefersBackgroundImageAndSkipsBlankValuesAndDurationsAreClamped() {
    Robolectric.buildContentProvider(TvProvider.class).create(TvContract.AUTHORITY);
    // -5 is clamped to 0, and 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so the
    // duration is stored as that maximum.
    upsert(item("id", "a", "backgroundImageUrl", "https://img/wide.jpg", "posterUrl", "https://img/p.jpg",
        "positionMilliseconds", -5, "durationMilliseconds", 3_000_000_000L));
    // A blank background falls back to posterUrl, and a blank description is stored as null.
    upsert(item("id", "b", "backgroundImageUrl", " ", "posterUrl", "https://img/p.jpg", "description", " "));
    upsert(item("id", "c", "backgroundImageUrl", "", "posterUrl", "  "));

    // Rows are taken in insert order a, b, c.
    var rows = rows(TvContract.WatchNextPrograms.CONTENT_URI);
    assertEquals("https://img/wide.jpg", rows.get(0).getAsString("poster_art_uri"));
    assertEquals("0", rows.get(0).getAsString("last_playback_position_millis"));
    assertEquals(String.valueOf(Integer.MAX_VALUE), rows.get(0).getAsString("duration_millis"));
    assertEquals("https://img/p.jpg", rows.get(1).getAsString("poster_art_uri"));
    assertNull(rows.get(1).getAsString("short_description"));
    assertNull(rows.get(2).getAsString("poster_art_uri"));
  }

  @Test
  public void badArgumentsRejectedRowsAndOtherMethodsAnswerErrors() {
    Robolectric.buildContentProvider(RejectingProvider.class).create(TvContract.AUTHORITY);
    var noDeepLink = item();
    noDeepLink.remove("deepLink");
    assertEquals("error invalid_arguments: id, title and deepLink are required", upsert(noDeepLink));
    // A title that is not a string fails the same way as a missing key.
    assertEquals("error invalid_arguments: id, title and deepLink are required", upsert(item("title", 7)));
    // Valid arguments reach the provider, which rejects the insert; no channel is created after
    // that.
    assertEquals("error tv_home_error: Android TV rejected the Watch Next program", upsert(item()));
    assertTrue(rows(TvContract.Channels.CONTENT_URI).isEmpty());

    var answer = new Received();
    engine.getBinaryMessenger().invokeMethod(CHANNEL, "removeContinueWatching", item(), answer);
    // Methods the plugin does not handle answer notImplemented.
    assertEquals(List.of("notImplemented"), answer);
  }

  @Test
  public void deepLinksReachTheListenerFromAttachAndNewIntentsAndAConfigChangeSendsNoneAgain() {
    var events = new Received();
    engine.getBinaryMessenger().listen(DEEP_LINKS, null, events);
    // Only the screenspot link is expected among these. The https link and the MAIN intent with no
    // data give no event.
    engine.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("screenspot://title/2")));
    engine.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/title/3")));
    engine.onNewIntent(new Intent(Intent.ACTION_MAIN));
    // Reattaching after a configuration change with the same launch link sends nothing new.
    engine.changeConfiguration(activity("screenspot://title/1"));
    assertEquals(List.of("screenspot://title/1", "screenspot://title/2"), events);
  }

  @Test
  public void theFirstLinkIsReplayedOnceToTheFirstListener() {
    // This link arrives before anyone listens and is never sent. Only the launch link is replayed,
    // to the first listener, and a listener that comes after a cancel gets nothing.
    engine.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("screenspot://title/2")));
    var first = new Received();
    engine.getBinaryMessenger().listen(DEEP_LINKS, null, first);
    engine.getBinaryMessenger().cancel(DEEP_LINKS, null);
    var second = new Received();
    engine.getBinaryMessenger().listen(DEEP_LINKS, null, second);
    assertEquals(List.of("screenspot://title/1"), first);
    assertTrue(second.isEmpty());
  }
}
