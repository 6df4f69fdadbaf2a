package com.renlalio.trident.app.entities

/** The kinds of data the app may keep on the device; the local store finds each by its class. */
class AlarmConfigEntity
class AlarmDetailEntity
class AppEventEntity
class NoteElementEntity
class SensorEventEntity
class SequenceEntity

/** A reading waiting for upload (table upload_records). */
class UploadQueueRecordEntity
