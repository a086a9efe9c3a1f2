package com.tornerex.task.ui

/** Where the ramble screen is: listening, tidying the result, or reviewing the drafts. */
internal enum class Phase { LISTENING, TIDYING, REVIEW }
