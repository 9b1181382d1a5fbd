package com.seltaria.easyrecipes

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.recipe.ui.RecipeListLoader
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import core.MenuLoader
import databinding.ActivityMenuBinding
import org.json.JSONObject

/** The weekly recipe menu: one DayMenuFragment a day, in tabs. */
class MenuActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMenuBinding
    private lateinit var days: DayPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setTitleTextAppearance(this, R.style.ToolbarText)
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        if (ArrayStore.recipes.isEmpty()) {
            ArrayStore.recipes = RecipeListLoader(this).load()
        }
        days = DayPagerAdapter(supportFragmentManager, resources.getStringArray(R.array.menuDays))
        binding.viewpager.adapter = days
        binding.tabLayout.setupWithViewPager(binding.viewpager)
    }

    /** Opens the recipe at this position of ArrayStore.recipes, as HomeActivity.openRecipe does. */
    fun showRecipe(index: Int) {
        val intent = Intent(this, RecipeActivity::class.java)
        intent.putExtra("numRecipe", arrayListOf(ArrayStore.recipes[index]))
        startActivity(intent)
    }

    /** Lets the user choose a recipe by its title for a slot (0..3) of a day (1..7), saves it and shows the days again. */
    fun pickRecipe(day: Int, slot: Int) {
        val titles = ArrayStore.recipes.map { it.title }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.pickRecipeTitle)
            .setItems(titles) { _, index ->
                val loader = MenuLoader(this)
                val menu = loader.load()
                menu.getJSONArray("menu").getJSONArray(day - 1).put(slot, JSONObject().put(slot.toString(), index.toString()))
                loader.file.writeText(menu.toString())
                days.notifyDataSetChanged()
            }
            .show()
    }

    inner class DayPagerAdapter(manager: FragmentManager, private val titles: Array<String>) :
        FragmentStatePagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int = titles.size

        override fun getPageTitle(position: Int): CharSequence = titles[position]

        override fun getItem(position: Int): Fragment =
            DayMenuFragment().apply { arguments = Bundle().apply { putInt("numberDay", position + 1) } }

        /** Every day is made anew on a change, so each reads the saved menu again. */
        override fun getItemPosition(item: Any): Int = POSITION_NONE
    }
}
