// Stand-in for the event upload servers: the account SDK's data upload, the trace upload and the telemetry streams.
package com.landaren.stub.server

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Upload paths (relative to the stand-in's base URL), each answering `{"code":0}` and keeping the
 * bodies that arrived:
 * - POST loginsdk/dataUpload: the account SDK's event batches (TorvoVexInfo.dataUploadUrl is
 *   `<base>loginsdk/`).
 * - POST trace/upload: trace batches (settings url "sdkTrackingUrl").
 * - POST telemetry/tracking, telemetry/sdkTracking, telemetry/h5log: the telemetry streams
 *   (settings urls "trackingUrl", "sdkTrackingUrl" when telemetry is on, "h5log").
 */
object UploadRoutes {
    val PATHS = listOf("loginsdk/dataUpload", "trace/upload", "telemetry/tracking", "telemetry/sdkTracking", "telemetry/h5log")

    /** The request bodies received, per path. */
    val received = ConcurrentHashMap<String, MutableList<String>>()

    fun count(path: String): Int = received[path]?.size ?: 0

    fun install() {
        PATHS.forEach { path ->
            StandInServer.route("POST", path) { request ->
                received.getOrPut(path) { CopyOnWriteArrayList() } += request.body.readUtf8()
                StandInServer.json("""{"code":0}""")
            }
        }
    }
}
