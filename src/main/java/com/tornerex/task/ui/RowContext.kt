package com.tornerex.task.ui

// Controla o que aparece numa linha de tarefa: projeto e hora.
data class RowContext(
    val showProject: Boolean = true,
    val showWhen: Boolean = true,
)
