/*
 * Shows the user's shopping list as groups of ingredients, one group per recipe, with checkable
 * rows, removal and sharing. The list is stored as JSON in a local file and, for a signed-in user,
 * under a per-user database node. loadShoppingList parses the file into three parallel lists
 * (groups, ingredients, checks) that the inner adapter reads by index. Both remove methods rebuild
 * the JSON from those lists and write it to the file and the database. A value listener attached
 * in onResume and removed in onPause copies remote changes into the file and reloads, and
 * isPendingSave makes it skip the event caused by this device's own write.
 */
package com.seltaria.easyrecipes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import androidx.fragment.app.Fragment
import app.recipe.ui.ImageLoader
import app.recipe.ui.RecipeListLoader
import app.recipe.ui.ShoppingListFile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.safedk.android.utils.Logger
import databinding.FragmentShoppingCartBinding
import databinding.GroupItemBinding
import databinding.IngredientItemBinding
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.HashMap

/**
 * Owns the parallel lists, the JSON built from them and the database listener. The inner adapter
 * and the remove methods read and change these lists directly.
 */
class ShoppingCartFragment : Fragment() {
    private var rootView: View? = null
    private lateinit var context: Context
    private lateinit var auth: FirebaseAuth
    private var user: FirebaseUser? = null
    private lateinit var ingredientsRef: DatabaseReference
    private lateinit var databaseRef: DatabaseReference
    /**
     * groups[i]["number"], ingredients[i][j]["ingredient"] and checks[i][j]["check"] describe the
     * same group i and item j. Every removal must remove the same indices from all three lists.
     */
    private var groups = ArrayList<HashMap<String, String>>() // Group
    private var ingredients = ArrayList<ArrayList<HashMap<String, String>>>() //Ingredients
    private var checks = ArrayList<ArrayList<HashMap<String, Boolean>>>() //Checkboxes states
    private lateinit var adapter: IngredientsAdapter
    /**
     * Kept in step by the adapter's checkbox clicks through the getter and setter. It is
     * recomputed with countChecked after reloads and group removal.
     */
    private var checkedCount = 0
    /**
     * The whole document last read from the file or last rebuilt after a removal. It is uploaded
     * as-is when the user's database node is empty.
     */
    private var json = JSONObject()
    private var groupsJson = JSONArray()
    private lateinit var binding: FragmentShoppingCartBinding
    /**
     * Hold the lists from before the latest reload, so loadShoppingList can keep them, and their
     * check states, when the content has not changed.
     */
    private var previousGroups = arrayListOf<HashMap<String, String>>() //Group
    private var previousIngredients = arrayListOf<ArrayList<HashMap<String, String>>>() //Ingredients
    private var previousChecks = arrayListOf<ArrayList<HashMap<String, Boolean>>>() //Checkboxes states
    var isPendingSave = false //Set before this device writes to DB, so the next change event is ignored
    private var shoppingListener: ValueEventListener? = null // Attached on resume, removed on pause
    private var otherLanguageGroups = JSONArray() // Groups of the other language list, kept in the file as they are

