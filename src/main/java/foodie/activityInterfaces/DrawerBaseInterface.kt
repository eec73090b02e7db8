/*
 * Gives an activity a drawer layout that it can add to its view tree, fill with a layout resource
 * and lock per side, and reports the drawer opening and closing to the implementer. init must run
 * first, because the lock methods and setDrawerContent all act through drawerLayout, which stays
 * null until then.
 */
package foodie.activityInterfaces

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.drawerlayout.widget.DrawerLayout

import com.lordalio.Foodie.R

interface DrawerBaseInterface {
    var drawerLayout: DrawerLayout?

    fun init(parent: ViewGroup) {
        // The implementing class must be a Context, or this cast throws.
        val context = this as Context
        drawerLayout = parent.findViewById(R.id.blank_drawer_layout)
        // If the parent already holds the drawer, it is reused and the listener below is not added
        // a second time.
        if (drawerLayout != null)
            return
        drawerLayout = LayoutInflater.from(context).inflate(R.layout.blank_drawer_layout, null) as DrawerLayout
        parent.addView(drawerLayout)
        // Only open and close events are passed on, to drawerOpened and drawerClosed; slide and
        // state changes are ignored.
        drawerLayout?.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerOpened(drawerView: View) {
                this@DrawerBaseInterface.drawerOpened(drawerView)
            }

            override fun onDrawerClosed(drawerView: View) {
                this@DrawerBaseInterface.drawerClosed(drawerView)
            }
        })
    }

    fun drawerOpened(drawerView: View)
    fun drawerClosed(drawerView: View)

    fun lockDrawer(lock: Boolean) {
        if (lock)
            // LOCKED_CLOSED keeps the drawers shut and blocks opening by swipe; the two methods
            // below do the same for one side only, chosen by Gravity.START or Gravity.END.
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        else
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    fun lockDrawerLeft(lock: Boolean) {
        if (lock)
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START)
        else
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START)
    }

    fun lockDrawerRight(lock: Boolean) {
        if (lock)
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END)
        else
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END)
    }

    fun setDrawerContent(layout_id: Int) {
        // The implementer must also be an Activity here, and the inflated layout is attached
        // inside the drawer's blank_drawer_content view.
        val layoutInflater = (this as Activity).layoutInflater
        layoutInflater.inflate(layout_id, drawerLayout?.findViewById(R.id.blank_drawer_content), true)
    }
}
