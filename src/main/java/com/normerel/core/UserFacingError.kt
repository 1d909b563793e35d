package com.normerel.core

import java.io.IOException
import retrofit2.HttpException

/** Turns a failure into a sentence a user can act on, without technical detail. */
object UserFacingError {
    fun from(t: Throwable, fallback: String = "Something went wrong. Please try again."): String =
        when {
            t is HttpException && (t.code() == 401 || t.code() == 403) ->
                "The server refused these credentials. Check your username and password."
            // Unknown host, refused connection, timeout and TLS failures are all IOExceptions.
            t is IOException -> "Can’t reach the server. Check your connection and the server address."
            // Only the exact types thrown by error() and require() carry the app's own sentences
            // (such as the panel's login message). Their subclasses (JSON, number format,
            // cancellation) carry technical text, so they get the fallback.
            (t.javaClass == IllegalStateException::class.java ||
                t.javaClass == IllegalArgumentException::class.java) && !t.message.isNullOrBlank() ->
                t.message!!
            else -> fallback
        }
}
