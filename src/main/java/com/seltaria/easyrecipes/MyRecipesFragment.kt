/*
 * Shows the user's saved recipes in a grid. A string of 6-character ids is read from the "mymade"
 * preferences, split into ids and matched against the recipe list cached in ArrayStore (loaded
 * through RecipeListLoader on first use), and each match becomes a map handed to the inner
 * adapter. Every onResume rebuilds the list, layout manager and adapter. The scroll position comes
 * from saved layout state after recreation, or otherwise from the last clicked item. The adapter's
 * delete button rewrites the preference string and removes the item from the same list.
 */
package com.seltaria.easyrecipes

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.ImageLoader
import app.recipe.ui.RecipeListLoader
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import databinding.FragmentRecipesBinding
import databinding.ItemRecipeBinding

/**
 * A fragment representing a list of Items.
 */
class MyRecipesFragment : Fragment() {
    private lateinit var settings : SharedPreferences
    private lateinit var context: Context
    private lateinit var adapter:RecyclerView.Adapter<*>
    private lateinit var recipeNameList: ArrayList<HashMap<String?,Any?>?>
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Index of the last clicked item, scrolled to on the next resume; starts at 0, so the first
     * resume shows the top.
     */
    private var position=0
    private var binding: FragmentRecipesBinding?=null
    /**
     * Layout state restored from the bundle, applied once in setupRecyclerView and then cleared in
     * onResume.
     */
    private var recycleState: Parcelable?=null
    /**
     * Chooses between showing ingredient text and showing ingredient/direction counts; read only
     * in onCreate, so a changed value applies after recreation.
     */
    private var showIngredients = false
    /**
     * Concatenated 6-character ids; characters past the last full group of 6 are ignored when
     * splitting.
     */
    private var selectedNumbers: String?=""
    private val prefsName = "mymade"
    private val numbersKey = "numbers"
    private val titleKey = "TITLE"
    private val numberKey = "NUMBER"
    private val numArrayKey = "NUMARRAY"
    private val ingredientsKey = "INGREDIENTS"
    private val directionsKey = "DIRECTIONS"
    private val recipeIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = requireActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        context = requireContext()
        recycleState = savedInstanceState?.getParcelable("recycleState")
        showIngredients = Firebase.remoteConfig.getBoolean("isShowIngredients")

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding=FragmentRecipesBinding.inflate(inflater,container,false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onResume() {
        super.onResume()

        loadSettings()
        loadRecipes()
        // A saved layout state is applied in setupRecyclerView instead. recycleState is only set
        // in onCreate and is cleared here once applied, so later resumes go to the clicked position.
        if(recycleState==null){
            // layoutManager is set by setupRecyclerView, called from loadRecipes just above, so it
            // is initialised here.
            if(position!=-1 && position<layoutManager.itemCount){
                layoutManager.scrollToPosition(position)
            }
        }
        recycleState = null

    }

    private fun loadRecipes(){
        recipeIds.clear()
        recipeNameList = ArrayList()
        // Buffer reused for each id, and String(cNum) copies it. Example: "000012000345" has
        // length 12, giving 2 ids, "000012" and "000345".
        val cNum=CharArray(6)
        // Stored numbers are concatenated 6-character recipe ids
        if (selectedNumbers != null) {
            repeat(selectedNumbers!!.length/6){
                selectedNumbers!!.toCharArray(cNum,0,it*6,(it*6)+6)
                recipeIds.add(String(cNum))
            }
        }
        if(ArrayStore.getRecipes()==null){
            ArrayStore.setRecipes(RecipeListLoader(context).load())
        }

        // The grid follows the stored id order. An id with no matching recipe adds nothing, and a
        // repeated id adds the recipe twice.
        for(num in recipeIds){
            val stored=ArrayStore.getRecipes()!!
            // Each id must be all digits for toInt; leading zeros drop, so "000012" matches recipe
            // number 12.
            val readnumber=num.toInt()
            for(recipe in stored){
                if(recipe.number==readnumber ){
                    val map = HashMap<String?, Any?>()
                    map[titleKey] = recipe.title
                    map[numberKey] = recipe.number.toString()
                    map[numArrayKey] = recipe.numArray
                    map[ingredientsKey] = recipe.ingredients
                    map[directionsKey] = recipe.direction
                    recipeNameList.add(map)
                    break
                }
            }
        }
        if (recipeNameList.isNotEmpty()) {
            binding!!.recyclerView.visibility = View.VISIBLE
            binding!!.emptyView.visibility = View.INVISIBLE
        } else {
            binding!!.recyclerView.visibility = View.INVISIBLE
            binding!!.emptyView.visibility = View.VISIBLE
        }

        setupRecyclerView()
    }
    private fun setupRecyclerView() {
        binding!!.recyclerView.setHasFixedSize(true)
        // 4 columns in landscape or when the largeScreen resource is true, otherwise 2.
        layoutManager = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || resources.getBoolean(
                R.bool.largeScreen
            )) {
            GridLayoutManager(context, 4)
        } else {
            GridLayoutManager(context, 2)
        }

        binding!!.recyclerView.layoutManager = layoutManager

        // The adapter receives the same list object, so removals made through recipeNameList in
        // the delete handler are what the adapter counts.
        adapter = RecipeAdapter(recipeNameList)
        binding!!.recyclerView.adapter = adapter
        // Restored after the adapter is attached so the saved position refers to loaded items.
        recycleState?.let {
            binding!!.recyclerView.layoutManager!!.onRestoreInstanceState(it)
        }



    }
    private fun loadSettings(){

        // If the key is absent, selectedNumbers keeps its previous value, initially an empty
        // string, which yields no ids.
        if (settings.contains(numbersKey)) {
            // Getting Selected Recipes
            selectedNumbers = settings.getString(numbersKey,"")
        }

    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Layout state is saved only while the view exists, since binding is null after
        // onDestroyView.
        if (binding != null && binding!!.recyclerView.layoutManager != null) {
            outState.putParcelable("recycleState", binding!!.recyclerView.layoutManager!!.onSaveInstanceState())
        }
    }
    inner class RecipeAdapter(private val recipes: ArrayList<HashMap<String?, Any?>?>?) : RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {
        override fun getItemCount(): Int {
            return recipes?.size ?: 0
        }

        inner class RecipeViewHolder(val binding: ItemRecipeBinding) : RecyclerView.ViewHolder(binding.root)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val binding = ItemRecipeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return RecipeViewHolder(binding)
        }

