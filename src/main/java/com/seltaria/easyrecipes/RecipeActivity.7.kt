package com.seltaria.easyrecipes

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.firebase.database.DatabaseReference
import com.yandex.mobile.ads.interstitial.InterstitialAd
import common.R
import databinding.ActivityBinding
import databinding.AnimationViews
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class RecipeActivity : AppCompatActivity() {
    private lateinit var interstitialAd: InterstitialAd
    private lateinit var moreRecipes: ArrayList<Int>
    private var adapter: RecyclerView.Adapter<*>? = null
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var mSettings: SharedPreferences
    private lateinit var preferences: SharedPreferences
    private lateinit var menuItem: MenuItem
    private lateinit var appContext: Context
    private var hasLoadedData = false
    private lateinit var binding: ActivityBinding
    private var wishlistRef: DatabaseReference? = null

    // AppLovin МАкс
    private var maxInterstitialAd: MaxInterstitialAd? = null
    private var adView: MaxAdView? = null

    private val filter: String
    private val bodyKey: String
    private val category: String
    private val appTitle: String
    private val bookmarksFileName: String
    private val recipeKey: String
    private val requestCode: Int
    private var bookmarksData: String? = null
    private lateinit var counterKey: String
    private lateinit var imageUrl: String
    private val favorites: ArrayList<Any>
    private lateinit var recipeId: String
    private lateinit var recipeTitle: String
    private lateinit var recipeImage: String
    private lateinit var recipeName: String
    private lateinit var ingredientsJson: JSONArray

        /**
         * Rows are laid out as one header at 0, the items, then a footer at itemCount - 2 and a
         * more-recipes row at itemCount - 1.
         */
        inner class RecipeAdapter : RecyclerView.Adapter<RecipeViewHolder>() {

            private val HeaderViewType: Int
            val headerViewType: Int
                get() = HeaderViewType

            private val FooterViewType: Int
            val footerViewType: Int
                get() = FooterViewType

            private val MoreViewType: Int
            val moreViewType: Int
                get() = MoreViewType

            /**
             * With 4 items, itemCount is 7: header 0, items 1 to 4, footer 5, more-recipes row 6.
             */
            override fun getItemViewType(position: Int): Int {
                return if (position == 0) {
                    headerViewType
                } else if (position == itemCount - 2) {
                    footerViewType
                } else if (position == itemCount - 1) {
                    moreViewType
                } else {
                    super.getItemViewType(position)
                }
            }

            private val items: ArrayList<Any?>?
            override fun getItemCount(): Int {

                // A null or empty list still gives 3 rows, so the header, footer and more-recipes
                // row always exist.
                return if (items == null) 3 else if (items.isNotEmpty()) items.size + 3 else 3
            }

            private fun onMoreRecipeClick(position: Int) {
                // The first two entries of moreRecipes have their own handlers, so position 0 here
                // maps to moreRecipes[2].
                loadRecipe(ArrayStore.recipes[moreRecipes[position + 2]].numArray)
            }

            private fun onShareClick() {
                showShareDialog()
            }

            /**
             * Toggles a more-recipes entry in the wishlist. In memory each formatted number is
             * followed by '*', while the saved and synced copy has no separators.
             */
            private fun onMoreRecipeWishlistClick(wishlist: Ref.ObjectRef<String>, position: Int, views: AnimationViews) {
                val editor = mSettings.edit()
                // The check looks for the formatted number without its '*', so it matches the
                // stored and in-memory forms alike.
                if (wishlist.element.contains(RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[position + 2]].number.toString()))) {
                    // A negative speed plays the heart animation backwards at four times normal
                    // speed, undoing the "added" state.
                    views.favoriteItem.speed = -4f
                    views.favoriteItem.playAnimation()
                    views.favoriteItem.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                        PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.colorGrey), PorterDuff.Mode.SRC_ATOP)
                    }
                    // Removing the number together with its trailing '*' keeps the remaining
                    // in-memory entries separated.
                    wishlist.element = wishlist.element.replace(
                        RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[position + 2]].number.toString()) + "*",
                        ""
                    )
                    // The stored copy drops the '*' separators kept in memory
                    val updated = wishlist.element.replace("*", "")
                    bookmarksData = updated
                    editor.putString(filter, updated)
                    // apply() writes the preferences in the background, so the new value is not on
                    // disk when this returns.
                    editor.apply()
                    RecipeMarks().logRecipeEvent("dell_from_wishlist", "recipe", "dell_from_wishlist")
                    // With no remote reference, the change is saved only to local preferences and
                    // bookmarksData.
                    if (wishlistRef != null) {
                        wishlistRef!!.setValue(updated)
                    }
                    RecipeMarks().showSnackbar(
                        binding.mainLayout,
                        getText(R.string.remove_from_favorite_mess) as String
                    )
                } else {
                    views.favoriteItem.speed = 4f
                    views.favoriteItem.playAnimation()
                    views.favoriteItem.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                        PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.colorRed), PorterDuff.Mode.SRC_ATOP)
                    }
                    // The saved value is built from the list before this number is appended to
                    // memory. The number is added without a '*', matching the separator-free
                    // stored form.
                    val updated = wishlist.element.replace("*", "") +
                        RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[position + 2]].number.toString())
                    bookmarksData = updated
                    editor.putString(filter, updated)
                    editor.apply()
                    RecipeMarks().logRecipeEvent("add_to_wishlist", "recipe", "add_to_wishlist")
                    if (wishlistRef != null) {
                        wishlistRef!!.setValue(updated)
                    }
                    // The in-memory copy is updated only after saving, and it gets the '*'
                    // separator the saved copy lacks.
                    wishlist.element = wishlist.element +
                        RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[position + 2]].number.toString()) + "*"
                    RecipeMarks().showSnackbar(
                        binding.mainLayout,
                        getText(R.string.add_favorite_mess) as String
                    )
                }
            }

            private fun onPrintClick() {
                printRecipe()
            }

            private fun onVideoClick() {
                openVideo()
            }

            private fun onIngredientClick(position: Int, holder: RecipeViewHolder) {
                // selectedItems must already hold an entry for this position, or the !! fails.
                if (selectedItems[position]!!) {
                    holder.icon!!.setImageResource(R.drawable.ic_make_up)
                    selectedItems.put(position, false)
                    RecipeMarks().showSnackbar(
                        binding.mainLayout,
                        getString(R.string.is_unseelect)
                    )
                    updateSelectedIngredients()
                    // The footer row is rebound so it reflects the updated ingredient selection.
                    notifyItemChanged(itemCount - 2)
                } else {
                    holder.icon!!.setImageResource(R.drawable.ic_done)
                    selectedItems.put(position, true)
                    RecipeMarks().showSnackbar(
                        binding.mainLayout,
                        getString(R.string.is_select)
                    )
                    updateSelectedIngredients()
                    notifyItemChanged(itemCount - 2)
                }
            }

            private fun onImageClick(holder: RecipeViewHolder) {
                openImage(holder.image)
            }

            private fun onTimerClick() {
                openTimer()
            }

            private fun onStepsClick(holder: RecipeViewHolder) {
                openSteps(holder.steps)
            }

            private fun onTimerButtonClick() {
                openTimer()
            }

            private fun onRateClick() {
                rateRecipe()
            }

            private fun onCategoryClick() {
                RecipeMarks().logRecipeEvent("open_category_from_recipe", "category", "open_category_from_recipe")
                val intent = Intent(this@RecipeActivity, CategoryActivity::class.java)
                // The category screen opens on this recipe's category, and the "isVisible" flag is
                // set to false.
                intent.putExtra("num", recipe[0].category)
                intent.putExtra("isVisible", false)
                startActivitySafely(this@RecipeActivity, intent)
            }

            private fun onCopyClick() {
                copyIngredients()
            }

            private fun onShoppingListClick() {
                openShoppingList()
            }

            /**
             * Handles moreRecipes[0]. onSecondMoreRecipeClick covers index 1, and
             * onMoreRecipeClick starts at index 2.
             */
            private fun onFirstMoreRecipeClick() {
                loadRecipe(ArrayStore.recipes[moreRecipes[0]].numArray)
            }

            private fun onCommentsClick() {
                openComments()
            }

            /**
             * Same toggle as onMoreRecipeWishlistClick, but fixed to moreRecipes[0] and its
             * favoriteFirst animation.
             */
            private fun onFirstMoreRecipeWishlistClick(wishlist: Ref.ObjectRef<String>, views: AnimationViews) {
                val editor = mSettings.edit()
                if (wishlist.element.contains(RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[0]].number.toString()))) {
                    views.favoriteFirst.speed = -4f
                    views.favoriteFirst.playAnimation()
                    views.favoriteFirst.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                        PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.colorGrey), PorterDuff.Mode.SRC_ATOP)
                    }
                    wishlist.element = wishlist.element.replace(
                        RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[0]].number.toString()) + "*",
                        ""
                    )
                    val updated = wishlist.element.replace("*", "")
                    bookmarksData = updated
                    editor.putString(filter, updated)
                    editor.apply()
                    RecipeMarks().logRecipeEvent("dell_from_wishlist", "recipe", "dell_from_wishlist")
                    if (wishlistRef != null) {
                        wishlistRef!!.setValue(updated)
                    }
                    RecipeMarks().showSnackbar(
                        binding.mainLayout,
                        getText(R.string.remove_from_favorite_mess) as String
                    )
                } else {
                    // A positive speed plays the animation forwards, and the red tint marks the
                    // recipe as saved.
                    views.favoriteFirst.speed = 4f
                    views.favoriteFirst.playAnimation()
                    views.favoriteFirst.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                        PorterDuffColorFilter(ContextCompat.getColor(appContext, R.color.colorRed), PorterDuff.Mode.SRC_ATOP)
                    }
                    val updated = wishlist.element.replace("*", "") +
                        RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[0]].number.toString())
                    bookmarksData = updated
                    editor.putString(filter, updated)
                    editor.apply()
                    RecipeMarks().logRecipeEvent("add_to_wishlist", "recipe", "add_to_wishlist")
                    if (wishlistRef != null) {
                        wishlistRef!!.setValue(updated)
                    }
                    wishlist.element = wishlist.element +
                        RecipeMarks().formatRecipeNumber(ArrayStore.recipes[moreRecipes[0]].number.toString()) + "*"
                    RecipeMarks().showSnackbar(
                        binding.mainLayout,
                        getText(R.string.add_favorite_mess) as String
                    )
                }
            }

            private fun onSecondMoreRecipeClick() {
                loadRecipe(ArrayStore.recipes[moreRecipes[1]].numArray)
            }

        }
    }
