package com.seltaria.easyrecipes

import android.content.Context
import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.AppColors
import app.recipe.ui.StringRes
import com.google.firebase.database.DatabaseReference
import com.yandex.mobile.ads.interstitial.InterstitialAd
import databinding.ActivityBinding
import databinding.AnimationViews
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import E.b_2
import r.x_2
import w.e_2
import java.util.ArrayList

class RecipeActivity : AppCompatActivity() {
    private val counterKey = ""
    private val category = ""
    private val favorites = ArrayList<String>()
    private lateinit var mSettings: SharedPreferences
    private var preferences: SharedPreferences? = null
    private lateinit var appContext: Context
    private lateinit var binding: ActivityBinding
    /**
     * When this is null, wishlist changes are kept only in mSettings and nothing is written
     * remotely.
     */
    private var favoritesRef: DatabaseReference? = null
    private var recipeTitle: String? = null
    private var interstitialAd: InterstitialAd? = null
    private var jsonArray: JSONArray? = null

    /**
     * Holds indexes into ArrayStore.getRecipes(). The adapter reads slots 2 and 3 and caller-given
     * positions, so it must be assigned and long enough before any toggle or open handler runs, or
     * the access throws.
     */
    private lateinit var moreRecipes: ArrayList<Int>

    private var layoutManager: LinearLayoutManager? = null
    private var adapter: RecyclerView.Adapter<*>? = null

    // Adapter of the recipe screen: wishlist toggles, colour filters for the wishlist
    // animations and click handlers of its items.
    inner class RecipeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val footerResId: Int = R.layout.recipe_footer_unity_b
        private val firstIndex = 0

