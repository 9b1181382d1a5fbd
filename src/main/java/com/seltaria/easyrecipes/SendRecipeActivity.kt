/*
 * Runs a screen where the user writes a recipe title, adds or removes ingredient and step rows,
 * attaches one photo from the camera or the photo picker, and uploads the result to Firebase
 * Storage. Picking a photo goes from the image view's dialog to a launcher, whose callback sets
 * imageUri and hasImage and shows a rounded preview. Each row writes its text into the ingredients
 * or steps list at a fixed index when it loses focus, and submitRecipe reads those lists through
 * buildRecipeText. The upload is chained: the image goes first, and only its success starts
 * uploadRecipeText, which uploads the text and records the user's photo URL. uploadInProgress
 * blocks back navigation from the first upload until the chain ends.
 */
package com.seltaria.easyrecipes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.storageMetadata
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import databinding.DialogImagePickerBinding
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

class SendRecipeActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var placeholderLayout: ConstraintLayout
    private lateinit var imageView: ImageView
    private lateinit var loadingLayout: RelativeLayout
    private lateinit var titleInput: TextInputEditText
    private lateinit var ingredientsContainer: LinearLayout
    private lateinit var stepsContainer: LinearLayout

    /**
     * Starts as this and is set to this again in onCreate; the dialog builder and the row
     * inflation use it.
     */
    private var context: Context = this
    /**
     * For the camera this first holds the file URI of the empty temp file the camera writes into,
     * then the URI of the rotated copy. For the picker it holds the picked content URI. It is
     * saved across recreation.
     */
    private var imageUri: Uri? = null
    /**
     * Set by each successful pick. submitRecipe will not upload without it.
     */
    private var hasImage = false
    /**
     * True from the start of the image upload until the text upload succeeds or either upload
     * fails. While true, back presses are ignored.
     */
    private var uploadInProgress = false

    /**
     * Index the next ingredient row will use. It only grows, and removed rows are blanked rather
     * than taken out of the list, so each row's index stays valid.
     */
    private var ingredientCount = 0
    private var stepCount = 0

    /**
     * One slot per row ever created, in creation order. A removed row leaves "" in its slot, and
     * buildRecipeText skips empty slots.
     */
    private val ingredients: ArrayList<String> = arrayListOf()
    private val steps: ArrayList<String> = arrayListOf()

    private var pickerDialog: Dialog? = null

    /**
     * On RESULT_OK it reads the photo the camera wrote to imageUri's path, rotates it by its EXIF
     * tag, and writes it again as JPEG at quality 100 into a new cache file. imageUri then points
     * at that copy. Any failure is only printed, and hasImage stays true because it is set before
     * decoding.
     */
    private val cameraLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            try {
                hasImage = true

                // The path comes from the Uri.fromFile URI set in launchCamera, which names the
                // same file the camera was given through FileProvider.
                val bitmap = decodeRotatedBitmap(imageUri!!.path!!)

                val bytes = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

                val f = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
                f.createNewFile()

                val fo = FileOutputStream(f)
                fo.write(bytes.toByteArray())
                fo.close()

                // Hiding the placeholder lets the preview in imageView show through.
                placeholderLayout.visibility = View.INVISIBLE
                imageUri = Uri.fromFile(f)

                // The dimension resource is read in pixels as a float and truncated to int for the
                // corner radius. The crop is applied before the corners are rounded.
                Glide.with(this@SendRecipeActivity)
                    .load(imageUri)
                    .apply(
                        RequestOptions()
                            .centerCrop()
                            .skipMemoryCache(true)
                            .transform(RoundedCorners(resources.getDimension(R.dimen.imageCornerRadius).toInt()))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    )
                    .into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A null uri means the user left the picker, and then nothing changes. The picked content URI
     * is kept as it is, with no rotation or copy, and is opened later through contentResolver.
     */
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            hasImage = true
            imageUri = uri
            placeholderLayout.visibility = View.INVISIBLE

            Glide.with(this@SendRecipeActivity)
                .load(imageUri)
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .skipMemoryCache(true)
                        .transform(RoundedCorners(resources.getDimension(R.dimen.imageCornerRadius).toInt()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                )
                .into(imageView)
        }
    }

    /**
     * The dialog is kept in pickerDialog so the option listeners can close it after they start
     * their launcher.
     */
    private fun showImagePickerDialog() {
    	
    	val builder = MaterialAlertDialogBuilder(context)
        
        val binding = DialogImagePickerBinding.inflate(layoutInflater)

        val dialogView = binding.root
	   		builder.setView(dialogView)
        builder.setCancelable(true)

        pickerDialog = builder.create()

        binding.cameraOption.setOnClickListener {
            launchCamera()
            pickerDialog?.cancel()
        }

        binding.galleryOption.setOnClickListener {
            launchGalleryPicker()
            pickerDialog?.cancel()
        }

        pickerDialog?.show()
    }

    /**
     * Creates an empty JPEG in the cache dir and passes its FileProvider content URI, under the
     * authority packageName + ".provider", as EXTRA_OUTPUT so the camera writes the full image
     * there. If no activity handles the intent, nothing is launched. An IOException from creating
     * the file is only printed.
     */
    private fun launchCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            val f = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, "${context.packageName}.provider", f)
                )
                imageUri = Uri.fromFile(f)
                cameraLauncher.launch(takePictureIntent)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    /**
     * The photo picker is limited to images, so videos can't be chosen.
     */
    private fun launchGalleryPicker() {
        val request = PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
            .build()
        galleryLauncher.launch(request)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )

        setContentView(R.layout.activitySendRecipe)
        context = this
        // The camera app may outlive this screen; its photo is read from the saved imageUri.
        imageUri = savedInstanceState?.getParcelable("imageUri")

        toolbar = findViewById(R.id.toolbar)

        // The span covers the whole string, from 0 to its length, so the full menu title takes the
        // style.
        val spannableTitle = SpannableString(getString(R.string.sendRecipeTitle))
        spannableTitle.setSpan(
            TextAppearanceSpan(this, R.style.menuTitleAppearance),
            0,
            spannableTitle.length,
            0
        )
        toolbar.menu.findItem(R.id.sendRecipeItem).title = spannableTitle

        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // Menu item 0 submits the recipe. Returning false leaves the click unconsumed.
        toolbar.menu.getItem(0).setOnMenuItemClickListener {
            submitRecipe()
            false
        }

        initViews()

        findViewById<TextView>(R.id.addStepButton).setOnClickListener {
            addStepRow()
        }

        findViewById<TextView>(R.id.addIngredientButton).setOnClickListener {
            addIngredientRow()
        }

        // The callback is always enabled, so every back press, including the toolbar's navigation
        // icon, comes here. During an upload the press is swallowed and the screen stays.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!uploadInProgress) {
                    finish()
                }
            }
        })
    }

    /**
     * The lists are cleared before the first rows are added, so the first row of each kind gets
     * slot 0. titleInput asks for focus last, after each new row has asked for it, so the title
     * ends up focused.
     */
    private fun initViews() {
        loadingLayout = findViewById(R.id.loadingLayout)
        loadingLayout.visibility = View.INVISIBLE

        ingredients.clear()
        steps.clear()

        placeholderLayout = findViewById(R.id.imagePlaceholder)
        imageView = findViewById(R.id.recipeImage)

        imageView.setOnClickListener {
            showImagePickerDialog()
        }

        ingredientsContainer = findViewById(R.id.ingredientsLayout)
        stepsContainer = findViewById(R.id.stepsLayout)

        // Each list starts with one row, and its remove icon is hidden.
        addIngredientRow()
        addStepRow()

        titleInput = findViewById(R.id.recipeTitleInput)
        titleInput.requestFocus()
    }

    /**
     * Ingredient rows go into ingredientsContainer, which holds the R.id.ingredientsLayout view.
     * addStepRow does the same with stepsContainer and R.id.stepsLayout, so the two
     * functions and the assignments in initViews must change together.
     */
    private fun addIngredientRow() {
        val ingredientLayout = View.inflate(context, R.layout.ingredientRow, null)
        // Captured for this row's callbacks. For example, the third row created gets index 2 and
        // always writes ingredients[2].
        val index = ingredientCount

        val inputLayout = ingredientLayout.findViewById<TextInputLayout>(R.id.rowInputLayout)
        ingredients.add("")

        // A row is removed only while more than one exists, and its slot is blanked. When one row
        // is left, its icon is hidden so the last row can't be removed. For example, with 2 rows,
        // one click leaves 1 row and hides that row's icon.
        inputLayout.setEndIconOnClickListener {
            if (ingredientsContainer.childCount > 1) {
                ingredientsContainer.removeView(ingredientLayout)
                ingredients[index] = ""
            }
            if (ingredientsContainer.childCount == 1) {
                val firstLayout = ingredientsContainer.getChildAt(0)
                    .findViewById<TextInputLayout>(R.id.rowInputLayout)
                firstLayout.isEndIconVisible = false
            }
        }

        val editText = ingredientLayout.findViewById<TextInputEditText>(R.id.rowEditText)
        editText.requestFocus()
        // Text is stored only when focus leaves the field. v is the edit text itself, so
        // findViewById returns v. submitRecipe moves focus so that the last edited row saves.
        editText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val text = v.findViewById<TextInputEditText>(R.id.rowEditText)
                ingredients[index] = text.text.toString()
            }
        }

        ingredientsContainer.addView(ingredientLayout)

        // Only the first row's icon is set here. It shows when there is more than one row: 1 row
        // hides it, 2 rows show it.
        val firstRow = ingredientsContainer.getChildAt(0)
            .findViewById<TextInputLayout>(R.id.rowInputLayout)
        firstRow.isEndIconVisible = ingredientsContainer.childCount != 1

        ingredientCount++
    }

    /**
     * Works like addIngredientRow, using stepRow, stepsContainer, steps and stepCount.
     */
    private fun addStepRow() {
        val stepLayout = View.inflate(context, R.layout.stepRow, null)
        val index = stepCount

        val inputLayout = stepLayout.findViewById<TextInputLayout>(R.id.rowInputLayout)
        steps.add("")

        inputLayout.setEndIconOnClickListener {
            if (stepsContainer.childCount > 1) {
                stepsContainer.removeView(stepLayout)
                steps[index] = ""
            }
            if (stepsContainer.childCount == 1) {
                val firstLayout = stepsContainer.getChildAt(0)
                    .findViewById<TextInputLayout>(R.id.rowInputLayout)
                firstLayout.isEndIconVisible = false
            }
        }

        val editText = stepLayout.findViewById<TextInputEditText>(R.id.rowEditText)
        editText.requestFocus()
        editText.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val text = v.findViewById<TextInputEditText>(R.id.rowEditText)
                steps[index] = text.text.toString()
            }
        }

        stepsContainer.addView(stepLayout)

        val firstRow = stepsContainer.getChildAt(0)
            .findViewById<TextInputLayout>(R.id.rowInputLayout)
        firstRow.isEndIconVisible = stepsContainer.childCount != 1

        stepCount++
    }

    /**
     * Checks run in order: a non-empty title, then a network connection, then an image. Each
     * failure shows its own snackbar and uploads nothing.
     */
    private fun submitRecipe() {
        // Moving the focus lets the focused row store its text
        titleInput.apply {
            requestFocus()
            clearFocus()
            requestFocus()
        }

        if (titleInput.text!!.isNotEmpty()) {
            val recipe = buildRecipeText()

            if (RecipeMarks().isNetworkAvailable(context)) {
                val storage = FirebaseStorage.getInstance()
                // The bucket comes from the URL in a string resource.
                val newRecipesRef = storage.getReferenceFromUrl(getText(R.string.storageBucketUrl).toString())
                // The image and the text use the same uploadName under NewRecipes/Image and
                // NewRecipes/Text, so one user's title always maps to the same two object names.
                val imageRef = newRecipesRef.child("NewRecipes/Image").child("${uploadName()}.jpg")

                // The stream is opened only when an image was picked. openImageStream returns null
                // instead of throwing, so an unreadable URI leaves this null.
                var imageStream: java.io.InputStream? = null
                if (hasImage) {
                    try {
                        imageStream = openImageStream(imageUri!!)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                val animationView: LottieAnimationView = findViewById(R.id.loadingAnimation)
                val rootLayout = findViewById<View>(R.id.rootLayout)

                // Returns before any upload starts.
                if (!hasImage) {
                    RecipeMarks().showSnackbar(rootLayout, getText(R.string.noImageMessage) as String)
                    return
                }

                // A picked image that could not be opened gets the same no-image message.
                if (imageStream != null) {
                    loadingLayout.visibility = View.VISIBLE
                    animationView.playAnimation()
                    uploadInProgress = true

                    // putStream reads the stream asynchronously. The stream is closed in the
                    // failure listener or in uploadRecipeText.
                    val uploadImageTask = imageRef.putStream(imageStream)

                    // This metadata is passed on to the text upload. The image upload is sent
                    // without it.
                    val metadata = storageMetadata {
                        setContentType("application/octet-stream")
                    }

                    uploadImageTask.addOnFailureListener {
                        RecipeMarks().showSnackbar(rootLayout, getText(R.string.uploadErrorMessage) as String)
                        loadingLayout.visibility = View.INVISIBLE
                        animationView.cancelAnimation()
                        uploadInProgress = false
                        imageStream.close()
                    }.addOnSuccessListener { imageSnapshot ->
                        uploadRecipeText(
                            imageStream,
                            metadata,
                            recipe,
                            animationView,
                            imageSnapshot
                        )
                    }
                } else {
                    RecipeMarks().showSnackbar(rootLayout, getText(R.string.noImageMessage) as String)
                }
            } else {
                val rootLayout = findViewById<View>(R.id.rootLayout)
                RecipeMarks().showSnackbar(rootLayout, getText(R.string.noConnectionMessage) as String)
            }
        } else {
            val rootLayout = findViewById<View>(R.id.rootLayout)
            RecipeMarks().showSnackbar(rootLayout, getText(R.string.emptyTitleMessage) as String)
        }
    }

    /**
     * Lines end in CRLF. For title "Soup", ingredients ["Salt", "", "Water"] and steps ["Boil",
     * ""], the result is "Soup", the ingredients header, a blank line, "Salt", "Water", a blank
     * line, the steps header, a blank line and "1. Boil". Step numbers count only non-empty steps,
     * so removed rows leave no gap.
     */
    private fun buildRecipeText(): String {
        var recipe = "${titleInput.text}\r\n${getText(R.string.ingredientsHeader)}\r\n\r\n"

        for (i in ingredients.indices) {
            if (ingredients[i].isNotEmpty()) {
                recipe += ingredients[i] + "\r\n"
            }
        }

        recipe += "\r\n${getText(R.string.stepsHeader)}\r\n\r\n"

        var count = 1
        for (i in steps.indices) {
            if (steps[i].isNotEmpty()) {
                recipe += "$count. ${steps[i]}\r\n"
                count++
            }
        }

        val user = FirebaseAuth.getInstance().currentUser

        // The author block, a blank line then the display name and uid, is added only for a
        // signed-in user with a display name.
        if (user != null && user.displayName != null && user.uid != null) {
            recipe += "\r\n${user.displayName}\r\n${user.uid}\r\n"
        }

        return recipe
    }

    /**
     * The title as one file name ("/" becomes "_") with the sender's uid, so a title can neither
     * leave its folder nor replace another user's recipe.
     */
    private fun uploadName() = "${titleInput.text}".replace('/', '_') + "_" + FirebaseAuth.getInstance().currentUser?.uid

    /**
     * Used for both content URIs from the picker and file URIs for the camera copy. Any exception
     * gives null.
     */
    private fun openImageStream(uri: Uri): java.io.InputStream? {
        return try {
            contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Called only after the image upload succeeds. It closes the image stream, writes the recipe
     * to a private file, and uploads that file to the object named like the image but ending in
     * .txt. Success and failure each hide the loading view and clear uploadInProgress.
     */
    private fun uploadRecipeText(
        imageStream: java.io.InputStream?,
        metadata: com.google.firebase.storage.StorageMetadata,
        recipe: String,
        animationView: LottieAnimationView,
        imageSnapshot: UploadTask.TaskSnapshot
    ) {
        imageStream?.close()

        val storage = FirebaseStorage.getInstance()
        val newRecipesRef = storage.getReferenceFromUrl(getText(R.string.storageBucketUrl).toString())
        val textRef = newRecipesRef.child("NewRecipes/Text").child("${uploadName()}.txt")

        // The local file uses the same name as the text object.
        val fileName = "${uploadName()}.txt"

        // A write failure shows the exception text in a snackbar, and the method goes on to open
        // the file.
        try {
            val out = openFileOutput(fileName, MODE_PRIVATE)
            val outputStreamWriter = OutputStreamWriter(out)
            outputStreamWriter.write(recipe)
            outputStreamWriter.close()
        } catch (e: Throwable) {
            val rootLayout = findViewById<View>(R.id.rootLayout)
            RecipeMarks().showSnackbar(rootLayout, "Exception: $e")
        }

        var fileStream: java.io.InputStream? = null
        try {
            fileStream = openFileInput(fileName)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        // The metadata gives the text object the content type application/octet-stream.
        val uploadTextTask = textRef.putStream(fileStream!!, metadata)

        uploadTextTask.addOnFailureListener {
            val rootLayout = findViewById<View>(R.id.rootLayout)
            RecipeMarks().showSnackbar(rootLayout, getText(R.string.uploadErrorMessage) as String)
            loadingLayout.visibility = View.INVISIBLE
            animationView.cancelAnimation()
            uploadInProgress = false
            fileStream.close()
        }.addOnSuccessListener {
            val rootLayout = findViewById<View>(R.id.rootLayout)
            RecipeMarks().showSnackbar(rootLayout, getText(R.string.uploadSuccessMessage) as String)
            loadingLayout.visibility = View.INVISIBLE
            animationView.cancelAnimation()
            uploadInProgress = false
            // The local copy is deleted only on success. After a failure it stays, and the next
            // attempt with the same name overwrites it, because MODE_PRIVATE truncates the file.
            deleteFile(fileName)
            fileStream.close()
        }

        // This runs at once, without waiting for the text upload, and needs a signed-in user. A
        // null photoUrl is stored as the string "null".
        val user = FirebaseAuth.getInstance().currentUser
        val reference = FirebaseDatabase.getInstance().reference
        val photoUrlRef = reference.child("Users").child(user!!.uid).child("photoUrl")
        photoUrlRef.setValue(user.photoUrl.toString())
    }

    /**
     * The first decode reads only the bounds into options.outWidth and outHeight. The second
     * decodes the full image, which is then rotated about its center by the EXIF angle. For
     * example, a 4000x3000 photo tagged ROTATE_90 comes back as 3000x4000.
     */
    private fun decodeRotatedBitmap(path: String): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        // Returns null for an unreadable file. bitmap!! below then throws, and the callers catch
        // it.
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())
        var exif: ExifInterface? = null

        try {
            exif = ExifInterface(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Only the three plain rotations are handled. Any other orientation value gives 0. A
        // missing tag or unreadable EXIF data gives 0 as well, and the preview still gets its
        // update.
        val rotationAngle: Int = when (exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

        val matrix = Matrix()
        matrix.setRotate(
            rotationAngle.toFloat(),
            bitmap!!.width.toFloat() / 2,
            bitmap.height.toFloat() / 2
        )

        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            options.outWidth,
            options.outHeight,
            matrix,
            true
        )
    }

    /**
     * Request code 1 takes the image URI from the result intent and shows it without centerCrop.
     * Request code 0 repeats the camera steps: it reads imageUri's file, rotates it, writes a JPEG
     * copy and shows it.
     */
    @Suppress("DEPRECATION")
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == RESULT_OK) {
            hasImage = true
            // Requires a result intent that carries the picked URI.
            imageUri = data!!.data
            placeholderLayout.visibility = View.INVISIBLE

            Glide.with(this)
                .load(imageUri)
                .apply(
                    RequestOptions()
                        .skipMemoryCache(true)
                        .transform(RoundedCorners(resources.getDimension(R.dimen.imageCornerRadius).toInt()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                )
                .into(imageView)
        }

        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                hasImage = true

                val bitmap = decodeRotatedBitmap(imageUri!!.path!!)

                val bytes = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

                val f = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
                f.createNewFile()

                val fo = FileOutputStream(f)
                fo.write(bytes.toByteArray())
                fo.close()

                placeholderLayout.visibility = View.INVISIBLE
                imageUri = Uri.fromFile(f)

                Glide.with(this)
                    .load(imageUri)
                    .apply(
                        RequestOptions()
                            .centerCrop()
                            .skipMemoryCache(true)
                            .transform(RoundedCorners(resources.getDimension(R.dimen.imageCornerRadius).toInt()))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    )
                    .into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets a camera result arriving after recreation find the file it wrote into.
        outState.putParcelable("imageUri", imageUri)
    }

    /**
     * A positive font scale from ArrayStore replaces the system fontScale in the base
     * configuration. For example, 1.3 makes scaled text 30% larger. A value of 0 or less, or a
     * missing configuration, keeps the base context unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (ArrayStore.getFontScale() > 0F) {
            val configuration = newBase?.resources?.configuration
            if (configuration != null) {
                configuration.fontScale = ArrayStore.getFontScale()
                val context = newBase!!.createConfigurationContext(configuration)

                super.attachBaseContext(context)
            } else {
                super.attachBaseContext(newBase)
            }
        } else {
            super.attachBaseContext(newBase)
        }
    }
}
