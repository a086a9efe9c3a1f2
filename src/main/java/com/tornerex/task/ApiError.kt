/*
 * Carries the HTTP status, error code and user-facing message together.
 */
package com.tornerex.task

class ApiError(val status: Int, val code: String, message: String) : Exception(message)
