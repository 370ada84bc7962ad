/*
 * Forwards to replace with the snapshot's selection bounds, passing -1 for both when the snapshot
 * is null.
 */
package com.bririvik.app

suspend fun TextInserter.replaceWord(wrong: String, right: String, snap: TextInserter.FieldSnapshot?): Boolean = replace(
    wrong, right, snap?.selStart ?: -1, snap?.selEnd ?: -1
)
