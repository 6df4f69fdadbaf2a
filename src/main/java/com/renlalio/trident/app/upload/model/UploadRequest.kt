package com.renlalio.trident.app.upload.model

import com.google.gson.annotations.JsonAdapter

/** One reading to upload; glucose is null where the sensor gave none. */
data class UploadRecord(
    val timestamp: Long,
    @JsonAdapter(NullableDoubleTypeAdapter::class, nullSafe = false)
    val glucose: Double?,
)

data class UploadRequest(val records: List<UploadRecord>)
