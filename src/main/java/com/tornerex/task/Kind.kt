package com.tornerex.task

/** What a task stands for: a plain to-do, or a habit occurrence (labelled "Occurs" rather than "Due"). */
enum class Kind { TODO, HABIT }
