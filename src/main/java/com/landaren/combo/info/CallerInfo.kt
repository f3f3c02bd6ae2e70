package com.landaren.combo.info

/**
 * What the game says about itself; a non-empty value wins over the one the SDK works out.
 */
class CallerInfo(
    var game: String,
    var gameBiz: String,
    var gameVersion: String,
    var deviceId: String,
    var language: String,
    var domainPrefix: String,
    var region: String
)
