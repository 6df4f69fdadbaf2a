/*
 * Shows each note as one padded TextView row in the list's order: its time for the fragment's
 * context, then its comment. Tapping a row passes that note to onNoteEdit.
 */
package com.renlalio.trident.app.ui.logbook.view

import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.entities.NotesEntity

/** The notes of the logbook, a row each: the note's time and text; a tap edits it. */
class LogBookAdapter(
    private val fragment: Fragment,
    private val notes: List<NotesEntity>,
    private val listener: NoteClickListener,
) : RecyclerView.Adapter<LogBookAdapter.NoteHolder>() {

    interface NoteClickListener {
        fun onNoteEdit(notesEntity: NotesEntity)
    }

    class NoteHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * The padding values are raw pixels, not dp.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NoteHolder(TextView(parent.context).apply { setPadding(32, 16, 32, 16) })

    override fun getItemCount() = notes.size

    override fun onBindViewHolder(holder: NoteHolder, position: Int) {
        val note = notes[position]
        // FORMAT_SHOW_TIME gives only the time of day; requireContext throws if the fragment is
        // detached.
        val time = DateUtils.formatDateTime(fragment.requireContext(), note.entryDateTime.millis, DateUtils.FORMAT_SHOW_TIME)
        // With a null comment only the time shows; otherwise two spaces separate time and comment.
        holder.text.text = listOfNotNull(time, note.comment).joinToString("  ")
        holder.text.setOnClickListener { listener.onNoteEdit(note) }
    }
}
