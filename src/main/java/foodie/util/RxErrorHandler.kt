/*
 * Installs one global RxJava error handler for errors that no subscriber could receive, and sorts
 * them by type and by message text. IOExceptions, timeouts, HTTP errors and anything unmatched go
 * to the Android error log. Undeliverable and interrupt errors are only printed. Null-pointer,
 * illegal-argument and illegal-state errors are passed to the current thread's uncaught-exception
 * handler. registerErrorHandler has to run before such errors occur, and calling it replaces any
 * handler set earlier.
 */
package foodie.util

import android.util.Log

import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

import java.io.IOException
import java.net.SocketException

class RxErrorHandler {
    companion object {
        fun registerErrorHandler() {

            RxJavaPlugins.setErrorHandler { e: Throwable ->
                val error: String = if (e.message != null) e.message.toString() else "ERROR"
                // This check comes first, so any IOException, including its subclass
                // SocketException, is logged here and never reaches the later branches. A null
                // message has already become "ERROR", so the text checks never see null.
                if (e is IOException) {
                    println("RxJavaPlugins IOException $e")
                    defaultErrorHandler(error)
                } else {
                    e.printStackTrace()
                    // An error wrapped in UndeliverableException stops here, before the message
                    // checks. For example, a wrapped timeout is printed but not written to the
                    // log.
                    if (e is UndeliverableException) {
                        println("RxJavaPlugins UndeliverableException $e")
                        // Error will have to be handled at the observable level.
                    } else if (e is IOException || e is SocketException) {
                        println("RxJavaPlugins IOException || e is SocketException $e")
                        // fine, irrelevant network problem or API that throws on cancellation
                    } else if (e is InterruptedException) {
                        println("RxJavaPlugins InterruptedException $e")
                        // fine, some blocking code was interrupted by a dispose call
                    } else if (e is NullPointerException || e is IllegalArgumentException) {
                        println("RxJavaPlugins  NullPointerException || e is IllegalArgumentException $e")
                        // that's likely a bug in the application
                        Thread.currentThread().uncaughtExceptionHandler.uncaughtException(
                            Thread.currentThread(),
                            e
                        )
                    } else if (e is IllegalStateException) {
                        println("RxJavaPlugins  IllegalStateException $e")
                        // that's a bug in RxJava or in a custom operator
                        Thread.currentThread().uncaughtExceptionHandler.uncaughtException(
                            Thread.currentThread(),
                            e
                        )
                    } else if (error.contains("timeout")) {
                        // This branch matches on message text, so any exception whose message
                        // contains "timeout" lands here, whatever its class.
                        println("RxJavaPlugins TimeoutException $e")
                        defaultErrorHandler(error)
                    } else if (error.contains("HTTP")) {
                        println("RxJavaPlugins HttpException $e")
                        defaultErrorHandler(error)
                    } else {
                        println("RxJavaPlugins onUnknownError $e")
                        defaultErrorHandler(error)
                    }
                }
            }
        }

        private fun defaultErrorHandler(error: String) {
            Log.e("defaultErrorHandler", error)
        }
    }
}