        override fun onBindViewHolder(holder: RecipeViewHolder, @SuppressLint("RecyclerView") position: Int) {

            val pos = holder.bindingAdapterPosition
            // The recipe number as text (e.g. "12"), used as the key for the image and the marks.
            val num = recipes!![pos]!![numberKey].toString()
            ImageLoader().loadImage(num,holder.binding.imageRecipe,requireActivity())
            if(showIngredients) {
                // Show ingredients
                holder.binding.textIngredients.text = recipes[pos]!![ingredientsKey].toString().replace("\n", ", ")
            }else{
                val ingText = getString(R.string.ingredientsDirectionsCount)
                // Kotlin's split with limit 0 keeps trailing empty parts, so the list is cut after
                // the last non-empty line. Example: "a\nb\n\n" splits to 4 parts, the last
                // non-empty is at index 1, and the count is 2; all-empty text counts 0.
                val ingredLines = Regex("\n").split(recipes[pos]!![ingredientsKey].toString(), 0)
                        .let { v -> v.subList(0, (v.indexOfLast { it.isNotEmpty() }) + 1) }
                val directLines = Regex("\n").split(recipes[pos]!![directionsKey].toString(), 0)
                        .let { v -> v.subList(0, (v.indexOfLast { it.isNotEmpty() }) + 1) }
                holder.binding.textIngredients.text = String.format(ingText,ingredLines.size.toString(),directLines.size.toString())
            }
            holder.binding.textTitle.text = recipes[pos]!![titleKey] as CharSequence?
           RecipeMarks().loadRecipeMarks(context,num,holder.binding.textKol,holder.binding.textMark)
            // pos is captured at bind time; the range check stops a stale position from indexing
            // past a shortened list.
            holder.itemView.setOnClickListener {
                if (pos < recipes.size) {
                    (activity as HomeActivity).openRecipe(recipes[pos]!![numArrayKey] as Int)
                    this@MyRecipesFragment.position = pos
                }
            }
            if(resources.getBoolean(R.bool.hideDeleteButton)){

                holder.binding.imageDelete.visibility = View.GONE

            }
            // The listener is set even when the button is hidden by the resource flag above.
            holder.binding.imageDelete.setImageResource(R.drawable.deleteIcon)
            holder.binding.imageDelete.setOnClickListener { v ->
                val editor = settings.edit()
                // The number is run through formatRecipeNumber to match the stored form. replace
                // removes every occurrence of that id.
                // Each 6-character id is matched on its own, never across two neighbours.
                selectedNumbers = selectedNumbers!!.chunked(6).joinToString("") { it.replace(RecipeMarks().formatRecipeNumber(recipes[pos]!![numberKey].toString()), "") }
                editor.putString(numbersKey, selectedNumbers)
                editor.apply()
                // Items after pos shift down one, so the range change rebinds them and refreshes
                // their captured positions. Example: removing index 1 of 4 leaves 3 items, and
                // items 1 and 2 are rebound.
                recipeNameList.removeAt(pos)
                notifyItemRemoved(pos)
                notifyItemRangeChanged(pos, recipes.size - pos)
                // Removing the last item switches to the empty view, matching the check in
                // loadRecipes.
                if (recipes.isEmpty()){
                    binding!!.recyclerView.visibility=View.INVISIBLE
                    binding!!.emptyView.visibility=View.VISIBLE
                }
            }
        }
    }

}
