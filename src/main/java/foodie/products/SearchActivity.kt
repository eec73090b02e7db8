/*
 * Shows a full-screen floating search view and loads its suggestion phrases on the main thread
 * before the text input gets focus. On back it clears that focus and swaps the exit animation for
 * a right-hand slide.
 */
package foodie.products

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.arlib.floatingsearchview.FloatingSearchView
import com.lordalio.Foodie.R
import foodie.searchbar.SearchBarInterface
import foodie.theme.ThemeInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SearchActivity : AppCompatActivity(), SearchBarInterface, ThemeInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever theme it applies is in place
        // before the layout is inflated.
        checkTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_search_activity)

        val expandedSearchView = findViewById<FloatingSearchView>(R.id.expandedSearchView)
        // The adapter may be null, and then the null-safe call below skips the phrase loading but
        // still focuses the input.
        val sugAdapter = getSuggestionAdapter(this, expandedSearchView, null)

        // Load the search phrases before giving the input focus
        CoroutineScope(Dispatchers.Main).launch {
            sugAdapter?.initialiseSearchPhraseList()
            findViewById<FloatingSearchView>(R.id.expandedSearchView).mSearchInput.requestFocus()
        }
    }

    override fun onBackPressed() {
        findViewById<FloatingSearchView>(R.id.expandedSearchView).mSearchInput.clearFocus()
        super.onBackPressed()
        // Called after super.onBackPressed, so these slide animations replace the default exit
        // transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
}
