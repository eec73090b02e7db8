/*
 * Reads a JSON asset file on the IO dispatcher and parses it with Gson into a SearchPhraseList;
 * the caller suspends until parsing is done.
 */
package foodie.search

import android.content.Context

import com.google.gson.Gson

import foodie.apiresponses.search.SearchPhraseList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

object ResponseFactory {
    suspend fun assetsJsonToResponse(context: Context, filename: String): SearchPhraseList {
        // With LAZY start the block runs only once await is called, and use closes the reader even
        // if reading fails.
        return CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.LAZY) {
            val responseString = context.assets.open(filename).bufferedReader().use { it.readText() }
            Gson().fromJson(responseString, SearchPhraseList::class.java)
        }.await()
    }
}
