package com.tornerex.task

/** Which list a task belongs to. */
enum class Home { INBOX, ANYTIME, SOMEDAY }
