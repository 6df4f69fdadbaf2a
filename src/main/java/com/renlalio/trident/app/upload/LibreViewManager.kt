/*
 * The object is both delegate and datasource of its own state machine, and its init wires that up
 * and registers a default-network callback that turns the platform's onAvailable and onLost calls
 * into bus events. A change into Uploading queues upload() on one worker thread, so batches run
 * one after another. upload() reads the rows with the lowest ids, posts them as JSON, deletes
 * those ids on a 2xx answer, and maps every other outcome to a failure reason. A changed batch
 * size in config takes effect only after updateUploadRecordsLimit runs.
 */
package com.renlalio.trident.app.upload

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.database.DatabaseUtils
import com.google.gson.Gson
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.upload.libreView.ApiErrorType
import com.renlalio.trident.app.upload.libreView.LVUploadFailedEvent
import com.renlalio.trident.app.upload.libreView.LVUploadSuccessEvent
import com.renlalio.trident.app.upload.libreView.LibreViewStateMachine
import com.renlalio.trident.app.upload.libreView.LibreViewStateMachineDatasource
import com.renlalio.trident.app.upload.libreView.LibreViewStateMachineDelegate
import com.renlalio.trident.app.upload.libreView.LibreViewUploadState
import com.renlalio.trident.app.upload.libreView.NRNetworkAvailableEvent
import com.renlalio.trident.app.upload.libreView.NRNetworkLostEvent
import com.renlalio.trident.app.upload.model.UploadRecord
import com.renlalio.trident.app.upload.model.UploadRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Uploads the readings of the upload_records table to the upload server (config key UploadUrl)
 * whenever its state machine enters Uploading, at most uploadRecordsLimit at a time, and tells the
 * machine the outcome on the event bus. It also reports the network's reachability there.
 */
object LibreViewManager : LibreViewStateMachineDelegate, LibreViewStateMachineDatasource {
    /**
     * Read on each upload, so a new address in config applies to the next batch.
     */
    private const val UPLOAD_URL = "UploadUrl"
    private const val UPLOAD_RECORDS_LIMIT = "UploadRecordsLimit"
    private const val DEFAULT_UPLOAD_RECORDS_LIMIT = 500

    /**
     * Its delegate and datasource are set in init, which Kotlin runs when the object is first
     * used.
     */
    val libreViewStateMachine = LibreViewStateMachine()

    /**
     * With one thread, a second Uploading entry waits until the running batch ends, so it reads
     * the table after that batch's deletes.
     */
    private val uploader = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient()
    private var uploadRecordsLimit = DEFAULT_UPLOAD_RECORDS_LIMIT
    /**
     * A getter, so every use asks Bootstrapper for the database again.
     */
    private val db get() = Bootstrapper.database.writableDatabase

    init {
        libreViewStateMachine.delegate = this
        libreViewStateMachine.datasource = this
        val connectivity = TridentMainApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This follows only the system's default network, and the object never unregisters the
        // callback.
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = EventBus.getInstance().sendEvent(NRNetworkAvailableEvent())
            override fun onLost(network: Network) = EventBus.getInstance().sendEvent(NRNetworkLostEvent())
        })
    }

    fun updateUploadRecordsLimit() {
        // A config value of "200" gives batches of 200, while "abc", a non-String value or no
        // entry gives 500.
        uploadRecordsLimit = (AppConfig.retrieveConfigurationForKey(UPLOAD_RECORDS_LIMIT) as? String)?.toIntOrNull()
            ?: DEFAULT_UPLOAD_RECORDS_LIMIT
    }

    override fun stateMachine(machine: LibreViewStateMachine, oldState: LibreViewUploadState, newState: LibreViewUploadState) {
        // Only the new state matters, so both Retry→Uploading and Idle→Uploading start a batch,
        // off the caller's thread.
        if (newState == LibreViewUploadState.Uploading) uploader.execute { upload() }
    }

    /**
     * Counts every row, not just the next batch: with 1,200 rows and a limit of 500 this returns
     * 1200.
     */
    override fun numberOfRemainingUploads(machine: LibreViewStateMachine): Int =
        DatabaseUtils.queryNumEntries(db, "upload_records").toInt()

    private fun upload() {
        val ids = mutableListOf<Long>()
        val records = mutableListOf<UploadRecord>()
        // Ordered by id with the limit as LIMIT, so with 1,200 rows and the default limit the
        // batch is the 500 lowest ids.
        db.query("upload_records", arrayOf("id", "timestamp", "glucose"), null, null, null, null, "id", uploadRecordsLimit.toString())
            .use { c ->
                while (c.moveToNext()) {
                    ids += c.getLong(0)
                    // A NULL glucose column stays null and goes to the field's own adapter,
                    // because nullSafe is false.
                    records += UploadRecord(c.getLong(1), if (c.isNull(2)) null else c.getDouble(2))
                }
            }
        // When no URL is configured, nothing is sent and the rows stay for a later try.
        val url = AppConfig.retrieveConfigurationForKey(UPLOAD_URL) as? String
        // An empty table still posts a request with an empty records list.
        val event = if (url == null) LVUploadFailedEvent(ApiErrorType.networkUnreachable) else try {
            val body = Gson().toJson(UploadRequest(records)).toRequestBody("application/json".toMediaType())
            client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                when {
                    response.isSuccessful -> {
                        // Only ids read into this batch are deleted, one statement each, so rows
                        // inserted meanwhile stay for the next batch.
                        ids.forEach { db.delete("upload_records", "id = ?", arrayOf(it.toString())) }
                        LVUploadSuccessEvent()
                    }
                    // Other 4xx codes, such as 404 or 429, fall through to apiUnexpectedError, and
                    // any 5xx goes to networkError.
                    response.code == 401 || response.code == 403 -> LVUploadFailedEvent(ApiErrorType.invalidDevice)
                    response.code >= 500 -> LVUploadFailedEvent(ApiErrorType.networkError)
                    else -> LVUploadFailedEvent(ApiErrorType.apiUnexpectedError)
                }
            }
        } catch (e: IOException) {
            // A timeout or a failed host lookup arrives here as an IOException.
            LVUploadFailedEvent(ApiErrorType.networkUnreachable)
        }
        // Sent from the worker thread, and each outcome handled above reaches this line with one
        // event.
        EventBus.getInstance().sendEvent(event)
    }
}
