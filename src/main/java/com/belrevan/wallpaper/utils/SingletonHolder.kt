/*
 * Creates one shared instance lazily with double-checked locking. Only the first call's argument
 * is used, and later arguments are ignored.
 */
package com.belrevan.wallpaper.utils

/**
 * 带参数的单例，作为伴生对象的基类
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        return instance ?: synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
    }
}