        /**
         * Every filter factory ignores frameInfo and builds a fresh filter from the current colour
         * resource. SRC_ATOP tints only pixels already drawn, so the animation keeps its alpha
         * shape.
         */
        private fun createSelectedFilter(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        /**
         * Both refresh handlers ignore the view and only show the tip dialog.
         */
        private fun onRefreshClick(activity: RecipeActivity, view: View) {
            activity.showTipDialog()
        }

        private fun createUnselectedFilterB(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createSelectedFilterB(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createSelectedFilterOnPlay(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createUnselectedFilterOnPlay(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        // Adds or removes the recipe at moreRecipes[2] in the '*'-separated wishlist and syncs it.
        private fun toggleWishlistAt2(
            activity: RecipeActivity,
            ref: Ref.ObjectRef<String>,
            animationViews: AnimationViews,
            view: View
        ) {
            // The in-memory ref keeps each entry followed by '*', while the saved and synced value
            // has every '*' stripped. Example: with ref "A*B*" and this recipe formatting to "A",
            // removal leaves ref "B*" and saves "B". Adding "C" to ref "A*" saves "AC" and leaves
            // ref "A*C*".
            val editor = activity.mSettings.edit()
            // Membership is a plain substring test on the formatted number, without the trailing
            // '*'.
            if (ref.element.contains(
                    RecipeMarks().formatRecipeNumber(
                        ArrayStore.getRecipes()[activity.moreRecipes[2]].number.toString()
                    )
                )
            ) {
                // Removal plays at speed -4 and adding at 4; the sign is the only difference
                // between the two runs.
                animationViews.secondWishlistButton.speed = -4.0f
                animationViews.secondWishlistButton.G()
                // The removal branch passes the selected-colour filter, and the adding branch
                // passes the unselected one.
                animationViews.secondWishlistButton.t(
                    e_2("**"),
                    x_2.K
                ) { frameInfo -> createSelectedFilterOnPlay(activity, frameInfo) }
                val cacheTitle = ref.element as String
                // Removing the number together with its '*' drops the separator as well, so ref
                // keeps exactly one '*' per entry.
                val string = cacheTitle.replace(
                    RecipeMarks().formatRecipeNumber(
                        ArrayStore.getRecipes()[activity.moreRecipes[2]].number.toString()
                    ) + "*", "", false
                )
                ref.element = string
                // Separators are stripped only from the copy that is persisted. ref keeps them for
                // later contains and replace calls.
                val recipeTitle = string.replace("*", "", false)
                activity.recipeTitle = recipeTitle
                editor.putString(activity.counterKey, recipeTitle)
                // apply() commits to disk asynchronously, but later reads of mSettings see the new
                // value at once.
                editor.apply()
                RecipeMarks().logRecipeEvent(
                    "dell_from_wishlist",
                    "recipe",
                    "dell_from_wishlist"
                )
                // Local prefs are written in either case; the remote copy is updated only when
                // favoritesRef is set.
                if (activity.favoritesRef != null) {
                    val wishlistRef = activity.favoritesRef
                    wishlistRef!!.setValue(recipeTitle)
                }
                RecipeMarks().showSnackbar(activity.binding.mainLayout, activity.getText(StringRes.removedFromWishlist) as String)
                // Without this return the add path below would run and re-add the recipe just
                // removed.
                return
            }
            animationViews.secondWishlistButton.speed = 4.0f
            animationViews.secondWishlistButton.G()
            animationViews.secondWishlistButton.t(
                e_2("**"),
                x_2.K
            ) { frameInfo -> createUnselectedFilterOnPlay(activity, frameInfo) }
            val cacheTitle2 = ref.element as String
            val replace = cacheTitle2.replace("*", "", false)
            // Built from ref before the append below, so the saved value is the old entries plus
            // the new number, with no separators.
            val string2 = replace + RecipeMarks().formatRecipeNumber(
                ArrayStore.getRecipes()[activity.moreRecipes[2]].number.toString()
            )
            activity.recipeTitle = string2
            editor.putString(activity.counterKey, string2)
            editor.apply()
            RecipeMarks().logRecipeEvent(
                "add_to_wishlist",
                "recipe",
                "add_to_wishlist"
            )
            if (activity.favoritesRef != null) {
                val wishlistRef2 = activity.favoritesRef
                wishlistRef2!!.setValue(string2)
            }
            // Appended only after saving, so the '*' separator exists only in memory.
            ref.element =
                ref.element.toString() + RecipeMarks().formatRecipeNumber(
                    ArrayStore.getRecipes()[activity.moreRecipes[2]].number.toString()
                ) + "*"
            RecipeMarks().showSnackbar(
                activity.binding.mainLayout,
                activity.getText(StringRes.addedToWishlist) as String
            )
        }

        // Adds or removes the recipe at moreRecipes[position] in the '*'-separated wishlist and syncs it.
        private fun toggleWishlistAt(
            activity: RecipeActivity,
            ref: Ref.ObjectRef<String>,
            position: Int,
            animationViews: AnimationViews,
            view: View
        ) {
            // Same steps as toggleWishlistAt2, but on wishlistButton and the caller's position,
            // which must be a valid index into moreRecipes.
            val editor = activity.mSettings.edit()
            if (ref.element.contains(
                    RecipeMarks().formatRecipeNumber(
                        ArrayStore.getRecipes()[activity.moreRecipes[position]].number.toString()
                    )
                )
            ) {
                animationViews.wishlistButton.speed = -4f
                animationViews.wishlistButton.G()
                animationViews.wishlistButton.t(
                    e_2("**"),
                    x_2.K
                ) { frameInfo -> createSelectedFilterOnPlayC(activity, frameInfo) }
                val string =
                    (ref.element as String).replace(
                        RecipeMarks().formatRecipeNumber(
                            ArrayStore.getRecipes()[activity.moreRecipes[position]].number.toString()
                        ) + "*", "", false
                    )
                ref.element = string
                val recipeTitle = string.replace("*", "", false)
                activity.recipeTitle = recipeTitle
                editor.putString(activity.counterKey, recipeTitle)
                editor.apply()
                RecipeMarks().logRecipeEvent(
                    "dell_from_wishlist",
                    "recipe",
                    "dell_from_wishlist"
                )
                if (activity.favoritesRef != null) {
                    val wishlistRef = activity.favoritesRef
                    wishlistRef!!.setValue(recipeTitle)
                }
                RecipeMarks().showSnackbar(
                    activity.binding.mainLayout,
                    activity.getText(StringRes.removedFromWishlist) as String
                )
                return
            }
            animationViews.wishlistButton.speed = 4f
            animationViews.wishlistButton.G()
            animationViews.wishlistButton.t(
                e_2("**"),
                x_2.K
            ) { frameInfo -> createUnselectedFilterOnPlayC(activity, frameInfo) }
            val recipeTitle2 =
                (ref.element as String).replace("*", "", false) + RecipeMarks().formatRecipeNumber(
                    ArrayStore.getRecipes()[activity.moreRecipes[position]].number.toString()
                )
            activity.recipeTitle = recipeTitle2
            editor.putString(activity.counterKey, recipeTitle2)
            editor.apply()
            RecipeMarks().logRecipeEvent(
                "add_to_wishlist",
                "recipe",
                "add_to_wishlist"
            )
            if (activity.favoritesRef != null) {
                val wishlistRef2 = activity.favoritesRef
                wishlistRef2!!.setValue(recipeTitle2)
            }
            ref.element =
                ref.element.toString() + RecipeMarks().formatRecipeNumber(
                    ArrayStore.getRecipes()[activity.moreRecipes[position]].number.toString()
                ) + "*"
            RecipeMarks().showSnackbar(activity.binding.mainLayout, activity.getText(StringRes.addedToWishlist) as String)
        }

        private fun createSelectedFilterOnPlayC(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createUnselectedFilterOnPlayC(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun onRefreshClickAlt(activity: RecipeActivity, view: View) {
            activity.showTipDialog()
        }

        /**
         * Opens the recipe in slot 3 by its numArray; this throws if moreRecipes has fewer than
         * four entries.
         */
        private fun openRecipeAt3(activity: RecipeActivity, view: View) {
            activity.loadRecipe(ArrayStore.getRecipes()[activity.moreRecipes[3]].numArray)
        }

        private fun createSelectedFilterC(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createUnselectedFilterC(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createSelectedFilterOnPlayB(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.selected),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        private fun createUnselectedFilterOnPlayB(
            activity: RecipeActivity, frameInfo: b_2<ColorFilter>
        ): ColorFilter {
            return PorterDuffColorFilter(
                ContextCompat.getColor(activity.appContext, AppColors.unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        }


        // Adds or removes the recipe at moreRecipes[3] in the '*'-separated wishlist and syncs it.
        private fun toggleWishlistAt3(
            activity: RecipeActivity,
            ref: Ref.ObjectRef<String>,
            animationViews: AnimationViews,
            view: View
        ) {
            // Same steps as toggleWishlistAt2, but on thirdWishlistButton and slot 3 of
            // moreRecipes.
            val editor = activity.mSettings.edit()
            if (ref.element.contains(
                    RecipeMarks().formatRecipeNumber(
                        ArrayStore.getRecipes()[activity.moreRecipes[3]].number.toString()
                    )
                )
            ) {
                animationViews.thirdWishlistButton.speed = -4.0f
                animationViews.thirdWishlistButton.G()
                animationViews.thirdWishlistButton.t(
                    e_2("**"),
                    x_2.K
                ) { frameInfo -> createSelectedFilterOnPlayB(activity, frameInfo) }
                val cacheTitle = ref.element as String
                val string = cacheTitle.replace(
                    RecipeMarks().formatRecipeNumber(
                        ArrayStore.getRecipes()[activity.moreRecipes[3]].number.toString()
                    ) + "*", "", false
                )
                ref.element = string
                val recipeTitle = string.replace("*", "", false)
                activity.recipeTitle = recipeTitle
                editor.putString(activity.counterKey, recipeTitle)
                editor.apply()
                RecipeMarks().logRecipeEvent(
                    "dell_from_wishlist",
                    "recipe",
                    "dell_from_wishlist"
                )
                if (activity.favoritesRef != null) {
                    val wishlistRef = activity.favoritesRef
                    wishlistRef!!.setValue(recipeTitle)
                }
                RecipeMarks().showSnackbar(activity.binding.mainLayout, activity.getText(StringRes.removedFromWishlist) as String)
                return
            }
            animationViews.thirdWishlistButton.speed = 4.0f
            animationViews.thirdWishlistButton.G()
            animationViews.thirdWishlistButton.t(
                e_2("**"),
                x_2.K
            ) { frameInfo -> createUnselectedFilterOnPlayB(activity, frameInfo) }
            val cacheTitle2 = ref.element as String
            val replace = cacheTitle2.replace("*", "", false)
            val string2 = replace + RecipeMarks().formatRecipeNumber(
                ArrayStore.getRecipes()[activity.moreRecipes[3]].number.toString()
            )
            activity.recipeTitle = string2
            editor.putString(activity.counterKey, string2)
            editor.apply()
            RecipeMarks().logRecipeEvent(
                "add_to_wishlist",
                "recipe",
                "add_to_wishlist"
            )
            if (activity.favoritesRef != null) {
                val wishlistRef2 = activity.favoritesRef
                wishlistRef2!!.setValue(string2)
            }
            ref.element =
                ref.element.toString() + RecipeMarks().formatRecipeNumber(
                    ArrayStore.getRecipes()[activity.moreRecipes[3]].number.toString()
                ) + "*"
            RecipeMarks().showSnackbar(
                activity.binding.mainLayout,
                activity.getText(StringRes.addedToWishlist) as String
            )
        }

        /**
         * position indexes moreRecipes, not the recipe list directly.
         */
        private fun openRecipeAt(activity: RecipeActivity, position: Int, view: View) {
            activity.loadRecipe(ArrayStore.getRecipes()[activity.moreRecipes[position]].numArray)
        }
    }

}
