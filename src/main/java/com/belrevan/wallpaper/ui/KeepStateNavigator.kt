/*
 * Keeps one fragment per destination, tagged with the destination id. It switches pages by hiding
 * the current primary fragment and then showing the target, or adding it the first time. Each page
 * therefore keeps its state, and back returns to the same instance.
 */
package com.belrevan.wallpaper.ui

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigator

/**
 * 切换页面时隐藏/显示Fragment，而不是替换，保留各页面状态
 */
@Navigator.Name("keep_state_fragment")
class KeepStateNavigator(
    private val context: Context,
    private val manager: FragmentManager,
    private val containerId: Int
) : FragmentNavigator(context, manager, containerId) {

    override fun navigate(
        destination: Destination,
        args: Bundle?,
        navOptions: NavOptions?,
        navigatorExtras: Navigator.Extras?
    ): NavDestination? {
        val tag = destination.id.toString()
        val transaction = manager.beginTransaction()

        manager.primaryNavigationFragment?.let { transaction.hide(it) }

        var fragment = manager.findFragmentByTag(tag)
        if (fragment == null) {
            fragment = manager.fragmentFactory.instantiate(context.classLoader, destination.className)
            // args are applied only when the fragment is first created. Later navigations to the
            // same destination ignore any new args.
            fragment.arguments = args
            transaction.add(containerId, fragment, tag)
        } else {
            transaction.show(fragment)
        }

        transaction.setPrimaryNavigationFragment(fragment)
        transaction.setReorderingAllowed(true)
        // commitNow applies the change at once, so the new primary fragment is already visible
        // when navigate returns.
        transaction.commitNow()
        return destination
    }
}
