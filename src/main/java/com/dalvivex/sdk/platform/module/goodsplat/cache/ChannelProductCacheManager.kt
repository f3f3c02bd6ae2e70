package com.dalvivex.sdk.platform.module.goodsplat.cache

import com.dalvivex.sdk.platform.entity.ProductPriceEntity

import java.util.HashMap

/**
 * 商品信息缓存管理
 */
object ChannelProductCacheManager {

    /**
     * default cache
     */
    @JvmField
    val cacheMap: HashMap<String /*productId*/, ProductPriceEntity> = hashMapOf()

    /**
     * 从缓存中获取数据
     * @param ids product ids
     * @return null if any id is not cached, otherwise all cached entries
     */
    fun retrievalDataFromChannelCache(ids: List<String>): List<ProductPriceEntity>? {
        // This lookup is all-or-nothing: one uncached id makes the whole lookup return null. An
        // empty ids list returns an empty list, not null.
        val first = ids.firstOrNull { cacheMap[it] == null }

        return if (first == null) {
            val list = mutableListOf<ProductPriceEntity>()
            ids.forEach {
                val entity = cacheMap[it]
                if (entity != null) {
                    list.add(entity)
                }
            }
            list
        } else {
            null
        }
    }


    /**
     *
     * 直接更新
     */
    fun updateChannelCache(data: List<ProductPriceEntity>) {
        // When several entries share a productId, the later entry in data wins.
        data.forEach {
            cacheMap.remove(it.productId)
            cacheMap[it.productId] = it
        }
    }
}
