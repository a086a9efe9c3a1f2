package com.tornerex.task

// Flashcard with its review-scheduling state. `due` is a day number.
data class Card(
    val id: Long,
    val front: String,
    val back: String,
    val examId: Long? = null,
    val noteId: Long? = null,
    val topicId: Int? = null,
    val due: Long = 0,
    val interval: Int = 0,
    val ease: Double = 2.5,
    val reps: Int = 0,
    val lapses: Int = 0,
    val createdAt: Long = id,
    val updatedAt: Long = id,
)
