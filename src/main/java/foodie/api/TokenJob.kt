/*
 * Keeps the session's access token alive in the background with one singleton, a Timer and a busy
 * flag. A refresh reads the stored refresh token and exchanges it for new tokens, which it saves.
 * It then logs the user in to the backend with the new access token to get a session key, and
 * schedules the next refresh from the expiry. The flag blocks overlapping refreshes and is cleared
 * on any failure or missing access token; otherwise it is cleared only two seconds after the login
 * call succeeds.
 */
package foodie.api

import foodie.apiresponses.sok.SidResponse
import foodie.apiresponses.user.RegisterResponse
import foodie.master.AnalyticsApplication
import foodie.util.FoodieApiUtil
import foodie.util.SharedPrefsUtil
import foodie.util.SokApiUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

/**
 * This TokenJob runs in background
 * It refreshes the access token of the session 5 minutes before it expires
 */
object TokenJob {

    private var isSessionRefreshRunning: Boolean = false
    private var timer = Timer()
    private var refreshTimerTask = getTimerTask()

    fun refreshAccessTokenJob() {
        // Skips the call while a refresh is in flight or inside the two-second throttle window.
        if ( isSessionRefreshRunning.not() ) {
            refreshToken()
        }
    }

    internal fun refreshToken() {
        val sokApiUtil = SokApiUtil()
        val sharedPrefsUtil = SharedPrefsUtil(AnalyticsApplication.context)
        // With no stored refresh token nothing is requested and no refresh is scheduled.
        if ( sharedPrefsUtil.refreshToken != null ) {
            isSessionRefreshRunning = true
            sokApiUtil.requestRefreshToken(sharedPrefsUtil.refreshToken!!)
                .subscribeOn(Schedulers.io())
                .doOnError {
                    isSessionRefreshRunning = false
                }
                .subscribe({ sidResponse ->
                    if (sidResponse?.accessToken != null) {
                        storeTokens(sidResponse)
                        logUser(sidResponse.accessToken)
                        reschedule(sidResponse.expiresIn)
                    } else {
                        isSessionRefreshRunning = false
                    }
                }, {
                    isSessionRefreshRunning = false
                })
        }
    }

    private fun storeTokens(sidResponse: SidResponse) {
        val sharedPrefsUtil = SharedPrefsUtil(AnalyticsApplication.context)
        if (sidResponse.accessToken != null) {
            sharedPrefsUtil.accessToken = sidResponse.accessToken
        }
        if (sidResponse.refreshToken != null) {
            sharedPrefsUtil.refreshToken = sidResponse.refreshToken
        }
        if (sidResponse.idToken != null) {
            sharedPrefsUtil.idToken = sidResponse.idToken
        }
    }

    private fun logUser(accessToken: String) {
        val apiUtil = FoodieApiUtil(AnalyticsApplication.context)
        val sharedPrefsUtil = SharedPrefsUtil(AnalyticsApplication.context)
        // The session key is saved only for status 200 with a non-null key, but the two-second
        // throttle starts for any successful reply.
        apiUtil.logUser(accessToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: RegisterResponse? ->
                if (response != null &&
                    response.status == 200 &&
                    response.message.auth.session_key != null
                )
                {
                    sharedPrefsUtil.sessionKey = response.message.auth.session_key
                }
                //Allow next refresh call to trigger after 2 seconds
                Timer().schedule(getThrottlingRefreshTask(), 2000)
            }, {
                isSessionRefreshRunning = false
            })
    }

    private fun reschedule(expiresInSeconds: Long) {
        // A cancelled TimerTask cannot be scheduled again, so a fresh task replaces it each time.
        refreshTimerTask.cancel()
        refreshTimerTask = getTimerTask()
        // The delay is five minutes short of expiry, so an expiresIn of 3600 gives (3600 - 300) *
        // 1000 = 3300000 ms. Timer.schedule rejects a negative delay, so expiresIn must be at
        // least 300.
        timer.schedule(refreshTimerTask, (expiresInSeconds - 300) * 1000)
    }

    private fun getTimerTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                refreshToken()
            }
        }
    }

    private fun getThrottlingRefreshTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                isSessionRefreshRunning = false
            }
        }
    }

    fun cancelTimer() {
        // Cancels only the pending refresh task and leaves the Timer and flag as they are, so a
        // later refresh can schedule again.
        refreshTimerTask.cancel()
    }
}
