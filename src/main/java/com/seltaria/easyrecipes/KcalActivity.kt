/*
 * Shows a searchable nutrition table. Rows come from KcalTableLoader as JSON and are parsed into
 * NutritionInfo, and the list shows protein, fat, carbs and kcal for each recipe name. Typing in
 * the toolbar search view refills filteredItems in place with a case-insensitive substring match,
 * then tells the adapter, which holds that same list, to redraw. The search term survives
 * recreation through the "findText" state entry and can also arrive through an ACTION_SEARCH
 * intent. The banner is skipped when the skip_ads resource is set, and hidden for users whose
 * shared premium or reward preferences mark them ad-free.
 */
package com.seltaria.easyrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import databinding.KcalBinding
import databinding.ResultItemBinding
import org.json.JSONArray
import java.util.concurrent.TimeUnit

class KcalActivity : AppCompatActivity() {
    /**
     * Preference file and key shared with HomeActivity's ad-free marker; the reward file uses the
     * same key name.
     */
    private val premiumKey = "premium"
    private val numbersKey = "numbers"

    private lateinit var binding: KcalBinding



    private var searchText = ""
    private var searchView: SearchView? = null

    private lateinit var jsonArray: JSONArray
    /**
     * allItems keeps the whole table. filteredItems is the list handed to the adapter, so after
     * setupRecycler it must be refilled in place and never reassigned.
     */
    private var allItems = ArrayList<NutritionInfo>()
    private var filteredItems = ArrayList<NutritionInfo>()
    private lateinit var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>

    /**
     * True when the stored reward time is under a day old. Example: a reward stored 23 hours ago
     * gives true; at 24 hours the difference equals the limit and gives false. A value of one
     * character or less counts as no reward.
     */
    private fun hasRecentReward(): Boolean {
        val currentTime = System.currentTimeMillis()
        val sharedPref = getSharedPreferences("reward", MODE_PRIVATE)
        val rewardExpiration = if (sharedPref.contains(numbersKey))
            sharedPref.getString(numbersKey, "")
        else
            ""
        return rewardExpiration!!.length > 1 && (currentTime - rewardExpiration.toLong() < TimeUnit.DAYS.toMillis(
            1
        ))
    }

