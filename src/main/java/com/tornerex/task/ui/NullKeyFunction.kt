/*
 * Ignores its argument entirely, so every item yields the same null.
 */
package com.tornerex.task.ui

/** Tipo de conteúdo padrão dos itens do LazyColumn do chat: sempre null. */
object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
