/*
 * Defines three task progress states: to do, doing and done.
 */
package com.tornerex.task

enum class Status { TODO, DOING, DONE }
