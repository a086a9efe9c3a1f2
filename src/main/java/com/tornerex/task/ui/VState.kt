package com.tornerex.task.ui

import com.tornerex.task.voice.VoiceResult

/**
 * Máquina de estados da captura por voz.
 */
internal sealed interface VState {
    /** Nada ainda. */
    data object Choose : VState

    /** Gravando. */
    data object Recording : VState

    /** Processando. */
    data object Working : VState

    /** Resultado pronto. */
    data class Done(val r: VoiceResult) : VState

    /** Não deu. */
    data class Failed(val msg: String, val pro: Boolean = false) : VState
}
