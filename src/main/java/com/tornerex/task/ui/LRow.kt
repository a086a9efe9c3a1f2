/*
 * A sealed row type whose implementations share one module and package, each exposing a key.
 */
package com.tornerex.task.ui

internal sealed interface LRow { val key: String }
