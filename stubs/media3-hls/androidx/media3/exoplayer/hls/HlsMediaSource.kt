// Stand-in for media3-exoplayer-hls, which Maven Central does not serve: DefaultMediaSourceFactory
// loads HlsMediaSource.Factory by reflection for HLS items and throws without it. This stand-in
// plays nothing; the source reports an IOException, so the player ends in a playback error.
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class HlsMediaSource private constructor(private val mediaItem: MediaItem) : BaseMediaSource() {
    override fun getMediaItem(): MediaItem = mediaItem
    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {}
    override fun maybeThrowSourceInfoRefreshError() {
        throw IOException("HLS playback needs media3-exoplayer-hls; this build has a stand-in")
    }
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        throw UnsupportedOperationException("no timeline is ever published")
    override fun releasePeriod(mediaPeriod: MediaPeriod) {}
    override fun releaseSourceInternal() {}

    // The constructor taking a DataSource.Factory is the one DefaultMediaSourceFactory calls.
    class Factory(@Suppress("UNUSED_PARAMETER") dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory = this
        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory = this
        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem)
    }
}