    /**
     * Because binding is lateinit, this throws UninitializedPropertyAccessException if it is
     * called before onCreateView has inflated the view.
     */
    private fun requireBinding(): FragmentShoppingCartBinding = binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = requireContext()
        auth = FirebaseAuth.getInstance()
        // Restored lists become the "previous" lists in the next loadShoppingList call. If the
        // file still holds the same ingredients, the restored check states are kept.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root view is cached across view recreations, so the footer and the button listener
        // are set up only once. Inflating again would add a second footer to the reused list.
        if (rootView == null) {
            binding = FragmentShoppingCartBinding.inflate(inflater, container, false)
            rootView = binding.root
            checkedCount = 0
            val footerView = View.inflate(context, R.layout.listFooter, null)
            requireBinding().ingredientsList.addFooterView(footerView)

            binding.removeCheckedButton.setOnClickListener {
                removeCheckedItems()
            }

        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // loadShoppingList sets view visibilities, so it relies on onCreateView having created the
        // binding first.
        loadShoppingList()
        // A new adapter is needed because loadShoppingList may replace the groups list object, and
        // the adapter keeps a reference to the list it was given.
        adapter = IngredientsAdapter(context, groups)
        requireBinding().ingredientsList.setAdapter(adapter)

        //Database listener
        user = auth.currentUser
        // Without a signed-in user the list is local only, and the remove methods skip the
        // database write.
        if (user != null) {
            attachDatabaseListener()
        }

        val groupCount = groups.size
        for (i in 0 until groupCount) {
            requireBinding().ingredientsList.expandGroup(i)
        }
        // Recomputed from checks because restored or kept lists can already contain checked items.
        checkedCount = countChecked()
        if (checkedCount > 0) {
            requireBinding().removeCheckedButton.visibility = View.VISIBLE
        } else {
            requireBinding().removeCheckedButton.visibility = View.INVISIBLE
        }
        //Share shopping list
        HomeActivity.shareShoppingItem.setOnMenuItemClickListener {
            // With an empty list the tap does nothing, but it is still reported as handled.
            if (ingredients.isNotEmpty()) {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                }
                // For two groups the text is "Title1\n\n    a\n    b\n\nTitle2\n\n    c\n": a
                // blank line between groups, and each ingredient indented four spaces on its own
                // line.
                val text = StringBuilder()
                var recipeTitle = ""
                for (i in ingredients.indices) {
                    recipeTitle = ""
                    if (i != 0) {
                        text.append("\n")
                    }
                    // Linear search of the recipe store. If no formatted recipe number equals the
                    // group key, the group is written with an empty title.
                    var count = ArrayStore.recipes.size
                    for (j in 0 until count) {
                        if (RecipeMarks().formatRecipeNumber(ArrayStore.recipes[j].number.toString()) == groups[i]["number"].toString()) {
                            recipeTitle = ArrayStore.recipes[j].title
                            break
                        }
                    }
                    text.append(recipeTitle)
                    text.append("\n")
                    text.append("\n")
                    count = ingredients[i].size
                    for (j in 0 until count) {
                        val ingr = ingredients[i][j]["ingredient"]!!
                        text.append("    $ingr")
                        text.append("\n")
                    }
                }

                sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString())
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.shareShoppingList))
                val shareIntent = Intent.createChooser(sendIntent, getText(R.string.shareShoppingList))
                safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(this@ShoppingCartFragment,shareIntent)
                RecipeMarks().logRecipeEvent("share_shoppingcart", "share", "share_shoppingcart")
            }
            // Returning true marks the menu click as consumed.
            true
        }

    }

    override fun onPause() {
        // ingredientsRef is initialised only when a listener was attached, and shoppingListener is
        // non-null only in that case, so the let guard never touches an uninitialised reference.
        shoppingListener?.let { ingredientsRef.removeEventListener(it) }
        shoppingListener = null
        // No event of this device's last write reaches a listener now.
        isPendingSave = false
        super.onPause()
    }

    /**
     * Keys must match those written in onSaveInstanceState. The unchecked casts assume those exact
     * list shapes were stored.
     */
    private fun restoreState(state: Bundle) {
        groups = state.getSerializable("group") as ArrayList<HashMap<String, String>>
        ingredients =
            state.getSerializable("ingredients") as ArrayList<ArrayList<HashMap<String, String>>>
        checks = state.getSerializable("check") as ArrayList<ArrayList<HashMap<String, Boolean>>>
    }

    private fun attachDatabaseListener() {
        user = auth.currentUser
        val database = FirebaseDatabase.getInstance()
        databaseRef = database.reference
        //Listener for DB
        if (user != null) {
            // Each user's list lives at IngredientsNew/<uid>, the node both read here and
            // overwritten by the remove methods.
            ingredientsRef = databaseRef.child("IngredientsNew").child(user!!.uid)
            //Keep database synced
            ingredientsRef.keepSynced(true)
            // The reference is kept so onPause can remove this listener.
            shoppingListener = ingredientsRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // if data changed by this device - ignore listener.
                    if (!isPendingSave) {
                        //Replace json file with database and reload adapter
                        val snapshot = dataSnapshot.value
                        // The database holds the JSON text as a string (written with
                        // setValue(json.toString())), so this tests that text for the top-level
                        // key. A null or different value falls to the upload branch.
                        if (snapshot != null &&snapshot.toString().contains("{\"IngredientsNew\"")) {
                            try {
                                // The remote text replaces the local file, and the list is then
                                // reloaded from that file, so loadShoppingList keeps a single
                                // source to read.
                                val file =
                                    File(context.applicationInfo.dataDir, "shoplist.json")
                                file.delete()
                                val fOut = FileOutputStream(file)
                                val myOutWriter = OutputStreamWriter(fOut)
                                myOutWriter.write(snapshot.toString())
                                myOutWriter.close()
                            } catch (e: Throwable) {
                                Log.i("getShopFile", e.message!!)
                            }

                            //Reload shopping list
                            loadShoppingList()
                            // Recreated for the same reason as in onResume: the reload may have
                            // replaced the groups list.
                            adapter = IngredientsAdapter(context, groups)
                            requireBinding().ingredientsList.setAdapter(adapter)

                            val groupCount = groups.size
                            for (i in 0 until groupCount) {
                                requireBinding().ingredientsList.expandGroup(i)
                            }
                        } else {
                            // if current user is empty in DB, fill with local file ingredients
                            isPendingSave = true
                            ingredientsRef.setValue(json.toString())
                        }
                    } else {
                        // Consumes the one event caused by this device's write, so the next remote
                        // change is handled again.
                        isPendingSave = false
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        }
    }

    /**
     * Both loops run backwards so removeAt never shifts an index not yet visited. For example, a
     * group [a✓, b, c✓] loses c at j=2, keeps b at j=1 and loses a at j=0, leaving [b].
     */
    private fun removeCheckedItems() {
        //Remove checked items
        if (checks.isNotEmpty()) {
            var checkedItem = false
            var lastGroup = checks.size - 1
            for (i in lastGroup downTo 0  step 1) {
                var lastItem = checks[i].size - 1
                for (j in lastItem downTo 0  step 1) {
                    // A row without a "check" entry throws instead of being treated as unchecked.
                    val isChecked = checks[i][j]["check"] ?: throw IllegalStateException("")
                    if (isChecked) {
                        checks[i].removeAt(j)
                        ingredients[i].removeAt(j)
                        // The group can become empty only at j == 0, after every item above it was
                        // removed, so the inner loop ends right after the group is dropped and i-1
                        // is still valid.
                        if (checks[i].isEmpty()) {
                            groups.removeAt(i)
                            ingredients.removeAt(i)
                            checks.removeAt(i)
                        }
                        checkedItem = true
                    }
                }
            }
            //Save to shop file
            if (checkedItem) {
                // Builds {"IngredientsNew":[{"<number>":[{"0":"..."},{"1":"..."}]}, ...]}, the
                // same shape that loadShoppingList parses.
                var jsObj = JSONObject()
                var jArray = JSONArray()
                groupsJson = JSONArray()
                var count = ingredients.size
                for (n in 0 until count) {
                    // The outer range was fixed when its loop started, so reusing count for the inner
                    // size does not change how many groups are written.
                    count = ingredients[n].size
                    for (m in 0 until count) {
                        try {
                            jsObj = JSONObject()
                            // Items are keyed by their new position, so survivors are renumbered.
                            // Remaining [b] is written as {"0":"b"}, which is what
                            // loadShoppingList reads with getString(j.toString()).
                            jsObj.put(m.toString(), ingredients[n][m]["ingredient"])
                            jArray.put(jsObj)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    jsObj = JSONObject()
                    try {
                        // getValue throws NoSuchElementException if a group map lacks "number".
                        // That is not a JSONException, so it is not caught here.
                        jsObj.put(groups[n].getValue("number"), jArray)
                        jArray = JSONArray()
                        groupsJson.put(jsObj)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                try {
                    json = JSONObject()
                    // The other language's groups are written back as they were read.
                    for (k in 0 until otherLanguageGroups.length()) groupsJson.put(otherLanguageGroups.get(k))
                    json.put("IngredientsNew", groupsJson)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // The adapter's groupList is the same object as groups, so in-place removals appear
            // after this notify without a new adapter.
            adapter.notifyDataSetChanged()
            try {
                val file =
                    File(context.applicationInfo.dataDir, "shoplist.json")
                // The file is deleted and rewritten with json. When nothing was checked, json is
                // unchanged and the same content is written back.
                file.delete()
                val fOut = FileOutputStream(file)
                val myOutWriter = OutputStreamWriter(fOut)
                myOutWriter.write(json.toString())
                //Save to database
                if (user != null) {
                    // Set before setValue so the listener skips the event this write causes.
                    isPendingSave = true
                    ingredientsRef.setValue(json.toString())
                }
                myOutWriter.close()
            } catch (e: Throwable) {
                RecipeMarks().showSnackbar(
                    requireActivity().findViewById(R.id.snackbarAnchor),
                    "Exception: $e"
                )
            }

            RecipeMarks().showSnackbar(
                requireActivity().findViewById(R.id.snackbarAnchor),
                getText(R.string.removedMessage) as String
            )
        }
        // All checked items are gone at this point, so the count and the button are reset without
        // recounting.
        checkedCount = 0
        binding.removeCheckedButton.visibility = View.INVISIBLE

        if (groups.isNotEmpty()) {
            binding.emptyView.visibility = View.INVISIBLE
            binding.listContainer.visibility = View.VISIBLE
            HomeActivity.shareShoppingItem.isVisible = true
        } else { //Empty view
            binding.emptyView.visibility = View.VISIBLE
            binding.listContainer.visibility = View.GONE
            HomeActivity.appBarLayout!!.setExpanded(true, true)
            HomeActivity.shareShoppingItem.isVisible = false
        }
    }

    /**
     * Called from a group's delete button with that group's position at bind time. It removes
     * index i from all three lists, then writes the same JSON shape as removeCheckedItems.
     */
    private fun removeGroupAndSave(i: Int) {
        //Remove group
        //Save to shop file
        groups.removeAt(i)
        ingredients.removeAt(i)
        checks.removeAt(i)

        var jsObj = JSONObject()
        var jArray = JSONArray()
        groupsJson = JSONArray()
        var count = ingredients.size
        // Kotlin fixes the range when the loop starts, so reassigning count inside does not change
        // the number of groups serialised.
        for (n in 0 until count) {
            count = ingredients[n].size
            for (m in 0 until count) {
                try {
                    jsObj = JSONObject()
                    jsObj.put(m.toString(), ingredients[n][m]["ingredient"])
                    jArray.put(jsObj)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            jsObj = JSONObject()
            try {
                jsObj.put(groups[n].getValue("number"), jArray)
                jArray = JSONArray()
                groupsJson.put(jsObj)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        try {
            json = JSONObject()
            // The other language's groups are written back as they were read.
            for (k in 0 until otherLanguageGroups.length()) groupsJson.put(otherLanguageGroups.get(k))
            json.put("IngredientsNew", groupsJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // groups was changed in place, so the adapter that shares this list only needs a notify.
        adapter.notifyDataSetChanged()
        try {
            val file =
                File(context.applicationInfo.dataDir, "shoplist.json")
            file.delete()
            val fOut = FileOutputStream(file)
            val myOutWriter = OutputStreamWriter(fOut)
            myOutWriter.write(json.toString())
            //Save to database
            if (user != null) {
                // As in removeCheckedItems, the flag makes the listener skip the echo of this
                // write.
                isPendingSave = true
                ingredientsRef.setValue(json.toString())
            }
            myOutWriter.close()
        } catch (e: Throwable) {
            RecipeMarks().showSnackbar(
                requireActivity().findViewById(R.id.snackbarAnchor),
                "Exception: $e"
            )
        }

        RecipeMarks().showSnackbar(
            requireActivity().findViewById(R.id.snackbarAnchor),
            getText(R.string.removedMessage) as String
        )

        if (groups.isNotEmpty()) {
            binding.emptyView.visibility = View.INVISIBLE
            binding.listContainer.visibility = View.VISIBLE
            HomeActivity.shareShoppingItem.isVisible = true
        } else { //Empty view
            binding.emptyView.visibility = View.VISIBLE
            binding.listContainer.visibility = View.GONE
            HomeActivity.appBarLayout!!.setExpanded(true, true)
            HomeActivity.shareShoppingItem.isVisible = false
        }
        // Items checked in the other groups stay checked and removable.
        checkedCount = countChecked()
        binding.removeCheckedButton.visibility = if (checkedCount > 0) View.VISIBLE else View.INVISIBLE
    }


    /**
     * Rebuilds the three lists from the file and keeps groups for the other language aside. If the
     * ingredients are unchanged, it keeps the old lists and their checks. It also toggles the
     * empty view.
     */
    fun loadShoppingList() {
        //Read shopping List
        previousGroups = groups
        previousIngredients = ingredients
        previousChecks = checks
        json = JSONObject()
        groupsJson = JSONArray()
        json = ShoppingListFile(context).readJson()
        otherLanguageGroups = JSONArray()
        groups = arrayListOf<HashMap<String, String>>() //Group
        ingredients = arrayListOf<ArrayList<HashMap<String, String>>>() //Ingredients
        checks = arrayListOf<ArrayList<HashMap<String, Boolean>>>() //Checkboxes states

        try {
            // A missing key or malformed entry throws JSONException. Groups parsed before the
            // error stay in the lists, and the rest are skipped.
            groupsJson = json.getJSONArray("IngredientsNew")
            var ingrJson: JSONObject
            var ingredient: String
            var index = 0
            for (i in 0 until groupsJson.length()) {
                ingrJson = groupsJson.getJSONObject(i)
                val groupJSON = ingrJson.names()
                index = 0
                // Each group object is expected to hold one name, the recipe number; only its
                // first name is used.
                var group = groupJSON!!.get(index).toString()
                // The listed language codes map to "ru" and everything else to "en".
                val lang = if (listOf("ru", "uk", "kk", "az", "be", "ka", "ky", "hy").contains(ArrayStore.currentLanguage)) "ru" else "en"

                var allowNumber = false
                //Check if current locale language match the number
                if ((lang == "en" && group.startsWith("5")) || (lang == "ru" && group.startsWith("0"))) {
                    allowNumber = true
                }

                if (allowNumber) {
                    var groupMap = HashMap<String, String>()
                    groupMap["number"] = group //Name
                    groups.add(groupMap)
                    var ingrArray = ingrJson.getJSONArray(group)
                    var ingredientList = arrayListOf<HashMap<String, String>>()
                    var checkList = arrayListOf<HashMap<String, Boolean>>()
                    for (j in 0 until ingrArray.length()) {
                        ingrJson = ingrArray.getJSONObject(j)
                        var ingrMap = HashMap<String, String>()
                        ingredient = ingrJson.getString(j.toString())
                        ingrMap["ingredient"] = ingredient
                        ingredientList.add(ingrMap) //Ingredients
                        var checkMap = HashMap<String, Boolean>()
                        // Every item read from the file starts unchecked; checks survive only
                        // through the comparison below.
                        checkMap["check"] = false
                        checkList.add(checkMap) //Checkboxes
                    }
                    ingredients.add(ingredientList) //Add ingredients list for group
                    checks.add(checkList) //Add checkboxes list for group
                } else {
                    // Kept as the original JSON object so the remove methods can append it
                    // unchanged when rewriting the file.
                    otherLanguageGroups.put(ingrJson)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Content comparison of the nested lists and maps, looking at ingredients only. If nothing
        // changed, the previous lists return with their check states; if any ingredient differs,
        // every item starts unchecked.
        if (ingredients == previousIngredients) {
            groups = previousGroups
            ingredients = previousIngredients
            checks = previousChecks
        }
        if (groups.isNotEmpty()) {
            binding.emptyView.visibility = View.INVISIBLE
            binding.listContainer.visibility = View.VISIBLE
            HomeActivity.shareShoppingItem.isVisible = true
        } else { //Empty view
            binding.emptyView.visibility = View.VISIBLE
            binding.listContainer.visibility = View.GONE
            HomeActivity.appBarLayout!!.setExpanded(true, true)
            HomeActivity.shareShoppingItem.isVisible = false
        }

    }

    /**
     * Keys must match those read in restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("group", groups)
        outState.putSerializable("ingredients", ingredients)
        outState.putSerializable("check", checks)
    }

    /**
     * Groups come from groupList, while children and check states are read from the fragment's
     * ingredients and checks. groupList must be the same list object as groups, or the counts and
     * indices drift apart.
     */
    inner class IngredientsAdapter(
        private val context: Context,
        private val groupList: ArrayList<HashMap<String, String>>,
    ) : BaseExpandableListAdapter() {

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return ingredients[groupPosition][childPosition]
        }

        /**
         * Ids are plain positions, matching hasStableIds returning false, since removals shift
         * positions.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(
            groupPosition: Int, childPosition: Int, isLastChild: Boolean,
            convertView: View?, parent: ViewGroup
        ): View {
            // A fresh binding is inflated on every call and convertView is not used, so each row
            // is built from the current lists.
            val binding = IngredientItemBinding.inflate(layoutInflater)
            val view = binding.root
            //Get checkbox states
            if (checks[groupPosition][childPosition].getValue("check")) {
                binding.checkImage.setImageResource(R.drawable.checkboxChecked)
            } else {
                binding.checkImage.setImageResource(R.drawable.checkboxUnchecked)
            }
            //CheckBox button
            val checkBox = binding.checkButton
            checkBox.setOnClickListener {
                val checkMap = HashMap<String, Boolean>()
                // The positions were captured when the row was built; this check skips the click
                // if a removal has since made them out of range.
                if (groupPosition < checks.size && childPosition < checks[groupPosition].size) {
                    if (checks[groupPosition][childPosition].getValue("check")) {
                        binding.checkImage.setImageResource(R.drawable.checkboxUnchecked)
                        checkMap["check"] = false
                        // The row's map is replaced with a new one rather than edited in place.
                        checks[groupPosition][childPosition] = checkMap
                        // The count is adjusted by one per click, and the remove button hides when
                        // it reaches zero.
                        setCheckedCount(getCheckedCount() - 1)
                        if (getCheckedCount() == 0) requireBinding().removeCheckedButton.visibility = View.INVISIBLE
                    } else {
                        binding.checkImage.setImageResource(R.drawable.checkboxChecked)
                        checkMap["check"] = true
                        checks[groupPosition][childPosition] = checkMap
                        setCheckedCount(getCheckedCount() + 1)
                        if (requireBinding().removeCheckedButton.visibility != View.VISIBLE)
                            requireBinding().removeCheckedButton.visibility = View.VISIBLE
                    }
                }
            }
            //Ingredient name in current child
            val txt = binding.ingredientText
            var ingredient = ingredients[groupPosition][childPosition]["ingredient"].toString()
            txt.text = ingredient
            return view
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return ingredients[groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groupList[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groupList.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
            groupPosition: Int, isExpanded: Boolean, convertView: View?,
            parent: ViewGroup
        ): View {
            val binding = GroupItemBinding.inflate(layoutInflater)
            val view = binding.root

            // Gives the row its own click handler first; it is replaced below only when a matching
            // recipe is found.
            view.setOnClickListener { }
            // The first group shows no divider above it.
            if (groupPosition == 0) binding.divider.visibility = View.GONE

            //Get recipe when clicks on group
            var recipeNumber = ""
            // Fills the shared recipe store on demand, since titles, images and navigation below
            // all depend on it.
            if (ArrayStore.recipes.isEmpty()) {
                ArrayStore.setRecipes(RecipeListLoader(context).loadRecipes())
            }
            val count = ArrayStore.recipes.size
            for (i in 0 until count) {
                // Matches by formatting each recipe's number the same way the group key was
                // stored, and stops at the first match.
                if (RecipeMarks().formatRecipeNumber(ArrayStore.recipes[i].number.toString()) == groupList[groupPosition]["number"].toString()) {
                    recipeNumber = ArrayStore.recipes[i].number.toString()
                    ImageLoader().loadImage(
                        recipeNumber,
                        binding.imageRecipe,
                        requireActivity(),
                        256,
                        resources.getDimension(R.dimen.recipeImageSize).toInt()
                    )
                    view.setOnClickListener {
                        (activity as HomeActivity).openRecipe(ArrayStore.recipes[i].numArray)
                    }
                    binding.recipeTitle.text = ArrayStore.recipes[i].title
                    break
                }
            }


            binding.deleteButton.setOnClickListener {
                // Uses the position captured when this row was built; after the removal the list
                // is redrawn, so rows get their new positions.
                removeGroupAndSave(groupPosition)
            }
            return view
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        override fun areAllItemsEnabled(): Boolean {
            return false;
        }
    }

    fun getCheckedCount(): Int {return checkedCount}

    /**
     * Counts entries whose "check" is true across all groups; a missing key throws instead of
     * counting as false.
     */
    private fun countChecked(): Int = checks.sumOf { group -> group.count { it.getValue("check") } }

    fun setCheckedCount(count: Int) {checkedCount = count}

    companion object {
        /**
         * Logs a fixed line, then starts the activity from the given fragment only when the intent
         * is not null.
         */
        fun safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(f :Fragment ,intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) return
            f.startActivity(intent)
        }
    }
}
