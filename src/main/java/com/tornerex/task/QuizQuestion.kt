package com.tornerex.task

/** One multiple-choice question about a card. */
data class QuizQuestion(val card: Card, val options: List<String>, val answer: Int)
