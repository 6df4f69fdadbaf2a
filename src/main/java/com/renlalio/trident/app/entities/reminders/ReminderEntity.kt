package com.renlalio.trident.app.entities.reminders

/** A reminder the user set. */
class ReminderEntity
