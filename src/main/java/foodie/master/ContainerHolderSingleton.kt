/*
 * Process-wide slot for one Tag Manager ContainerHolder; it reads null until set, and each set
 * replaces the previous holder.
 */
package foodie.master

import com.google.android.gms.tagmanager.ContainerHolder

/**
 * Holds the Tag Manager container holder.
 */
object ContainerHolderSingleton {
    private var containerHolder: ContainerHolder? = null

    fun getContainerHolder(): ContainerHolder? {
        return containerHolder
    }

    fun setContainerHolder(c: ContainerHolder) {
        containerHolder = c
    }
}
