// Stand-in for the maker's shared library (com.npaw.shared), which no registry serves: a logger
// that writes to android.util.Log under its tag, and the Log object that the library extends.
package com.npaw.shared.extensions

class Logger(private val tag: String) {
    fun debug(message: String) { android.util.Log.d(tag, message) }
    fun verbose(message: String) { android.util.Log.v(tag, message) }
    fun info(message: String) { android.util.Log.i(tag, message) }
    fun error(message: String) { android.util.Log.e(tag, message) }
}

object Log
