/*
 * Connects Flutter to the Android TV home screen: one method call writes a playback item into the
 * Watch Next row and into an app-owned "Continue Watching" preview channel, and deep links from
 * launching intents are streamed back to Dart. onMethodCall parses the argument map into HomeItem,
 * writes the Watch Next program first and then the preview program. Each program is matched by
 * item.id stored as its internal provider id, so repeated calls update rows instead of adding new
 * ones. Deep links arrive through onAttachedToActivity and onNewIntent, pass the scheme filter in
 * handleDeepLink, and go to the current event sink or wait in pendingDeepLink until onListen.
 * Engine, activity and stream callbacks share these fields, and onAttachedToEngine must run first
 * because it sets the context that every provider query uses.
 */
package tv.home

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.BaseColumns
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class TvHomeChannelPlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    EventChannel.StreamHandler,
    ActivityAware,
    PluginRegistry.NewIntentListener {

    /**
     * The two channel names are the ones the Dart side connects to; the channel key is stored as
     * the preview channel's internal provider id so findChannelId can locate the same channel on
     * later calls.
     */
    private companion object {
        const val METHOD_CHANNEL = "tv.screenspot/tv_home_integration"
        const val EVENT_CHANNEL = "tv.screenspot/tv_home_integration/deep_links"
        const val CONTINUE_WATCHING_CHANNEL_KEY = "screenspot_continue_watching"
    }

    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    /**
     * Nullable so onDetachedFromEngine can clear it, unlike the lateinit method channel.
     */
    private var eventChannel: EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds only the first deep link seen, because dispatchDeepLink never replaces a stored value;
     * pendingDeepLinkSent becomes true once any link reaches a sink, and after that onListen stops
     * replaying.
     */
    private var pendingDeepLink: String? = null
    private var pendingDeepLinkSent = false
    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        channel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL).also {
            it.setStreamHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        eventChannel = null
    }

    /**
     * Replays the stored link once for a listener that subscribes late. Example: a cold start from
     * a screenspot link stores it while eventSink is null; the first onListen sends it and sets
     * the flag, and a later cancel and relisten does not send it again.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        if (!pendingDeepLinkSent) {
            pendingDeepLink?.let {
                pendingDeepLinkSent = true
                events?.success(it)
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * The launching intent is checked here, so a link that started the activity is captured even
     * before Dart listens.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addOnNewIntentListener(this)
        handleDeepLink(binding.activity.intent)
    }

    /**
     * The listener is removed here and added back in onReattachedToActivityForConfigChanges, so
     * intents are not delivered to a stale binding.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addOnNewIntentListener(this)
        // The activity's current intent is handled again after a config change only while no link
        // has reached a sink, so its deep link is not sent a second time.
        if (!pendingDeepLinkSent) handleDeepLink(binding.activity.intent)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
    }

    /**
     * Returning false leaves the intent unconsumed, so other listeners registered on the binding
     * still receive it.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        handleDeepLink(intent)
        return false
    }

    /**
     * Only upsertContinueWatching is handled. A Watch Next failure fails the call with
     * tv_home_error, while a preview channel failure is swallowed and the call still returns true.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "upsertContinueWatching") {
            result.notImplemented()
            return
        }

        val item = HomeItem.fromMap(call.arguments)
        if (item == null) {
            result.error("invalid_arguments", "id, title and deepLink are required", null)
            return
        }

        try {
            upsertWatchNextProgram(item)
            try {
                upsertChannelProgram(item)
            } catch (_: Exception) {
                // Preview channel failures are ignored; the Watch Next entry is already written.
            }
            result.success(true)
        } catch (error: Exception) {
            result.error("tv_home_error", error.message, error.stackTraceToString())
        }
    }

    /**
     * Optional episode fields are set only when present, so the builder keeps its defaults
     * otherwise; the row count returned by update is not checked.
     */
    private fun upsertWatchNextProgram(item: HomeItem) {
        val builder = WatchNextProgram.Builder()
            .setType(item.contentType)
            .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
            .setLastEngagementTimeUtcMillis(item.lastEngagementTimeMilliseconds)
            .setTitle(item.title)
            .setDescription(item.description)
            .setPosterArtUri(item.posterUri)
            .setIntentUri(item.deepLinkUri)
            .setInternalProviderId(item.id)
            .setDurationMillis(item.durationMilliseconds.toIntClamped())
            .setLastPlaybackPositionMillis(item.positionMilliseconds.toIntClamped())
        item.subtitle?.let(builder::setEpisodeTitle)
        item.episodeNumber?.let(builder::setEpisodeNumber)
        item.seasonNumber?.let(builder::setSeasonNumber)
        val values = builder.build().toContentValues()

        // Entries are matched by item.id stored as the internal provider id. A null cursor also
        // yields null, so the item is then inserted; a failed query fails the call.
        val existingId = findWatchNextId(item.id)
        if (existingId == null) {
            // insert returning null reaches error(), whose IllegalStateException is caught in
            // onMethodCall and reported as tv_home_error.
            context.contentResolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, values)
                ?: error("Android TV rejected the Watch Next program")
        } else {
            context.contentResolver.update(
                TvContractCompat.buildWatchNextProgramUri(existingId),
                values,
                null,
                null
            )
        }
    }

    /**
     * Writes the same fields as the Watch Next entry, minus the watch-next type and engagement
     * time, into the Continue Watching channel; the existing-row lookup is limited to that
     * channel's programs.
     */
    private fun upsertChannelProgram(item: HomeItem) {
        val channelId = findOrInsertContinueWatchingChannel(item.deepLinkUri)
        val builder = PreviewProgram.Builder()
            .setChannelId(channelId)
            .setType(item.contentType)
            .setTitle(item.title)
            .setDescription(item.description)
            .setPosterArtUri(item.posterUri)
            .setIntentUri(item.deepLinkUri)
            .setInternalProviderId(item.id)
            .setDurationMillis(item.durationMilliseconds.toIntClamped())
            .setLastPlaybackPositionMillis(item.positionMilliseconds.toIntClamped())
        item.subtitle?.let(builder::setEpisodeTitle)
        item.episodeNumber?.let(builder::setEpisodeNumber)
        item.seasonNumber?.let(builder::setSeasonNumber)
        val values = builder.build().toContentValues()

        val existingId = findProgramId(channelId, item.id)
        if (existingId == null) {
            context.contentResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, values)
                ?: error("Android TV rejected the channel program")
        } else {
            context.contentResolver.update(
                TvContractCompat.buildPreviewProgramUri(existingId),
                values,
                null,
                null
            )
        }
    }

    /**
     * An existing channel is returned unchanged, so its app link stays the deep link of whichever
     * item first created it.
     */
    private fun findOrInsertContinueWatchingChannel(appLinkUri: Uri): Long {
        findChannelId(CONTINUE_WATCHING_CHANNEL_KEY)?.let { return it }

        val channel = PreviewChannel.Builder()
            .setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setDisplayName("Continue Watching")
            .setDescription("Continue Watching")
            .setInternalProviderId(CONTINUE_WATCHING_CHANNEL_KEY)
            .setAppLinkIntentUri(appLinkUri)
            .build()

        val uri = context.contentResolver.insert(
            TvContractCompat.Channels.CONTENT_URI,
            channel.toContentValues()
        ) ?: error("Android TV rejected the Continue Watching channel")
        // parseId reads the numeric last path segment of the returned row URI, which is the new
        // channel's id.
        val id = ContentUris.parseId(uri)
        try {
            // Asks the system to show the new channel on the home screen.
            TvContractCompat.requestChannelBrowsable(context, id)
        } catch (_: Exception) {
            // A failed browsable request does not fail the channel insert.
        }
        return id
    }

    /**
     * Queries every channel row visible to the app without a selection, then filters in memory by
     * provider id.
     */
    private fun findChannelId(internalProviderId: String): Long? {
        val projection = arrayOf(TvContractCompat.Channels._ID, TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID)
        return context.contentResolver.query(
            TvContractCompat.Channels.CONTENT_URI,
            projection,
            null,
            null,
            null
        )?.use { it.findIdByInternalProviderId(internalProviderId) }
    }

    private fun findProgramId(channelId: Long, internalProviderId: String): Long? {
        val uri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId)
        val projection = arrayOf(TvContractCompat.PreviewPrograms._ID, TvContractCompat.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID)
        return context.contentResolver.query(uri, projection, null, null, null)
            ?.use { it.findIdByInternalProviderId(internalProviderId) }
    }

    private fun findWatchNextId(internalProviderId: String): Long? {
        val projection = arrayOf(TvContractCompat.WatchNextPrograms._ID, TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID)
        return context.contentResolver.query(
            TvContractCompat.WatchNextPrograms.CONTENT_URI,
            projection,
            null,
            null,
            null
        )?.use { it.findIdByInternalProviderId(internalProviderId) }
    }

    /**
     * Scans rows in order and returns the first match, so only one row is updated if duplicates
     * share a provider id. Returns null when either column is absent, which makes the caller
     * insert; rows with a null provider id never match.
     */
    private fun Cursor.findIdByInternalProviderId(internalProviderId: String): Long? {
        val idIndex = getColumnIndex(BaseColumns._ID)
        val providerIndex = getColumnIndex(TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID)
        if (idIndex == -1 || providerIndex == -1) return null
        while (moveToNext()) {
            if (getString(providerIndex) == internalProviderId) return getLong(idIndex)
        }
        return null
    }

    /**
     * Intents that are null, carry no data, or use any scheme other than screenspot are ignored.
     */
    private fun handleDeepLink(intent: Intent?) {
        val deepLink = intent?.data?.takeIf { it.scheme == "screenspot" }?.toString() ?: return
        dispatchDeepLink(deepLink)
    }

    /**
     * The link is sent at once when a sink exists; without a sink it is kept only if nothing was
     * stored before.
     */
    private fun dispatchDeepLink(deepLink: String) {
        if (pendingDeepLink == null) pendingDeepLink = deepLink
        eventSink?.let {
            pendingDeepLinkSent = true
            it.success(deepLink)
        }
    }

    /**
     * Immutable, validated form of the Dart argument map. The numeric fields stay Long until
     * toIntClamped converts them for the builders.
     */
    private data class HomeItem(
        val id: String,
        val title: String,
        val subtitle: String?,
        val description: String?,
        val posterUri: Uri?,
        val deepLinkUri: Uri,
        val positionMilliseconds: Long,
        val durationMilliseconds: Long,
        val lastEngagementTimeMilliseconds: Long,
        val isEpisode: Boolean,
        val episodeNumber: Int?,
        val seasonNumber: Int?,
    ) {
        /**
         * One value serves as the program type for both the Watch Next entry and the preview
         * program.
         */
        val contentType: Int
            get() = if (isEpisode) {
                TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE
            } else {
                TvContractCompat.PreviewProgramColumns.TYPE_MOVIE
            }

        companion object {
            fun fromMap(value: Any?): HomeItem? {
                val map = value as? Map<*, *> ?: return null
                val id = map["id"] as? String ?: return null
                val title = map["title"] as? String ?: return null
                val deepLink = map["deepLink"] as? String ?: return null
                val deepLinkUri = Uri.parse(deepLink) ?: return null
                val posterUri = ((map["backgroundImageUrl"] as? String)?.nonBlankOrNull()
                    ?: (map["posterUrl"] as? String)?.nonBlankOrNull())
                    ?.let(Uri::parse)
                return HomeItem(
                    id = id,
                    title = title,
                    subtitle = (map["subtitle"] as? String)?.nonBlankOrNull(),
                    description = (map["description"] as? String)?.nonBlankOrNull(),
                    posterUri = posterUri,
                    deepLinkUri = deepLinkUri,
                    positionMilliseconds = (map["positionMilliseconds"] as? Number)?.toLong() ?: 0L,
                    durationMilliseconds = (map["durationMilliseconds"] as? Number)?.toLong() ?: 0L,
                    lastEngagementTimeMilliseconds = (map["lastEngagementTimeMilliseconds"] as? Number)?.toLong()
                        ?: System.currentTimeMillis(),
                    isEpisode = map["isEpisode"] as? Boolean ?: false,
                    episodeNumber = (map["episodeNumber"] as? Number)?.toInt(),
                    seasonNumber = (map["seasonNumber"] as? Number)?.toInt()
                )
            }

            /**
             * Whitespace-only strings also count as blank.
             */
            private fun String.nonBlankOrNull(): String? = takeIf { it.isNotBlank() }
        }
    }

    /**
     * The builders take Int milliseconds, so values are clamped into 0..Int.MAX_VALUE: -5 becomes
     * 0, and 3000000000 becomes 2147483647.
     */
    private fun Long.toIntClamped(): Int = coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
}
