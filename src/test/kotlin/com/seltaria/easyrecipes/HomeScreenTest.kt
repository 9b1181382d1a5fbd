/*
 * Drives the home screen end to end through its tabs, drawer items, dialogs, back presses and
 * start prompts. It reads results from started intents, shared preferences, the shopping-list file
 * and the Firebase database. The helpers signIn, nav and drawer each act and then idle the looper,
 * started takes the next queued intent, and clickDialog taps views of the newest dialog. Because
 * each step posts work to the looper, checks follow an idle. The tear-down first closes the
 * screens opened through HomeTestKit, then signs out and clears the database, the file and the app
 * locales, so each test starts signed out with no stored data.
 */
package com.seltaria.easyrecipes

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.recyclerview.widget.RecyclerView
import app.recipe.ui.Recipe
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.seltaria.easyrecipes.HomeTestKit.app
import com.seltaria.easyrecipes.HomeTestKit.home
import com.seltaria.easyrecipes.HomeTestKit.idle
import com.seltaria.easyrecipes.HomeTestKit.texts
import com.seltaria.easyrecipes.HomeTestKit.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeScreenTest {
    /**
     * One shared auth instance, used both to sign in and to read the current user's uid for
     * database paths.
     */
    private val auth = FirebaseAuth.getInstance()
    private val shopFile = File(app.applicationInfo.dataDir, "shoplist.json")

    @After
    fun tearDown() {
        HomeTestKit.closeAll()
        auth.signOut()
        FirebaseDatabase.getInstance().reference.removeValue()
        shopFile.delete()
        // An empty locale list undoes the language picked in the language-dialog test.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        idle()
    }

    private fun signIn(name: String = "cook") {
        auth.signInWithEmailAndPassword("$name@mail.example", "secret")
        // Lets the sign-in finish and the screen's listeners react before the test goes on.
        idle()
    }

    private fun nav(home: HomeActivity, id: Int) {
        // Setting the selected id runs the same selection handling as a tap on that tab.
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = id
        idle()
    }

    private fun drawer(home: HomeActivity, position: Int) {
        val slider = home.findViewById<MaterialDrawerSliderView>(R.id.slider)
        // Calls the slider's click listener directly with no view and the item at that adapter
        // position, so positions follow the adapter order.
        slider.onDrawerItemClickListener!!.invoke(null, slider.itemAdapter.getAdapterItem(position), position)
        idle()
    }

    /**
     * Robolectric removes the intent it returns, so successive calls walk through started
     * activities in order and give null once none are left.
     */
    private fun started(home: HomeActivity): Intent = shadowOf(home).nextStartedActivity

    private fun clickDialog(vararg ids: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        ids.forEach { dialog.findViewById<View>(it).performClick() }
        idle()
    }

    /**
     * Null when nothing was ever saved, and an empty string once every favourite has been removed.
     */
    private fun favourites() = app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).getString("numbers", null)

    @Test
    fun homeTabOpensFavouritesAndSharesTheDayRecipeAndOpensMealsCategoriesAndNewRecipes() {
        val home = home(Intent(app, HomeActivity::class.java).putExtra("dayRecipe", 5))
        val rows = home.findViewById<RecyclerView>(R.id.recycleView)
        val day = rows.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(ArrayStore.recipes[5].title, day.findViewById<TextView>(R.id.textTitle).text.toString())
        // The advice shown on the day card must be text that appears in the bundled advice.json.
        assertTrue(app.assets.open("advice.json").reader().readText().contains(day.findViewById<TextView>(R.id.advicetext).text))

        day.findViewById<View>(R.id.cardView).performClick()
        @Suppress("UNCHECKED_CAST")
        assertEquals(500005, (started(home).getSerializableExtra("numRecipe") as ArrayList<Recipe>).single().number)
        day.findViewById<View>(R.id.buttonFavor).performClick()
        idle()
        assertEquals("500005", favourites())
        assertTrue(texts(home.window.decorView).contains("Added to favourites"))
        day.findViewById<View>(R.id.buttonFavor).performClick()
        // The second tap removes the only number, leaving an empty string rather than deleting the
        // key.
        assertEquals("", favourites())
        day.findViewById<View>(R.id.buttonShare).performClick()
        idle()
        // Sharing starts a chooser, and the recipe text sits inside its wrapped EXTRA_INTENT.
        val shared = started(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.startsWith(ArrayStore.recipes[5].title + "\n\nIngredients"))

        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.breakfastButton).performClick()
        assertEquals(100, started(home).getIntExtra("num", -1))
        rows.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.buttonSeeMore).performClick()
        assertEquals(1000, started(home).getIntExtra("num", -1))
        val grid = rows.findViewHolderForAdapterPosition(3)!!.itemView
        val tile = grid.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(2)!!.itemView
        tile.performClick()
        val tileList = started(home)
        assertEquals(2, tileList.getIntExtra("num", -1))
        // listTitle builds the started screen and reads its toolbar, so the list must be titled
        // with the tile's label.
        assertEquals(tile.findViewById<TextView>(R.id.categoryButton).text.toString(), HomeTestKit.listTitle(tileList))
        grid.findViewById<View>(R.id.nameCategory).performClick()
        // No intent is read after this click, so if it queued one, the next started() would return
        // that instead of the search screen.
        idle()
        home.findViewById<View>(R.id.searchGeneral).performClick()
        assertEquals(SearchActivity::class.java.name, started(home).component!!.className)
        home.findViewById<View>(R.id.searchLunch).performClick()
        // The lunch search passes its category as the string "102", not as an int.
        assertEquals("102", started(home).getStringExtra("numCategory"))
        val firstCategory = home.findViewById<ViewGroup>(R.id.categoriesContainer).getChildAt(0).findViewById<TextView>(R.id.categoryButton)
        firstCategory.performClick()
        assertEquals("Search: ${firstCategory.text}", HomeTestKit.listTitle(started(home)))
    }

    @Test
    fun aShareWhoseLinkComesAfterTheTabWasLeftSharesNothing() {
        val home = home(Intent(app, HomeActivity::class.java).putExtra("dayRecipe", 5))
        val day = home.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(1)!!.itemView
        day.findViewById<View>(R.id.buttonShare).performClick()
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navShoppingCart
        // Forces the tab switch to happen before the share work is idled, so the share finishes
        // only after the tab is gone.
        home.supportFragmentManager.executePendingTransactions()
        idle()
        assertEquals(null, shadowOf(home).nextStartedActivity)
    }

    @Test
    fun favouritesTabListsAndRemovesFavouritesAndMadeRecipes() {
        // 000001 is kept for the other language's list; 500005 and 000001 together hold 500000 across their joint.
        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", "500005000001500000").commit()
        app.getSharedPreferences("mymade", Context.MODE_PRIVATE).edit().putString("numbers", "500005000001500000").commit()
        val home = home()
        nav(home, R.id.navFavorites)
        val pages = home.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager.fragments
        val favList = pages.first { it is FavoritesFragment }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Of the three stored numbers, only 500005 and 500000 appear, mapped to recipes 5 and 0,
        // in stored order.
        assertEquals(listOf(ArrayStore.recipes[5].title, ArrayStore.recipes[0].title),
            (0..1).map { favList.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textTitle).text.toString() })
        favList.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        @Suppress("UNCHECKED_CAST")
        assertEquals(500000, (started(home).getSerializableExtra("numRecipe") as ArrayList<Recipe>).single().number)
        favList.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.animationFavorite).performClick()
        idle()
        // Removing the favourite rewrites the string at once, and the list drops to one row.
        assertEquals("500005000001", favourites())
        assertEquals(1, favList.adapter!!.itemCount)

        home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewpager).currentItem = 1
        idle()
        val madeList = pages.first { it is MyRecipesFragment }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The made list is updated in preferences on the click itself, before any idle.
        madeList.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.imageDelete).performClick()
        assertEquals("500005000001", app.getSharedPreferences("mymade", Context.MODE_PRIVATE).getString("numbers", null))
        idle()
        madeList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageDelete).performClick()
        assertEquals("000001", app.getSharedPreferences("mymade", Context.MODE_PRIVATE).getString("numbers", null))
        // Only 000001 remains, which this list does not show, so the empty view appears.
        assertEquals(View.VISIBLE, pages.first { it is MyRecipesFragment }.requireView().findViewById<View>(R.id.emptyView).visibility)
    }

    @Test
    fun mainAndAccountTabsFollowTheSignIn() {
        val home = home()
        nav(home, R.id.navMain)
        // Signed out, the main tab holds a single GuestFragment; signed in, the same tab holds a
        // FavoritesFragment.
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager.fragments.single() is app.recipe.ui.GuestFragment)
        nav(home, R.id.navAccount)
        assertEquals("Sign in", home.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title)
        assertEquals(View.GONE, home.findViewById<View>(R.id.accountLayout).visibility)
        signIn()
        assertEquals("cook", home.findViewById<TextView>(R.id.accountName).text.toString())
        // isShown also requires every ancestor to be visible, so this proves the whole account
        // block is on screen.
        assertTrue(home.findViewById<View>(R.id.accountLayout).isShown)
        home.findViewById<View>(R.id.signOutButton).performClick()
        idle()
        assertEquals(null, auth.currentUser)
        assertEquals(View.GONE, home.findViewById<View>(R.id.accountLayout).visibility)
        signIn()
        nav(home, R.id.navMain)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager.fragments.single() is FavoritesFragment)
    }

    @Test
    fun shoppingCartTabChecksRemovesSharesAndSyncs() {
        shopFile.writeText("""{"IngredientsNew":[{"500001":[{"0":"salt"},{"1":"milk"}]},{"500002":[{"0":"flour"}]}]}""")
        signIn("shopper")
        // Launched through a controller so the same screen can later be paused and resumed.
        val screen = HomeTestKit.launch(Intent(app, HomeActivity::class.java).setAction("shoppingCart"))
        val home = screen.get().also { idle() }
        assertEquals(R.id.navShoppingCart, home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        val list = home.findViewById<android.widget.ExpandableListView>(R.id.ingredientsList)
        // Searches only the rows currently laid out, matching either an ingredient or a group
        // title, and throws if none matches.
        fun row(text: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.ingredientText)?.text == text || it.findViewById<TextView>(R.id.recipeTitle)?.text == text }
        row("salt").findViewById<View>(R.id.checkButton).performClick()
        home.findViewById<View>(R.id.removeCheckedButton).performClick()
        idle()
        // After salt is removed, milk is renumbered from key "1" to "0".
        assertEquals("""{"IngredientsNew":[{"500001":[{"0":"milk"}]},{"500002":[{"0":"flour"}]}]}""", shopFile.readText())
        assertTrue(texts(home.window.decorView).contains("Removed from the shopping list"))

        home.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionShareShopping, 0)
        val shared = started(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        // Each group is shared as its title, a blank line, and each ingredient indented four
        // spaces, followed by a blank line.
        assertEquals("${ArrayStore.recipes[1].title}\n\n    milk\n\n${ArrayStore.recipes[2].title}\n\n    flour\n", shared)

        idle()
        row(ArrayStore.recipes[2].title).findViewById<View>(R.id.deleteButton).performClick()
        idle()
        val saved = """{"IngredientsNew":[{"500001":[{"0":"milk"}]}]}"""
        assertEquals(saved, shopFile.readText())
        // The same JSON reaches both the local file and the signed-in user's IngredientsNew entry
        // in the database.
        assertEquals(saved, HomeTestKit.readDb("IngredientsNew/${auth.currentUser!!.uid}"))

        // Paused and resumed, the list still skips the database event of its own save.
        screen.pause().resume()
        idle()
        val adapter = list.expandableListAdapter
        row("milk").findViewById<View>(R.id.checkButton).performClick()
        home.findViewById<View>(R.id.removeCheckedButton).performClick()
        idle()
        // The identity check fails if the list receives a new adapter after this save.
        assertTrue(adapter === list.expandableListAdapter)
    }

    @Test
    fun selectedTabSurvivesRecreationAndLaunchActionsPreselectTheirTab() {
        // The favorites launch action preselects its tab before any tap.
        val favourites = home(Intent(app, HomeActivity::class.java).setAction("favorites"))
        assertEquals(R.id.navFavorites, favourites.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        val controller = HomeTestKit.launch()
        nav(controller.get(), R.id.navShoppingCart)
        controller.recreate()
        idle()
        assertEquals(R.id.navShoppingCart, controller.get().findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        // After recreation, both the selected tab and the fragment shown come back as the shopping
        // cart.
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ShoppingCartFragment)
    }

    @Test
    fun drawerItemsDoWhatTheirCodeDoes() {
        val home = home()
        drawer(home, 0)
        // Offline, item 0 only shows a notice; online but signed out, it switches to the account
        // tab; signed in, it opens SendRecipeActivity.
        assertTrue(texts(home.window.decorView).contains("No internet connection"))
        HomeTestKit.online()
        drawer(home, 0)
        assertEquals(R.id.navAccount, home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        signIn()
        drawer(home, 0)
        assertEquals(SendRecipeActivity::class.java.name, started(home).component!!.className)
        drawer(home, 1)
        assertEquals(9999, started(home).getIntExtra("num", -1))
        drawer(home, 2)
        assertEquals(MenuActivity::class.java.name, started(home).component!!.className)
        drawer(home, 7)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started(home).action)
        drawer(home, 9)
        // The share item wraps a text that ends with this app's store details path.
        assertTrue(started(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("details?id=com.seltaria.easyrecipes"))
        drawer(home, 10)
        assertEquals("market://details?id=com.seltaria.easyrecipes", started(home).dataString)
        drawer(home, 12)
        assertTrue(started(home).dataString!!.startsWith("https://play.google.com/store/apps/dev?id="))
        drawer(home, 13)
        assertTrue(started(home).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString!!.startsWith("mailto:"))
        drawer(home, 3)
        // Item 3 opens the remove-ads dialog, which offers a reward option.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.rewardOption) != null)
    }

    @Test
    fun themeFontAndLanguageDialogsKeepTheirChoice() {
        val home = home()
        drawer(home, 4)
        ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.secondOption).isChecked = true
        clickDialog(R.id.okButton)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, app.getSharedPreferences("dark_theme", Context.MODE_PRIVATE).getInt("mode", 0))
        // The chosen night mode is both saved under dark_theme and applied at once.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        drawer(home, 6)
        ShadowDialog.getLatestDialog().findViewById<SeekBar>(R.id.fontSeekBar).progress = 4
        clickDialog(R.id.okButton)
        assertEquals(1.3f, app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getFloat("fontScale", 0f), 0.001f)
        val again = home()
        // The saved scale takes effect in the configuration of the next home screen opened.
        assertEquals(1.3f, again.resources.configuration.fontScale, 0.001f)

        drawer(again, 5)
        ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.firstOption).isChecked = true
        clickDialog(R.id.okButton)
        val restart = started(again)
        assertEquals(SplashScreenActivity::class.java.name, restart.component!!.className)
        // Picking the first language saves "uk", then restarts from the splash screen with
        // CLEAR_TOP and finishes this screen.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals("uk", ArrayStore.currentLanguage)
        assertTrue(again.isFinishing)
    }

    @Test
    fun removeAdsBuysThroughBillingOrHidesBannersForADay() {
        HomeTestKit.online()
        val home = home()
        // Waits until a banner is attached before opening the remove-ads dialog.
        waitFor { home.findViewById<View>(R.id.contentLayout).let { v -> (v as android.view.ViewGroup).children().any { it is AdView } } }
        drawer(home, 3)
        clickDialog(R.id.okButton)
        // OK with the default option leaves the premium entry as an empty string.
        assertEquals("", app.getSharedPreferences("premium", Context.MODE_PRIVATE).getString("numbers", null))

        drawer(home, 3)
        ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.rewardOption).isChecked = true
        clickDialog(R.id.okButton)
        val reward = app.getSharedPreferences("reward", Context.MODE_PRIVATE).getString("numbers", "")!!
        // The reward stores the current epoch time, checked here as less than a minute old.
        assertTrue(System.currentTimeMillis() - reward.toLong() < 60_000)
        assertTrue(texts(home.window.decorView).contains("Ads are hidden for 24 hours"))
        // Banners may stay attached, but none may remain shown.
        assertFalse((home.findViewById<View>(R.id.contentLayout) as android.view.ViewGroup).children().any { it is AdView && it.isShown })

        drawer(home, 3)
        ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.rewardOption).isChecked = true
        clickDialog(R.id.okButton)
        // A second reward while the first one holds only reports that ads are already hidden.
        assertTrue(texts(home.window.decorView).contains("Ads are already hidden"))
    }

    @Test
    fun startPromptsForPaymentReviewAndNotificationsWhenDue() {
        fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
        prefs("isAskPay").edit().putInt("starts", 5).putString("days", (System.currentTimeMillis() - 7 * 86_400_000L).toString()).commit()
        prefs("isAskNotification").edit().putInt("starts", 3).commit()
        val payHome = home()
        idle(2000)
        assertEquals("Enjoy the recipes without ads: remove them for good with a one-time purchase.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.messageText).text.toString())
        assertEquals(0, prefs("isAskPay").getInt("starts", -1))
        // On the same start, the pay dialog appears, its count resets to 0, and notification
        // permission is requested, which resets that count too.
        assertTrue(shadowOf(payHome).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        assertEquals(0, prefs("isAskNotification").getInt("starts", -1))

        prefs("isAskRate").edit().putInt("starts", 3).commit()
        home()
        idle(2000)
        // Rate with three starts is reset on the next start.
        assertEquals(0, prefs("isAskRate").getInt("starts", -1))
    }

    @Test
    fun backClosesTheDrawerThenGoesHomeThenExitsOnASecondPress() {
        val home = home()
        val slider = home.findViewById<MaterialDrawerSliderView>(R.id.slider)
        // Opens without animation so the first back press finds the drawer already open.
        slider.drawerLayout!!.openDrawer(slider, false)
        home.onBackPressedDispatcher.onBackPressed()
        val frame = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 800, android.graphics.Bitmap.Config.ARGB_8888))
        // Drawing frames between idles drives the drawer's close animation until it ends.
        repeat(3) { idle(300); home.window.decorView.draw(frame) }
        assertFalse(slider.drawerLayout!!.isOpen)
        nav(home, R.id.navFavorites)
        home.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.navHome, home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        home.onBackPressedDispatcher.onBackPressed()
        idle()
        // On the home tab, the first back press only shows a hint and the second one finishes the
        // screen.
        assertTrue(texts(home.window.decorView).contains("Press back again to exit"))
        assertFalse(home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun signedInFavouritesComeFromTheCloudOrGoUpToIt() {
        signIn("saver")
        val uid = auth.currentUser!!.uid
        val cloud = FirebaseDatabase.getInstance().reference.child("Favorites").child(uid)
        cloud.setValue("500001500002")
        home()
        // A favourites value already in the cloud replaces the device's list when the screen
        // opens.
        assertEquals("500001500002", favourites())

        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", "500009").commit()
        cloud.setValue("")
        idle()
        // Once the cloud value becomes empty, the device's list is written back up to it.
        assertEquals("500009", HomeTestKit.readDb("Favorites/$uid"))
    }

    @Test
    fun signedInWithNothingInTheCloudKeepsTheFavouritesOfThisDevice() {
        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", "500009").commit()
        signIn("keeper")
        val home = home(Intent(app, HomeActivity::class.java).putExtra("dayRecipe", 2))
        val day = home.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(1)!!.itemView
        day.findViewById<View>(R.id.buttonFavor).performClick()
        idle()
        // With no cloud value, the device list is kept and the new favourite is appended to it.
        assertEquals("500009500002", favourites())
    }

    /**
     * Lists direct children only.
     */
    private fun android.view.ViewGroup.children() = (0 until childCount).map { getChildAt(it) }
}
