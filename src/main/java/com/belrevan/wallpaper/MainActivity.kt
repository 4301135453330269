/*
 * Main screen that wires a bottom navigation bar to a navigation graph built in code rather than
 * from XML. onCreate first resets the strategy stored in PreferenceUtils, then looks up the
 * NavHostFragment and registers a KeepStateNavigator that works on the host's child fragment
 * manager. It then builds a graph with home and settings destinations and attaches it. Tapping a
 * bar item navigates to the destination whose id matches the item id. Back presses lead to the
 * home destination before the activity can finish.
 */
package com.belrevan.wallpaper

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavigatorProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigator
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.belrevan.wallpaper.ui.HomeFragment
import com.belrevan.wallpaper.ui.KeepStateNavigator
import com.belrevan.wallpaper.ui.SettingsFragment
import com.belrevan.wallpaper.utils.PreferenceUtils
import com.belrevan.wallpaper.utils.UpdateUtils

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {

    private var navController: NavController? = null
    private var navView: BottomNavigationView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        val preferenceUtils = PreferenceUtils(context)
        preferenceUtils.resetStrategy()

        setContentView(R.layout.activity_main)
        navView = findViewById(R.id.nav_view)
        //findViewById找到的是NavHostFragment，而不是containerId的view
        navController = findNavController(R.id.nav_host_fragment)

        // The !! throws if activity_main has no fragment with this id. Fragments of the
        // destinations live in the host's child manager, not the activity's.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        val fragmentManager = navHostFragment.childFragmentManager

        val fragmentNavigator =
            KeepStateNavigator(context, fragmentManager, R.id.nav_host_fragment)
        val navigatorProvider = navController!!.navigatorProvider
        // This must be registered before the graph is assigned, because assigning the graph
        // navigates to its start destination.
        navigatorProvider.addNavigator(fragmentNavigator)
        val navGraph = initNavGraph(navigatorProvider, fragmentNavigator)
        navController!!.graph = navGraph

        // Menu item ids must equal the destination ids navigation_home and navigation_settings, or
        // navigate throws. Returning true marks the item as selected.
        navView!!.setOnNavigationItemSelectedListener { item ->
            navController!!.navigate(item.itemId)
            true
        }

        // update app
        val updateUtils = UpdateUtils(context)
        updateUtils.update()
    }


    /**
     * 构建包含首页和设置页的NavGraph
     *
     * @param provider The [NavigatorProvider] to use to construct the [NavGraph]
     */
    private fun initNavGraph(
        provider: NavigatorProvider,
        fragmentNavigator: KeepStateNavigator
    ): NavGraph {
        // Both destinations come from the KeepStateNavigator, so that navigator handles navigation
        // to them.
        val navGraph = NavGraph(NavGraphNavigator(provider))
        var dest: FragmentNavigator.Destination = fragmentNavigator.createDestination()
        dest.id = R.id.navigation_home
        dest.setClassName(HomeFragment::class.java.canonicalName!!)
        dest.label = resources.getString(R.string.title_home)
        navGraph.addDestination(dest)

        dest = fragmentNavigator.createDestination()
        dest.id = R.id.navigation_settings
        dest.setClassName(SettingsFragment::class.java.canonicalName!!)
        dest.label = resources.getString(R.string.title_settings)
        navGraph.addDestination(dest)

        // onBackPressed treats this destination as the place a back press leads to.
        navGraph.startDestination = R.id.navigation_home
        return navGraph
    }

    override fun onBackPressed() {
        // Example: on settings, back selects the home tab, and the bar listener then navigates
        // home. A second back on home finishes the activity.
        val currentDestId: Int? = navController?.currentDestination?.id
        val navHost: Int? = navController?.graph?.startDestination

        // With no graph, navHost is null and the activity finishes.
        if (navHost != null && navHost != currentDestId) {
            navView?.selectedItemId = navHost
            return
        }
        finish()
    }
}
