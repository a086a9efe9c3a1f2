package com.tornerex.task.block

/** Una app que se puede restringir: nombre visible y paquete. */
data class AppEntry(val name: String, val pkg: String)
