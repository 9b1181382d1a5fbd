/*
 * Shows one menu day as a grid of four meal slots and lets the user clear a slot, open its recipe,
 * or pick a recipe for an empty slot. onCreate reads the day number, then onCreateView loads the
 * whole menu JSON into menuArray, turns that day's four entries into card maps in cards, and hands
 * them to DayMenuAdapter. The adapter and saveMenu share cards. A delete blanks a card, rebuilds
 * the day from cards and writes the whole menu file back. Recipe data comes from the shared
 * ArrayStore.recipes list, which is loaded the first time it is empty.
 */
package com.seltaria.easyrecipes

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.ImageLoader
import core.MenuLoader
import app.recipe.ui.RecipeListLoader
import databinding.DayMenuBinding
import databinding.RecipeCardBinding
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class DayMenuFragment : Fragment() {

    private var _binding: DayMenuBinding? = null
    /**
     * Non-null access to the binding, valid only between inflation in onCreateView and
     * onDestroyView, which clears _binding.
     */
    private val binding get() = _binding!!

    private var root: View? = null
    /**
     * The day number is 1-based, so every lookup in menuArray uses dayNumber - 1.
     */
    private var dayNumber = 1
    /**
     * This is set in onCreate, which runs before onCreateView, so loadMenu and populateCards can
     * use it.
     */
    private lateinit var con: Context
    private lateinit var mAdapter: DayMenuAdapter

    /**
     * Holds one entry per day; a filled day is an array of four objects, where the i-th holds its
     * recipe index under key "i", or "" for an empty slot.
     */
    private var menuArray = JSONArray()
    /**
     * Holds one map per meal slot in slot order 0 to 3; an empty slot sets only TITLE and INDEX,
     * both to "".
     */
    private var cards: ArrayList<HashMap<String, Any>> = ArrayList()


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // The view is built once and reused on later calls
        if (root == null) {
            _binding = DayMenuBinding.inflate(inflater, container, false)
            root = binding.root
            // The menu must be loaded before populateCards reads menuArray for this day.
            loadMenu()
            populateCards()
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Replaces menuArray with the "menu" array from MenuLoader; if that key is missing, menuArray
     * stays empty and the error is only printed.
     */
    private fun loadMenu() {
        menuArray = JSONArray()
        val jsonDocument = MenuLoader(con).load()
        try {
            menuArray = jsonDocument.getJSONArray("menu")

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun populateCards() {
        if (ArrayStore.recipes.isEmpty()) {
            // Recipes are loaded into the shared store once and reused while the list is
            // non-empty.
            ArrayStore.recipes = RecipeListLoader(con).load()
        }
        // A day without saved recipes has a short entry; four empty cards are shown then
        val menuLength = menuArray[dayNumber - 1].toString().length
        if (menuLength > 16) {
            for (i in 0..3) {
                // Slot i keeps its recipe index as a string under key i, the same shape saveMenu
                // writes.
                val index = menuArray.getJSONArray(dayNumber - 1).getJSONObject(i).getString(i.toString())
                if (index != "") {
                    // The stored value is a position in ArrayStore.recipes, so a non-numeric
                    // string would throw here.
                    val recipeIndex = index.toInt()
                    val card = HashMap<String, Any>()
                    val recipe = ArrayStore.recipes[recipeIndex]
                    card["TITLE"] = recipe.title
                    card["NUMBER"] = recipe.number.toString()
                    // NUMING and NUMDIR count lines with trailing empty lines dropped, so "a\nb\n"
                    // splits to ["a","b",""] and counts 2.
                    card["NUMING"] = recipe.ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.count().toString()
                    card["INGRS"] = recipe.ingredients
                    card["NUMDIR"] = recipe.direction.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.count().toString()
                    card["FEEDS"] = 0
                    card["MARK"] = 0
                    // INDEX is what saveMenu writes back and what a content click parses with
                    // toInt for showRecipe.
                    card["INDEX"] = recipe.numArray.toString()
                    cards.add(card)
                } else {
                    val card = HashMap<String, Any>()
                    card["TITLE"] = ""
                    card["INDEX"] = ""
                    cards.add(card)
                }
            }
        } else {
            for (i in 0..3) {
                val card = HashMap<String, Any>()
                card["TITLE"] = ""
                card["INDEX"] = ""
                cards.add(card)
            }
        }
        setupGrid(cards)
    }

    private fun setupGrid(cards: ArrayList<HashMap<String, Any>>) {
        binding.recycler.setHasFixedSize(true)

        // Uses four columns in landscape or when wideScreen is true, putting all slots in one row;
        // otherwise two columns give a 2×2 grid.
        val layoutManager = if (con.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || resources.getBoolean(R.bool.wideScreen)) {
            GridLayoutManager(con, 4)
        } else {
            GridLayoutManager(con, 2)
        }

        binding.recycler.layoutManager = layoutManager
        mAdapter = DayMenuAdapter(cards)
        binding.recycler.adapter = mAdapter

    }


    @SuppressLint("NotifyDataSetChanged")
    inner class DayMenuAdapter(private val cards: ArrayList<HashMap<String, Any>>?) : RecyclerView.Adapter<DayMenuAdapter.DayMenuViewHolder?>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayMenuViewHolder {
            val binding = RecipeCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return DayMenuViewHolder(binding)
        }

        override fun onBindViewHolder(holder: DayMenuViewHolder, position: Int) {
           bindItem(holder, position)
        }

        override fun getItemCount(): Int {
            return cards?.size ?: 0
        }


        //    Осуществляет привязку данных к карточке
        @SuppressLint("SetTextI18n")
        fun bindItem(holder: DayMenuViewHolder, position: Int) {

            // The header follows the holder's adapter position; positions past 3 keep whatever
            // header the view already had.
            when (holder.bindingAdapterPosition) {
                0 -> holder.binding.header.text = getString(R.string.firstMealHeader)
                1 -> holder.binding.header.text = getString(R.string.secondMealHeader)
                2 -> holder.binding.header.text = getString(R.string.thirdMealHeader)
                3 -> holder.binding.header.text = getString(R.string.fourthMealHeader)
            }

            // A non-empty TITLE shows the recipe content; an empty one hides it and shows
            // emptyView in the same place.
            if (cards!![position]["TITLE"].toString() != "") {

                holder.binding.content.visibility = View.VISIBLE
                holder.binding.emptyView.visibility = View.INVISIBLE

                // The formatted recipe number is the key ImageLoader uses for this recipe's
                // picture.
                val num = RecipeMarks().formatRecipeNumber(cards[position]["NUMBER"].toString())

                val number = cards[position]["NUMBER"].toString()
                RecipeMarks().loadRecipeMarks(con, number, holder.binding.textKol, holder.binding.textMark)

                // Ingredients are shown on one line, so "flour\neggs" becomes "flour, eggs".
                holder.binding.ingredientsText.text = cards[position]["INGRS"].toString().replace("\n", ", ")

                ImageLoader().loadImage(num, holder.binding.imageRecipe, requireActivity())
                holder.binding.titleText.text = cards[position]["TITLE"].toString()
                holder.binding.deleteButton.setImageResource(R.drawable.deleteIcon)

                holder.binding.deleteButton.setOnClickListener {
                    // saveMenu rebuilds this day from cards, so clearing INDEX here is what
                    // removes the slot from the saved file.
                    menuArray.getJSONArray(dayNumber - 1).put(holder.bindingAdapterPosition, "")
                    cards[position]["INDEX"] = ""
                    cards[position]["TITLE"] = ""
                    saveMenu()
                    // Rebinding after TITLE is cleared switches this slot to its empty view.
                    notifyItemChanged(holder.bindingAdapterPosition)
                }

                holder.binding.content.setOnClickListener {
                    if (position < cards.size)
                      (activity as MenuActivity).showRecipe(cards[holder.bindingAdapterPosition]["INDEX"].toString().toInt())
                }


            } else {

                holder.binding.content.visibility = View.INVISIBLE
                holder.binding.emptyView.visibility = View.VISIBLE

                holder.binding.emptyView.setOnClickListener {
                    // pickRecipe gets the 1-based day and the 0-based slot position.
                    if (position < cards.size)
                        (activity as MenuActivity).pickRecipe(dayNumber, holder.bindingAdapterPosition)
                }

            }
        }

        inner class DayMenuViewHolder(val binding: RecipeCardBinding) : RecyclerView.ViewHolder(binding.root)

    }



    //    Сохраняет данные меню в файл
    private fun saveMenu() {
        // Other days may have been saved since this one was loaded, so only this day is replaced.
        loadMenu()
        var numJO = JSONObject()
        val topJO = JSONObject()

        try {
            val tempJA = JSONArray()
            for (i in 0 .. 3) {
                // Each slot is written as {"i": INDEX}; cards must hold four maps here, or
                // cards[i] throws.
                numJO.put(i.toString(), cards[i]["INDEX"])
                tempJA.put(numJO)
                numJO = JSONObject()
            }
            // Only the entry for this day is replaced, leaving the days just reloaded from the
            // file unchanged.
            menuArray.put(dayNumber - 1, tempJA)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        topJO.put("menu", menuArray)
        try {
            // The target is the same file MenuLoader reads in loadMenu.
            val file = MenuLoader(con).file
            // The old file is removed and the full menu rewritten; a write failure is shown, not
            // ignored.
            file.delete()
            val fileOutputStream = FileOutputStream(file)
            val outputStreamWriter = OutputStreamWriter(fileOutputStream)
            // use closes the stream even when the write fails.
            fileOutputStream.use {
                outputStreamWriter.write(topJO.toString())
                outputStreamWriter.close()
            }
        } catch (e: Throwable) {
            // Any failure, I/O or otherwise, is shown in a snackbar with the exception text
            // instead of being thrown.
            RecipeMarks().showSnackbar(binding.root, "Exception: $e")
        }

    }


    /**
     * A missing "numberDay" argument leaves dayNumber at 1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        con = requireContext()
        arguments?.let {
            dayNumber = it.getInt("numberDay", 1)
        }
    }

}
