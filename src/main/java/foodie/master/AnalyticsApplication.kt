/*
 * Sets up process-wide services when the app process starts and reacts when the whole app moves
 * between foreground and background. onCreate initializes job scheduling with Stetho, Cloudinary,
 * Tag Manager, the static context, the process lifecycle observer, the Rx error handler and
 * Crashlytics, in that order. Lifecycle callbacks then refresh the access token on foreground
 * (only when a network is connected) and cancel the token timer on background. The companion
 * accessor is valid only after onCreate has stored the instance.
 */
package foodie.master

import android.app.Application
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import com.cloudinary.android.MediaManager
import com.evernote.android.job.JobManager
import com.facebook.stetho.Stetho
import com.lordalio.Foodie.R
import com.google.android.gms.tagmanager.TagManager
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

import foodie.api.FoodieJobCreator
import foodie.api.TokenJob
import foodie.profile.ProfileDataUtil
import foodie.util.NetworkUtil
import foodie.util.PlaceUtil
import foodie.util.RxErrorHandler
import foodie.util.setSelectedPlaceInfo

open class AnalyticsApplication : Application(), LifecycleObserver {

    override fun onCreate() {
        super.onCreate()

        setupJobManager()
        setupCloudinary()
        setupTagManager()

        // Reading the companion context before this assignment throws
        // UninitializedPropertyAccessException, because mContext is lateinit.
        mContext = this

        // Registering with ProcessLifecycleOwner means the annotated methods fire for the app as a
        // whole, not for each activity.
        ProcessLifecycleOwner.get()
            .lifecycle
            .addObserver(this)

        RxErrorHandler.registerErrorHandler()
        setupCrashlytics()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun didEnterForeground() {
        // Offline starts skip the refresh entirely, and nothing retries it until the next
        // foreground start.
        if (!NetworkUtil.isNetworkConnected(this)) {
            return
        }

        TokenJob.refreshAccessTokenJob()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun appBackgrounded() {
        TokenJob.cancelTimer()
    }


    protected open fun setupJobManager() {
        JobManager.create(this).addJobCreator(FoodieJobCreator())
        Stetho.initializeWithDefaults(this)
    }

    protected open fun setupCloudinary() {
        val config = HashMap<String, String>()
        config["cloud_name"] = getString(R.string.cloudinary_cloud_name)
        config["api_key"] = getString(R.string.cloudinary_api_key)
        MediaManager.init(this, config)
    }

    /**
     * This runs before onCreate, so classes in secondary dex files can be loaded by every setup
     * step.
     */
    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        MultiDex.install(this)
    }

    protected fun setupTagManager() {
        TagManager.getInstance(this)
            .loadContainerDefaultOnly("GTM-XXXXXXX", R.raw.gtmcontainer)
            .setResultCallback { containerHolder ->
                if (!containerHolder.status.isSuccess) {
                    // Failed container
                }
            }
    }

    protected open fun setupCrashlytics() {

        // FirebaseApp must exist before FirebaseCrashlytics.getInstance is called below.
        FirebaseApp.initializeApp(this)

        val selectedPlace = PlaceUtil(this).selectedPlace
        val crash = FirebaseCrashlytics.getInstance()
        crash.setSelectedPlaceInfo(selectedPlace)

        val profileDataUtil = ProfileDataUtil(this)

        val userResponse = profileDataUtil.userResponse

        // pass the user id to crashlytics
        val id = userResponse?.message?.profile?.id?.toString() ?: ""

        crash.setUserId(id)

    }


    companion object {
        private lateinit var mContext: AnalyticsApplication

        val context: AnalyticsApplication
            get() = mContext
    }


}
