/*
 * Defines ten named moods as a plain enum carrying no data.
 */
package com.tornerex.task.ui

enum class Mood { WELCOME, IDLE, CURIOUS, FOCUSING, THINKING, INTERRUPTION, CELEBRATING, RECOVERING, RESTING, LISTENING }
