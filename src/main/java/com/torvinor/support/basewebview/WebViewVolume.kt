package com.torvinor.support.basewebview

/**
 * The game's current volumes (0.0 to 1.0), which the game hands to the SDK so that web pages can
 * match their own sound to it through the volume bridges.
 */
object WebViewVolume {
    @Volatile
    var sWebViewVolume: Float = 1f

    @Volatile
    var webViewBgmVolume: Float = 1f

    @Volatile
    var webViewVoiceVolume: Float = 1f

    @Volatile
    var webViewAudioEffectsVolume: Float = 1f
}
