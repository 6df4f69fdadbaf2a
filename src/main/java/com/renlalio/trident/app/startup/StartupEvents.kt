package com.renlalio.trident.app.startup

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Runs actions once the app's start-up (job) is done. */
class StartupEvents(private val job: Job) {
    fun onReady(action: () -> Unit) {
        MainScope().launch {
            job.join()
            action()
        }
    }
}
