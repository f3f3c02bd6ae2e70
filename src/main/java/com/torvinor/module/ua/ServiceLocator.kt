package com.torvinor.module.ua

import com.torvinor.module.ua.data.source.UARepository

/** Hands out the user-agreement module's shared repository. */
internal object ServiceLocator {
    private val uaRepository by lazy { UARepository() }

    fun provideUaRepository(): UARepository = uaRepository
}