    /**
     * Expands the search field permanently and styles its text, hint and plate. Because the query
     * is set before the text listener is attached, setting it does not run filterItems while
     * allItems is still empty.
     */
    private fun setupSearchView() {
        val searchItem = binding.toolbar.menu.findItem(R.id.action_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        searchItem?.let {
            searchView = it.actionView as SearchView
            searchView?.run {
                setBackgroundColor(ContextCompat.getColor(this@KcalActivity, R.color.search_background))
                val searchEditText = findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
                searchEditText.setHintTextColor(ContextCompat.getColor(this@KcalActivity, R.color.search_hint_text))
                searchEditText.setTextColor(ContextCompat.getColor(this@KcalActivity, R.color.search_text))
                searchEditText.textSize = 16f
                searchEditText.typeface = ResourcesCompat.getFont(this@KcalActivity, R.font.app_font)
                it.expandActionView()
                // restoreState runs first in onCreate, so a recreated screen shows its term here.
                if (searchText.isNotEmpty())
                    setQuery(searchText, false)
                // Lifts the default width cap so the field can span the whole toolbar.
                maxWidth = Integer.MAX_VALUE
                queryHint = getText(R.string.search_hint)
                findViewById<View>(androidx.appcompat.R.id.search_plate).setBackgroundColor(ContextCompat.getColor(this@KcalActivity, R.color.search_background))


                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Filters on every keystroke rather than on submit, and stores the term so
                    // onSaveInstanceState can keep it.
                    override fun onQueryTextChange(newText: String): Boolean {
                        searchText = newText
                        filterItems(newText)
                        return false
                    }

                    override fun onQueryTextSubmit(query: String): Boolean {
                        return false
                    }
                })
            }
        }

        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
    }

    /**
     * Premium users get an INVISIBLE banner that is never loaded; it still takes up its layout
     * space.
     */
    private fun loadAds() {
        val isPremium = isPremiumUser()
        if (isPremium) {
            binding.adView.setVisibility(View.INVISIBLE)
        } else {

            binding.adView.loadAd(AdRequest.Builder().build())
        }
    }

    private fun setupRecycler() {
        binding.recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        binding.recyclerView.setLayoutManager(layoutManager)
        // The adapter keeps this exact list object, which is why filterItems works by clearing and
        // refilling it.
        adapter = SearchResultAdapter(filteredItems)
        binding.recyclerView.setAdapter(adapter)
    }

    /**
     * Counts as premium when the "premium" marker is non-empty or a reward is less than a day old,
     * the same rule HomeActivity uses to hide its banners.
     */
    private fun isPremiumUser(): Boolean {
        var premiumSubscription = getSharedPreferences(premiumKey, MODE_PRIVATE).let {
            if (it.contains(numbersKey))
                it.getString(numbersKey, "")
            else
                ""
        }!!
        if (premiumSubscription.isEmpty()) {

            if (hasRecentReward())
                premiumSubscription = "1"
        }
        return premiumSubscription.isNotEmpty()
    }

    private fun restoreState(savedInstanceState: Bundle) {
        searchText = savedInstanceState.getString("findText", "")
    }

    private fun setupToolbar() {
        binding.toolbar.setTitleTextAppearance(this, R.style.toolbar_title)
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }





    /**
     * Applies ArrayStore.fontScale only when it is above 0. The default -1 keeps the system scale.
     */
    override fun attachBaseContext(context: Context?) {
        if (ArrayStore.fontScale > 0) {
            val configuration = context?.resources?.configuration
            if (configuration != null) {
                configuration.fontScale = ArrayStore.fontScale
                val newContext = context!!.createConfigurationContext(configuration)
                super.attachBaseContext(newContext)
            } else {
                super.attachBaseContext(context)
            }
        } else {
            super.attachBaseContext(context)
        }
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = KcalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        savedInstanceState?.let { restoreState(it) }
        setupSearchView()
        // The table is loaded after the search view is set up, and the list is filled before
        // setupRecycler hands it to the adapter.
        jsonArray = KcalTableLoader(this).load()
        allItems = NutritionInfo.parseList(jsonArray)
        if (searchText.isEmpty()) {
            // A second parse gives filteredItems its own list. Clearing it in filterItems then
            // never empties allItems.
            filteredItems = NutritionInfo.parseList(jsonArray)
        } else {
            filterItems(searchText)
        }
        val skipADS = resources.getBoolean(R.bool.skip_ads)
        if (skipADS) {

        } else
            loadAds()
        setupRecycler()
        // Hides the keyboard if a view has focus, then closes the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (currentFocus != null)
                    imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                finish()
            }
        })
    }

    override fun onDestroy() {
        binding.adView.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            // setQuery with submit false fires the text listener, which filters the list. With no
            // search view yet, nothing happens.
            searchView?.setQuery(query, false)
        }
    }

    override fun onPause() {
        binding.adView.pause()
        super.onPause()

    }


    override fun onResume() {
        super.onResume()
        binding.adView.resume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("findText", searchText)
    }

    /**
     * Example: "Soup" matches "Chicken soup" because both sides are lowercased, and an empty term
     * matches every row. The adapter check covers the restored search that onCreate filters before
     * setupRecycler runs.
     */
    fun filterItems(findText: String) {
        filteredItems.clear()
        for (i in allItems.indices)
            if (allItems[i].recipeName.lowercase().contains(findText.lowercase(), false))
                filteredItems.add(allItems[i])
        // A restored search is filtered in onCreate before the adapter exists
        if (::adapter.isInitialized)
            adapter.notifyDataSetChanged()
    }

    inner class SearchResultAdapter(private val items: ArrayList<NutritionInfo>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            val binding = ResultItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return ResultViewHolder(binding)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as ResultViewHolder, position)
        }

        fun bindItem(holder: ResultViewHolder, position: Int) {
            holder.binding.nameText.text = items!![position].recipeName
            holder.binding.proteinText.text = items[position].protein
            holder.binding.fatText.text = items[position].fat
            holder.binding.carbsText.text = items[position].carbs
            holder.binding.kcalText.text = items[position].kcal
        }

        override fun getItemCount(): Int {
            // A null or empty list reports 0 rows.
            return items?.let { if (it.isNotEmpty()) it.size else 0 } ?: 0

        }

        inner class ResultViewHolder(val binding: ResultItemBinding) :
            RecyclerView.ViewHolder(binding.root)
    }
}
