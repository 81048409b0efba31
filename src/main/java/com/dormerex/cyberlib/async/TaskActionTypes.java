package com.dormerex.cyberlib.async;

/**
 * The notebook actions a NotebookAsyncTask runs: the notes-list load, then the note actions.
 */
public enum TaskActionTypes {

    GetNotes,
    AddNote,
    EditNote,
    DeleteNote,
    GetNoteImg,

}
