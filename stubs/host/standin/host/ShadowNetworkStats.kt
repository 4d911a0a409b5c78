/*
 * Stands in for the phone's network statistics service (the host's part, not zoe's): Robolectric
 * shadows of NetworkStatsManager and of the NetworkStats it hands back, with the members zoe calls.
 * A summary holds, by the app's uid, what the host file's `traffic:` lines say each app sent and
 * received on that network type inside the window; background traffic in STATE_DEFAULT, the rest
 * in STATE_FOREGROUND. Named in src/test/resources/robolectric.properties.
 */
package standin.host

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.INetworkStatsService
import android.net.NetworkTemplate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(NetworkStatsManager::class)
class ShadowNetworkStatsManager {
    @Implementation
    protected fun querySummary(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long): NetworkStats {
        val stats = ReflectionHelpers.callConstructor(NetworkStats::class.java, from(Context::class.java, null),
            from(NetworkTemplate::class.java, null), from(Int::class.javaPrimitiveType, 0), from(Long::class.javaPrimitiveType, startTime),
            from(Long::class.javaPrimitiveType, endTime), from(INetworkStatsService::class.java, null))
        val wifi = networkType == ConnectivityManager.TYPE_WIFI
        Shadow.extract<ShadowNetworkStats>(stats).left +=
            Host.traffic.filter { it.wifi == wifi && it.at in startTime..endTime }
        return stats
    }
}

@Implements(NetworkStats::class)
class ShadowNetworkStats {
    val left = ArrayDeque<Host.Traffic>()

    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun __constructor__(c: Context?, t: NetworkTemplate?, flags: Int, start: Long, end: Long, s: INetworkStatsService?) {}

    @Implementation
    protected fun hasNextBucket(): Boolean = left.isNotEmpty()

    @Implementation
    protected fun getNextBucket(bucket: NetworkStats.Bucket): Boolean {
        val t = left.removeFirstOrNull() ?: return false
        for ((field, value) in listOf("mUid" to Host.uid(t.pkg), "mTxBytes" to t.sent, "mRxBytes" to t.received,
            "mBeginTimeStamp" to t.at, "mEndTimeStamp" to t.at + 3_600_000,
            "mState" to if (t.background) NetworkStats.Bucket.STATE_DEFAULT else NetworkStats.Bucket.STATE_FOREGROUND))
            ReflectionHelpers.setField(bucket, field, value)
        return true
    }

    @Implementation
    protected fun close() {}
}
