package com.landaren.combo.plugin.ui

/**
 * Base of a presenter that serves the screen registered under [interfaceId] and holds no
 * subscriptions of its own to release.
 */
abstract class BaseInterfacePresenterWithOutSub(val interfaceId: String) : IUILifecycle
