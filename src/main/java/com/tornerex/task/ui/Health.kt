/*
 * Three ordered states; ordinal and compareTo follow OK, WARN, OFF.
 */
package com.tornerex.task.ui

enum class Health { OK, WARN, OFF }
