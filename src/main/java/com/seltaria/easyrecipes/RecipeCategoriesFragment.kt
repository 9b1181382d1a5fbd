/*
 * Builds the recipe-category screen: onCreateView inflates the layout binding and wires the
 * general search button. It then either hides or wires four meal search buttons, depending on the
 * meal text of the first stored recipe, and appends one inflated category row per index to a
 * container. Every click handler ends in the host HomeActivity's openSearch with a fixed string
 * code; the general and meal handlers first log an event through RecipeMarks, while the category
 * handlers do not. The binding is held only between onCreateView and onDestroyView.
 */
package com.seltaria.easyrecipes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import databinding.CategoryItemBinding
import databinding.RecipeCategoriesBinding

class RecipeCategoriesFragment : Fragment() {

    /**
     * Backing field for the view binding; it is null before onCreateView runs and again after
     * onDestroyView.
     */
    private var _binding: RecipeCategoriesBinding? = null
    /**
     * Non-null accessor that throws NullPointerException while _binding is null, so reading it is
     * only valid while the fragment's view exists.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the root is returned from onCreateView and the framework
        // attaches it to container itself.
        _binding = RecipeCategoriesBinding.inflate(inflater, container, false)
        val layout = binding.root

        // Setup listeners for search buttons
        binding.searchGeneral.setOnClickListener{openGeneralSearch(it)}
        // Hide meal-specific buttons if no meal data
        if (ArrayStore.getRecipes()[0].meal.toString().length < 3) {
            // GONE rather than INVISIBLE, so the hidden meal buttons take no space, and no click
            // listeners are set on them.
            binding.searchBreakfast.visibility = View.GONE
            binding.searchLunch.visibility = View.GONE
            binding.searchDinner.visibility = View.GONE
            binding.searchSupper.visibility = View.GONE
        } else {
            binding.searchBreakfast.setOnClickListener{openBreakfastSearch(it)}
            binding.searchLunch.setOnClickListener{openLunchSearch(it)}
            binding.searchDinner.setOnClickListener{openDinnerSearch(it)}
            binding.searchSupper.setOnClickListener{openSupperSearch(it)}
        }
        // Dynamically add category buttons
        val extendedLangs = listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy")
        // max is inclusive in the loop below, so the listed languages get 15 rows (indices 0 to
        // 14) and all others get 6 rows (0 to 5); for example currentLanguage "kk" yields 15.
        val max = if (ArrayStore.currentLanguage in extendedLangs) 14 else 5
        var index = 0
        while (index <= max) {
            // Inflated without a parent; the row is attached only by addView below, which gives it
            // the container's layout params.
            val itemBinding = CategoryItemBinding.inflate(layoutInflater)
            val layoutItem = itemBinding.root

            // Each index maps to a matching string resource and handler, and both max values stay
            // within the 0 to 14 branches.
            when (index) {
                0 -> { itemBinding.categoryButton.text = getString(R.string.category0); itemBinding.categoryButton.setOnClickListener{openCategory0(it)}}
                1 -> { itemBinding.categoryButton.text = getString(R.string.category1); itemBinding.categoryButton.setOnClickListener{openCategory1(it)}}
                2 -> { itemBinding.categoryButton.text = getString(R.string.category2); itemBinding.categoryButton.setOnClickListener{openCategory2(it)}}
                3 -> { itemBinding.categoryButton.text = getString(R.string.category3); itemBinding.categoryButton.setOnClickListener{openCategory3(it)}}
                4 -> { itemBinding.categoryButton.text = getString(R.string.category4); itemBinding.categoryButton.setOnClickListener{openCategory4(it)}}
                5 -> { itemBinding.categoryButton.text = getString(R.string.category5); itemBinding.categoryButton.setOnClickListener{openCategory5(it)}}
                6 -> { itemBinding.categoryButton.text = getString(R.string.category6); itemBinding.categoryButton.setOnClickListener{openCategory6(it)}}
                7 -> { itemBinding.categoryButton.text = getString(R.string.category7); itemBinding.categoryButton.setOnClickListener{openCategory7(it)}}
                8 -> { itemBinding.categoryButton.text = getString(R.string.category8); itemBinding.categoryButton.setOnClickListener{openCategory8(it)}}
                9 -> { itemBinding.categoryButton.text = getString(R.string.category9); itemBinding.categoryButton.setOnClickListener{openCategory9(it)}}
                10 -> { itemBinding.categoryButton.text = getString(R.string.category10); itemBinding.categoryButton.setOnClickListener{openCategory10(it)}}
                11 -> { itemBinding.categoryButton.text = getString(R.string.category11); itemBinding.categoryButton.setOnClickListener{openCategory11(it)}}
                12 -> { itemBinding.categoryButton.text = getString(R.string.category12); itemBinding.categoryButton.setOnClickListener{openCategory12(it)}}
                13 -> { itemBinding.categoryButton.text = getString(R.string.category13); itemBinding.categoryButton.setOnClickListener{openCategory13(it)}}
                14 -> { itemBinding.categoryButton.text = getString(R.string.category14); itemBinding.categoryButton.setOnClickListener{openCategory14(it)}}
            }

            // Alternate background colors
            if (index % 2 == 0) {
                layoutItem.setBackgroundColor(ContextCompat.getColor(requireContext(),
                    R.color.alternateRowBackground))
            }

            binding.categoriesContainer.addView(layoutItem)
            index++
        }

        return layout
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the destroyed view hierarchy be released while the fragment
        // instance may live on.
        _binding = null
    }
    private fun openGeneralSearch(v: View) {
        // The cast needs the fragment to be hosted by HomeActivity; any other host throws
        // ClassCastException when the button is clicked.
        RecipeMarks().logRecipeEvent("search_general", "search", "search_general")
        (activity as HomeActivity).openSearch("")
    }
    private fun openBreakfastSearch(v: View) {
        // Meal handlers pass codes 100 for breakfast, 101 for supper, 102 for lunch and 103 for
        // dinner, separate from the category codes 0 to 14.
        RecipeMarks().logRecipeEvent("search_breakfast", "search", "search_breakfast")
        (activity as HomeActivity).openSearch("100")
    }
    /**
     * Each category handler passes its own row index as the code and, unlike the search handlers,
     * logs no event.
     */
    private fun openCategory5(v: View) {

        (activity as HomeActivity).openSearch("5")
    }
    private fun openCategory6(v: View) {

        (activity as HomeActivity).openSearch("6")
    }
    private fun openCategory7(v: View) {

        (activity as HomeActivity).openSearch("7")
    }
    private fun openCategory8(v: View) {

        (activity as HomeActivity).openSearch("8")
    }
    private fun openCategory9(v: View) {

        (activity as HomeActivity).openSearch("9")
    }
    private fun openCategory10(v: View) {

        (activity as HomeActivity).openSearch("10")
    }
    private fun openCategory11(v: View) {

        (activity as HomeActivity).openSearch("11")
    }
    private fun openCategory12(v: View) {

        (activity as HomeActivity).openSearch("12")
    }
    private fun openCategory13(v: View) {

        (activity as HomeActivity).openSearch("13")
    }
    private fun openCategory14(v: View) {

        (activity as HomeActivity).openSearch("14")
    }
    private fun openLunchSearch(v: View) {
        // Lunch follows the breakfast pattern: it logs first, then opens the search with its meal
        // code.
        RecipeMarks().logRecipeEvent("search_lunch", "search", "search_lunch")

        (activity as HomeActivity).openSearch("102")
    }
    private fun openDinnerSearch(v: View) {
        RecipeMarks().logRecipeEvent("search_dinner", "search", "search_dinner")

        (activity as HomeActivity).openSearch("103")
    }
    private fun openSupperSearch(v: View) {
        RecipeMarks().logRecipeEvent("search_supper", "search", "search_supper")

        (activity as HomeActivity).openSearch("101")
    }
    /**
     * Reached from the index 0 row, which is always built whatever the language, as are rows 1 to
     * 4 below.
     */
    private fun openCategory0(v: View) {

        (activity as HomeActivity).openSearch("0")
    }
    private fun openCategory1(v: View) {

        (activity as HomeActivity).openSearch("1")
    }
    private fun openCategory2(v: View) {

        (activity as HomeActivity).openSearch("2")
    }
    private fun openCategory3(v: View) {

        (activity as HomeActivity).openSearch("3")
    }
    private fun openCategory4(v: View) {

        (activity as HomeActivity).openSearch("4")
    }
}
