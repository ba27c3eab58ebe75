package com.example

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] on the main thread as the app runs its coroutines, and turns the host's main looper until it has
 * ended: the Auth stand-in completes a sign-in there, after telling its listeners.
 */
fun <T> onMainLooper(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Main).async { block() }
    shadowOf(Looper.getMainLooper()).idle()
    check(result.isCompleted) { "still running when the main looper went idle" }
    return runBlocking { result.await() }
}
