/*
 * Exercises SendRecipeActivity's submission form under Robolectric: adding and removing ingredient
 * and step rows, choosing a photo from the camera or the photo picker, refusing to send without a
 * title, a connection or a photo, and uploading the photo and the text. Messages are found by
 * collecting the text of every TextView under the window while the main looper advances in steps,
 * because snackbars appear and leave over time. A photo is chosen by tapping the image, picking an
 * option in the dialog, and then answering the launch that option recorded. Uploads are checked
 * through the files written under firebase-storage/NewRecipes in the app's files directory.
 */
package com.seltaria.easyrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SendRecipeActivityTest {
    /**
     * Before each test, HomeTestKit clears the file provider roots it has stored.
     */
    @org.junit.Before
    fun forgetFileProviderRoots() = HomeTestKit.forgetFileProviderRoots()

    private val app: Context = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(SendRecipeActivity::class.java).setup().get()


    /**
     * Depth-first walk that returns the text of each TextView in child order. Other leaf views add
     * nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    /** Lets a snackbar left by an earlier one finish leaving before the new one is looked for. */
    private fun shows(activity: Activity, message: String): Boolean {
        // Tries up to 30 times, advancing the main looper 100 ms each time, which gives a message
        // about three seconds of simulated time to appear.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (texts(activity.window.decorView).contains(message)) return true
        }
        return false
    }

    /**
     * Fires the toolbar's send item as a tap would, without the menu being shown.
     */
    private fun send(activity: Activity) =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.sendRecipeItem, 0)

    private fun rows(activity: Activity, id: Int) = activity.findViewById<LinearLayout>(id)

    /**
     * Each child of a rows layout has to be a TextInputLayout, or the cast fails.
     */
    private fun row(activity: Activity, id: Int, index: Int) = rows(activity, id).getChildAt(index) as TextInputLayout

    /**
     * The remove button is the TextInputLayout end icon, found by the Material library's own id.
     */
    private fun removeIcon(row: TextInputLayout) = row.findViewById<View>(com.google.android.material.R.id.text_input_end_icon)

    /** Picks an image through the photo picker, as the gallery option of the dialog does. */
    private fun pickFromGallery(activity: Activity, uri: Uri) {
        activity.findViewById<View>(R.id.recipeImage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.galleryOption).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Answers the launch the dialog option recorded with RESULT_OK and the uri as data, as the
        // picker would return it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun formAddsAndRemovesRows() {
        val activity = open()
        assertEquals(1, rows(activity, R.id.ingredientsLayout).childCount)
        // A lone row cannot be removed, so its end icon starts hidden. It shows once the list has
        // more than one row.
        assertFalse(row(activity, R.id.ingredientsLayout, 0).isEndIconVisible)
        activity.findViewById<View>(R.id.addIngredientButton).performClick()
        activity.findViewById<View>(R.id.addIngredientButton).performClick()
        activity.findViewById<View>(R.id.addStepButton).performClick()
        assertEquals(3, rows(activity, R.id.ingredientsLayout).childCount)
        assertEquals(2, rows(activity, R.id.stepsLayout).childCount)
        assertTrue(row(activity, R.id.ingredientsLayout, 0).isEndIconVisible)

        // Removing row 1 of three ingredients and row 0 of two steps leaves two and one. The
        // single remaining step row hides its icon again.
        removeIcon(row(activity, R.id.ingredientsLayout, 1)).performClick()
        removeIcon(row(activity, R.id.stepsLayout, 0)).performClick()
        assertEquals(2, rows(activity, R.id.ingredientsLayout).childCount)
        assertEquals(1, rows(activity, R.id.stepsLayout).childCount)
        assertFalse(row(activity, R.id.stepsLayout, 0).isEndIconVisible)
        removeIcon(row(activity, R.id.ingredientsLayout, 0)).performClick()
        // This second click comes when only one ingredient row is left, and it removes nothing.
        removeIcon(row(activity, R.id.ingredientsLayout, 0)).performClick()
        assertEquals(1, rows(activity, R.id.ingredientsLayout).childCount)
    }

    @Test
    fun imageComesFromCameraOrPickerAndIsPreviewed() {
        val activity = open()
        val placeholder = activity.findViewById<View>(R.id.imagePlaceholder)
        activity.findViewById<View>(R.id.recipeImage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cameraOption).performClick()
        // While nothing resolves ACTION_IMAGE_CAPTURE, the camera option launches nothing.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // Registers an activity for the image capture intent, so the next camera choice does
        // launch.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        activity.findViewById<View>(R.id.recipeImage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cameraOption).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture target is a content uri from the app's file provider. Its last path segment
        // names the file in cacheDir, where the test writes a 40 by 30 JPEG before answering.
        assertEquals("${app.packageName}.provider", output.authority)
        File(app.cacheDir, output.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result carries no intent, so the activity has to rely on the output uri it chose. It
        // hides the placeholder once the photo is previewed.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(View.INVISIBLE, placeholder.visibility)

        val picked = open()
        pickFromGallery(picked, Uri.parse("content://media/picker/0/7"))
        assertEquals(View.INVISIBLE, picked.findViewById<View>(R.id.imagePlaceholder).visibility)
    }

    @Test
    fun sendingRefusesEmptyTitleNoConnectionAndNoImage() {
        val activity = open()
        send(activity)
        assertTrue(shows(activity, "Enter the recipe title"))
        activity.findViewById<TextView>(R.id.recipeTitleInput).text = "Soup"
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network empty capabilities, so the connectivity check fails while the
        // title is already filled in.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        send(activity)
        assertTrue(shows(activity, "No internet connection"))
        // With the connection back, the missing photo is the only reason left to refuse.
        HomeTestKit.online()
        send(activity)
        assertTrue(shows(activity, "Add a photo of the dish"))
        // After a refusal the loading overlay stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loadingLayout).visibility)
    }

    @Test
    fun sendUploadsImageAndTextAndIgnoresBackMeanwhile() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret")
        // Idling lets the sign-in finish before currentUser is read.
        ShadowLooper.idleMainLooper()
        val user = FirebaseAuth.getInstance().currentUser!!
        HomeTestKit.online()
        val activity = open()
        val image = Uri.parse("content://media/picker/0/42")
        // The picked uri is backed by a three-byte stream. Those bytes have to reach storage
        // unchanged.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(byteArrayOf(1, 2, 3)) }
        pickFromGallery(activity, image)
        activity.findViewById<TextView>(R.id.recipeTitleInput).text = "Soup"
        // Each field is focused before its text is set, as a person typing would do.
        row(activity, R.id.ingredientsLayout, 0).editText!!.apply { requestFocus(); setText("salt") }
        activity.findViewById<View>(R.id.addIngredientButton).performClick()
        row(activity, R.id.ingredientsLayout, 1).editText!!.setText("water")
        row(activity, R.id.stepsLayout, 0).editText!!.apply { requestFocus(); setText("boil") }

        send(activity)
        // Back is pressed while the upload is running and is ignored: the activity does not
        // finish.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(shows(activity, "Thank you! Your recipe has been sent"))
        val folder = File(app.filesDir, "firebase-storage/NewRecipes")
        assertEquals(listOf<Byte>(1, 2, 3), File(folder, "Image/Soup_${user.uid}.jpg").readBytes().toList())
        // Text layout, with each line ended by CRLF: the title, an Ingredients heading, one
        // ingredient per line, a Steps heading with steps numbered from 1, then a name line and
        // the user id. Blank lines separate the sections.
        assertEquals("Soup\r\nIngredients\r\n\r\nsalt\r\nwater\r\n\r\nSteps\r\n\r\n1. boil\r\n\r\nann\r\n${user.uid}\r\n",
            File(folder, "Text/Soup_${user.uid}.txt").readText())
        // HomeTestKit.readDb returns the stored value as text. The user's photoUrl is expected to
        // read as the string null.
        assertEquals("null", HomeTestKit.readDb("Users/${user.uid}/photoUrl"))
        // Once the send has finished, back finishes the activity normally.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun aTitleWithSlashesStaysOneNameAndEachUserKeepsTheirOwnRecipe() {
        HomeTestKit.online()
        // Two accounts send the same title in turn. Each file name ends with the sender's uid, so
        // the second upload does not replace the first.
        val uids = listOf("ann", "bob").map { name ->
            FirebaseAuth.getInstance().signInWithEmailAndPassword("$name@example.com", "secret")
            ShadowLooper.idleMainLooper()
            val activity = open()
            val image = Uri.parse("content://media/picker/0/$name")
            shadowOf(activity.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(byteArrayOf(4)) }
            pickFromGallery(activity, image)
            // The slashes in the title become underscores in the file names, so the dots stay
            // inside one name instead of forming path parts.
            activity.findViewById<TextView>(R.id.recipeTitleInput).text = "Soup/../Stew"
            send(activity)
            assertTrue(shows(activity, "Thank you! Your recipe has been sent"))
            FirebaseAuth.getInstance().currentUser!!.uid
        }
        val folder = File(app.filesDir, "firebase-storage/NewRecipes")
        // Exactly one text file and one image per user, each named after the changed title and the
        // uid.
        assertEquals(uids.map { "Soup_.._Stew_$it.txt" }.toSet(), File(folder, "Text").list()!!.toSet())
        assertEquals(uids.map { "Soup_.._Stew_$it.jpg" }.toSet(), File(folder, "Image").list()!!.toSet())
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun aPhotoTakenWhileTheScreenWasRecreatedIsStillShown() {
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val controller = Robolectric.buildActivity(SendRecipeActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.recipeImage).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cameraOption).performClick()
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(app.cacheDir, output.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        controller.recreate()
        // The result goes to the recreated activity's registry with the original request code. The
        // new instance has to recover where the photo was written for the placeholder to be
        // hidden.
        controller.get().activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        assertEquals(View.INVISIBLE, controller.get().findViewById<View>(R.id.imagePlaceholder).visibility)
    }
}
