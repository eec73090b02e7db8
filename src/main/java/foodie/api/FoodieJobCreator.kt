/*
 * Builds a CartJob when given CartJob.TAG; returns null for every other tag.
 */
package foodie.api

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class FoodieJobCreator : JobCreator {
    override fun create(tag: String): Job? = if (tag == CartJob.TAG) {
        CartJob()
    } else {
        null
    }
}
