// Replaces org.jetbrains.anko's View.find (library not served here): the view with the given id
// under this view, typed as the caller asks; throws when there is none.
package org.jetbrains.anko

import android.view.View

fun <T : View> View.find(id: Int): T = findViewById<T>(id)
    ?: throw IllegalArgumentException("No view with id $id")
