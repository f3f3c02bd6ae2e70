// Stand-in for the config server of the in-app link rules (device block list, page memory needs).
package com.landaren.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Paths (relative to the stand-in's base URL; the settings' url ids "h5InnerOpenBlackDeviceConfig"
 * and "h5InnerOpenMemConfig"), both GET with query `client_type`:
 * - inner-open/blackDevice: the device block list, on while [blockListOn], with [blockedDevices]
 *   (model and OS version, "*" for any).
 * - inner-open/memory: for each activity page id in [pageMemory], the free system memory and Java
 *   heap (MB) it needs (0 and 0: none; -1: never inside the app).
 * The A/B experiment of the same rules is served by [PassportRoutes] (abtest/config).
 */
object LinkRoutes {

    @Volatile
    var blockListOn = false

    val blockedDevices = ConcurrentHashMap<String, String>()

    val pageMemory = ConcurrentHashMap<String, Pair<Int, Int>>()

    fun install() {
        StandInServer.route("GET", "inner-open/blackDevice") {
            StandInServer.ok(JsonObject().apply {
                addProperty("switch", blockListOn)
                add("deviceBlackConfigs", JsonArray().apply {
                    blockedDevices.forEach { (device, os) ->
                        add(JsonObject().apply { addProperty("device", device); addProperty("osVersion", os) })
                    }
                })
            })
        }
        StandInServer.route("GET", "inner-open/memory") {
            StandInServer.ok(JsonObject().apply {
                add("configs", JsonArray().apply {
                    pageMemory.forEach { (id, need) ->
                        add(JsonObject().apply {
                            addProperty("id", id)
                            addProperty("mem_android", need.first)
                            addProperty("mem_android_java_heap", need.second)
                        })
                    }
                })
            })
        }
    }
}
