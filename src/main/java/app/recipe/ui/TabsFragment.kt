/*
 * Shows two swipeable pages, favorites and the user's own recipes, under a TabLayout. onCreateView
 * fills a TabPagerAdapter on the child fragment manager, attaches it to the ViewPager and links
 * the tabs to the pager. Only after that link does setupTabs rename the tabs and add dividers,
 * because setupWithViewPager builds the tabs from the adapter.
 */
package app.recipe.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.seltaria.easyrecipes.FavoritesFragment
import com.seltaria.easyrecipes.MyRecipesFragment
import com.google.android.material.tabs.TabLayout
import databinding.TabsBinding
import com.seltaria.easyrecipes.R

class TabsFragment : Fragment() {
    private var _binding: TabsBinding? = null
    private val binding get() = _binding!!

    /**
     * Set in onAttach, which runs before onCreateView, and read only for the divider color.
     */
    private lateinit var con: Context
    private lateinit var adapterFavor: TabPagerAdapter

    private fun setupTabs() {
        // Tabs exist only after setupWithViewPager. Before that, getTabAt returns null and the
        // safe call skips the rename.
        binding.tabLayout.getTabAt(0)?.setText(R.string.tabFavorites)

        binding.tabLayout.getTabAt(1)?.setText(R.string.tabMyRecipes)

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // The TabLayout's first child is taken to be the strip that holds the tab views, and the
        // cast throws if it is not a LinearLayout.
        val tabStrip = binding.tabLayout.getChildAt(0) as LinearLayout
        tabStrip.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE

        val divider = GradientDrawable()
        divider.setColor(ContextCompat.getColor(con, R.color.divider))
        divider.setSize(1, 1)

        tabStrip.dividerPadding = 10
        tabStrip.dividerDrawable = divider
    }

    private fun setupPager(pager: ViewPager) {
        // Creating the adapter on childFragmentManager ties the page fragments to this fragment.
        // Pages get positions in the order they are added: 0 is favorites and 1 is my recipes.
        adapterFavor = TabPagerAdapter(childFragmentManager)

        adapterFavor.addFragment(FavoritesFragment(), getString(R.string.tabFavorites))
        adapterFavor.addFragment(MyRecipesFragment(), getString(R.string.tabMyRecipes))

        pager.adapter = adapterFavor
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.con = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = TabsBinding.inflate(inflater, container, false)



        setupPager(binding.viewpager)



        binding.tabLayout.setupWithViewPager(binding.viewpager)
        setupTabs()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed and the other
     * stays started. fragments and titles are parallel lists kept in step by addFragment, so index
     * i of each describes page i.
     */
    inner class TabPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int = fragments.size

        /**
         * setupWithViewPager reads these titles for the first tab texts, which setupTabs then
         * replaces.
         */
        override fun getPageTitle(position: Int): CharSequence = titles[position]

        override fun getItem(position: Int): Fragment = fragments[position]

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }
}
