/*
 * Shows the reviews left for one recipe: a header with the average mark, the review count and a
 * write-review button, above a list of the reviews. The recipe number and title arrive as intent
 * extras. Each onResume reads the recipe's user-posts node once from the Firebase Realtime
 * Database, turns every post into a string map in printList, fills the header, sorts the maps
 * newest first and hands the shared list to a fresh FeedbacksAdapter. The adapter binds rating,
 * photo, name, body and date for each row, and lets the reader report a review by writing it under
 * the Inappropriate node. onStop detaches the read listener.
 */
package com.seltaria.easyrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import databinding.ActivityFeedbacksBinding
import databinding.FeedbackItemBinding
import databinding.FeedsListBinding
import databinding.MarkViewBinding
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.text.DateFormat

class FeedbacksActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFeedbacksBinding
    private lateinit var feedsList: RecyclerView
    private lateinit var database: DatabaseReference
    private lateinit var analytics: FirebaseAnalytics

    /**
     * Points at <root>/user-posts/<recipeNumber> and stays null until the first onResume, so
     * onStop reaches it through a safe call.
     */
    private var userPostsRef: DatabaseReference? = null
    private lateinit var recipeListener: ValueEventListener
    private var recipeNumber = ""
    /**
     * These are the map keys for one review row. FeedbacksAdapter and DateComparator read the same
     * keys by their literal texts, so changing a value here alone breaks the rows.
     */
    private var nameKey = "NAME"
    private var ratingKey = "RATING"
    private var imageKey = "IMAGE"
    private var bodyKey = "BODY"
    private var uidKey = "UID"
    private var dateKey = "DATE"
    private var context: Context = this
    private lateinit var markView: View
    private lateinit var feedsView: View
    /**
     * Holds one map per review and is shared by reference with every FeedbacksAdapter built in
     * setupRecyclerView, so clearing or refilling it changes what the attached adapter shows.
     */
    private lateinit var printList: ArrayList<HashMap<String, String>>
    private lateinit var markAll: TextView
    private lateinit var kolFeedsAll: TextView
    private var recipeTitle = ""

    /**
     * Applies the font scale stored in ArrayStore only when it is above zero. Otherwise, or when
     * newBase has no configuration, the base context is used as given.
     */
    override fun attachBaseContext(newBase: Context?) {
        val scale = ArrayStore.fontScale

        if (scale > 0) {
            val configuration = newBase?.resources?.configuration
            if (configuration != null) {
                // The configuration taken from newBase is changed in place before a new context is
                // built from it.
                configuration.fontScale = scale
                val context = newBase?.createConfigurationContext(configuration)
                super.attachBaseContext(context)
            } else {
                super.attachBaseContext(newBase)
            }
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        binding = ActivityFeedbacksBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both extras must be present, because a missing one makes the non-null assertion throw
        // and the screen never opens.
        recipeNumber = intent.getStringExtra("numRecipe")!!
        recipeTitle = intent.getStringExtra("titleRecipe")!!

        printList = ArrayList()
        setupToolbar()
        feedsView = createFeedsView()
        markView = createMarkView()

        // The header is added first so it stays above the list.
        binding.container.removeAllViews()
        binding.container.addView(markView)
        binding.container.addView(feedsView)
    }

    override fun onResume() {
        super.onResume()
        // The views are re-added on each resume because a snapshot with no reviews removes the
        // list view from the container.
        binding.container.removeAllViews()
        binding.container.addView(markView)
        binding.container.addView(feedsView)
        // A fresh single read starts on every resume, so reviews written in WriteReviewActivity
        // appear on return. Meanwhile setupRecyclerView shows whatever printList already holds.
        subscribeToFeedbacks()
        setupRecyclerView()

    }

    private fun createFeedsView(): View {
        val bindingFeeds = FeedsListBinding.inflate(layoutInflater)
        val viewFeeds = bindingFeeds.root
        feedsList = bindingFeeds.feedsList
        return viewFeeds
    }

    private fun createMarkView(): View {
        val bindingMark = MarkViewBinding.inflate(layoutInflater)
        val viewMark = bindingMark.root
        markAll = bindingMark.markAll
        kolFeedsAll = bindingMark.kolFeedsAll
        // These are placeholders until the first snapshot supplies the real average and count.
        markAll.text = "0"
        kolFeedsAll.text = String.format(getString(R.string.feedbacksCount), "0")

        bindingMark.writeReview.setOnClickListener { view ->
            onWriteReviewClick(this, view)
        }
        return viewMark
    }
    private fun onWriteReviewClick(activity: FeedbacksActivity, view: View) {


        // Offline, only a snackbar appears. Online, a signed-in user goes to WriteReviewActivity
        // with the recipe extras, and anyone else goes to RegistrationActivity tagged as coming
        // from the recipe screen.
        if (RecipeMarks().isNetworkAvailable(activity.context)) {
            val auth: FirebaseAuth = FirebaseAuth.getInstance()

            if (auth.currentUser != null) {

                val intent = Intent(activity, WriteReviewActivity::class.java)
                intent.putExtra("numRecipe", activity.recipeNumber)
                intent.putExtra("titleRecipe", activity.recipeTitle)

                activity.startActivity(intent)

            } else {
                val intent = Intent(activity, RegistrationActivity::class.java)
                intent.putExtra("fromActivity", "Recipe")
                activity.startActivity(intent)
            }
        } else {
            activity.showSnackbar(activity.getText(R.string.noConnection) as String)
        }
    }
    /**
     * Returns false for a null context and for a destroyed or finishing activity, so Glide is not
     * started for a screen that is going away. Any non-Activity context counts as valid.
     */
    private fun isContextValid(context: Context?): Boolean {
        if (context == null)
            return false


        if (context is Activity) {
            if (context.isDestroyed || context.isFinishing) {
                // Activity inválida para carregar Glide
                return false
            }
        }


        return true
    }

    private fun subscribeToFeedbacks() {
        // Logs a screen event every time this runs, which is on every resume.
        analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("full_text", "feeds screen")
        analytics.logEvent("feeds_screen", bundle)

        // Initialize Database
        database = FirebaseDatabase.getInstance().reference
        userPostsRef = database.child(this.getText(
                R.string.databaseRoot)
                    .toString())
                .child("user-posts")
                .child(recipeNumber)
        // keepSynced keeps this node cached locally, so reads can be answered from the local copy.
        userPostsRef?.keepSynced(true)

        recipeListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                var count = 0
                var sumMark = 0.0F

                // The child count drives both the loop and the average. Each child value must be a
                // map whose starCount text parses as an Int.
                val kol = dataSnapshot.childrenCount.toInt()
                printList.clear()
                if (kol > 0) {
                    // The values come out in map order, which is why the list is sorted by date
                    // afterwards.
                    val posts = dataSnapshot.value as Map<String, Any?>
                    val data = posts.values.toTypedArray()


                    while (count < kol) {
                        val feedback: HashMap<String, String> = HashMap<String, String>()

                        val post = data[count] as HashMap<*, *>
                        // A missing field becomes the text "null" through toString. A missing date
                        // is stored as an empty string instead, so sorting and binding can test
                        // its length.
                        feedback[ratingKey] = post["starCount"].toString()
                        feedback[nameKey] = post["author"].toString()
                        feedback[bodyKey] = post["body"].toString()
                        feedback[uidKey] = post["uid"].toString()
                        feedback[imageKey] = post["photoUser"].toString()
                        if (post["date"] != null) {
                            feedback[dateKey] = post["date"].toString()
                        } else {
                            feedback[dateKey] = ""
                        }

                        sumMark = sumMark + post["starCount"].toString().toInt()
                        count += 1
                        printList.add(feedback)


                    }
                }
                if (kol != 0) {
                    // Example: marks 5, 4 and 4 give sumMark 13 and kol 3, so roundToScale
                    // receives 4.333… with scale 1.
                    markAll.text =
                        RecipeMarks().roundToScale(sumMark / kol, 1)
                            .toString()
                    kolFeedsAll.text = String.format(getString(R.string.feedbacksCount),
                            "${kol}")
                } else {
                    // With zero children the header is reset to a mark of 0 and a count of 0.
                    markAll.text = "0"
                    kolFeedsAll.text = String.format(getString(R.string.feedbacksCount),
                            "0")
                    // With no feedbacks the empty list is dropped. onResume adds it back before
                    // the next snapshot arrives.
                    binding.container.removeView(feedsView)
                    // Because printList was cleared above, this empties the rows of the adapter
                    // still attached to the list.
                    feedsList.adapter?.notifyDataSetChanged()
                }
                // Sorting into a copy and then refilling printList keeps the same list object. A
                // new adapter is then attached so the rows redraw in date order.
                if (printList.isNotEmpty()) {
                    val sortedList = printList.sortedWith(DateComparator())
                    printList.clear()
                    printList.addAll(sortedList)
                    setupRecyclerView()

                }

            }

            // Read errors are ignored, so the header and list keep their previous contents.
            override fun onCancelled(databaseError: DatabaseError) {

            }

        }
        // This is a one-time read: later changes to the node reach the screen only when the next
        // onResume starts another read.
        userPostsRef!!.addListenerForSingleValueEvent(recipeListener)

    }


    private fun setupToolbar() {
        binding.toolbar.setTitle(recipeTitle)
        binding.toolbar.setTitleTextAppearance(this, R.style.toolbarTitle)
        binding.toolbar.setNavigationOnClickListener { view ->
            onNavigateBack(this, view)
        }
    }
    private fun onNavigateBack(activity: FeedbacksActivity, view: View) {
        // Toolbar navigation behaves like the system back button.
        activity.onBackPressedDispatcher.onBackPressed()
    }
    private fun showSnackbar(message: String) {
        Snackbar.make(binding.mainLayout, message,
                Snackbar.LENGTH_SHORT).show()

    }


    // Sorts feedbacks by date, newest first
    class DateComparator: Comparator<Any> {
        /**
         * Compares b to a, which reverses the natural order. DATE texts compare as strings, so the
         * newest comes first when timestamps have the same digit count, and an empty date, being
         * the smallest, sorts last. Example: "200" comes before "150", which comes before "".
         */
        override fun compare(a: Any, b: Any): Int {
            return compareValues((b as HashMap<String, String>)["DATE"], (a as HashMap<String, String>)["DATE"])
        }
    }


    fun setupRecyclerView() {
        // Each call builds a new adapter over printList rather than updating the existing one.
        feedsList.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(context)
        feedsList.layoutManager = layoutManager
        val adapter = FeedbacksAdapter(printList)
        feedsList.adapter = adapter


    }

    override fun onStart() {
        super.onStart()
        // Hides any keyboard left open by a focused view when the screen comes to the front again.
        this.currentFocus?.let { view ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0) // hide
        }
    }

    /**
     * Pairs with the read started in onResume, so the listener of a pending single read is dropped
     * once the screen stops.
     */
    override fun onStop() {
        super.onStop()

        // Remove post value event listener
        userPostsRef?.removeEventListener(recipeListener)


    }


    /**
     * Binds one review map per row. dataset is the activity's printList, so its size and contents
     * are those of the last processed snapshot.
     */
    inner class FeedbacksAdapter(private val dataset: ArrayList<HashMap<String, String>>) :
        RecyclerView.Adapter<FeedbacksAdapter.FeedbackViewHolder>() {

        inner class FeedbackViewHolder(val binding: FeedbackItemBinding) : RecyclerView.ViewHolder(binding.root)

        fun bindFeedback(holder: FeedbackViewHolder, position: Int) {
            /**
             * The rating text is parsed as a Float, so a stored starCount of 4 becomes 4.0 stars.
             */
            holder.binding.ratingBar.rating = dataset[position]["RATING"].toString().toFloat()
            val photoUser: String = dataset[position]["IMAGE"].toString()


            /**
             * Photo texts of five characters or fewer fall back to the placeholder drawable,
             * including an empty string and the four-character text "null" left by a missing
             * photoUser. Longer texts are loaded as an image source with a circular crop.
             */
            if (photoUser.length > 5) {

                if (isContextValid(context)) {
                    Glide.with(context)
                            .load(photoUser)
                            .apply(com.bumptech.glide.request.RequestOptions().placeholder(ContextCompat.getDrawable(context, R.drawable.userPlaceholder)).centerCrop().circleCrop().skipMemoryCache(true).dontAnimate().diskCacheStrategy(
                                    com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                            .into(holder.binding.userPhoto)
                }


            } else {
                if (isContextValid(context)) {
                    Glide.with(context)
                            .load(R.drawable.userPlaceholder)
                            .apply(com.bumptech.glide.request.RequestOptions().placeholder(ContextCompat.getDrawable(context, R.drawable.userPlaceholder)).centerCrop().skipMemoryCache(true).dontAnimate().diskCacheStrategy(
                                    com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                            .into(holder.binding.userPhoto)
                }
            }

            holder.binding.userName.text = dataset[position]["NAME"].toString()
            val bodyLine: String = dataset[position]["BODY"].toString()
            /**
             * Empty bodies hide the text view. Visibility is set on both branches because a
             * recycled row keeps the state of the review it showed before.
             */
            if (bodyLine.length == 0) {
                holder.binding.bodyText.visibility = View.GONE
            } else {
                holder.binding.bodyText.visibility = View.VISIBLE
                holder.binding.bodyText.text = bodyLine
            }
            val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT

            )


            /**
             * The date text is read as epoch milliseconds and shown in the device locale's medium
             * date style. An empty date leaves the field blank.
             */
            if (dataset[position]["DATE"].toString().length > 0) {
                val timestamp = dataset[position]["DATE"].toString()
                val df = DateFormat.getDateInstance(DateFormat.MEDIUM)

                holder.binding.dateText.text = df.format(timestamp.toLong())
            } else {
                holder.binding.dateText.text = ""
            }

            /**
             * Each row is forced to full width with a wrapped height.
             */
            holder.itemView.layoutParams = layoutParams
            /**
             * The click captures this binding's position and body, so a report refers to the
             * review shown when the row was bound.
             */
            holder.binding.reportButton.setOnClickListener { view ->
                onReportClick(this@FeedbacksActivity, this, position, bodyLine, view)
            }

        }
        private fun onReportClick(activity: FeedbacksActivity, adapter: FeedbacksAdapter, position: Int, bodyLine: String, view: View) {
            // Writes the body under Inappropriate/<recipeNumber>/<author uid>, so a second report
            // on the same author's review overwrites the first. database is set in
            // subscribeToFeedbacks, which runs in onResume before any rows exist.
            activity
                .database
                .child("/Inappropriate/" + activity.recipeNumber + "/" + adapter.dataset.get(position)["UID"])
                .setValue(bodyLine)

            activity.showSnackbar(activity.getText(R.string.reportSent) as String)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedbackViewHolder {
            // The row is inflated against the parent without attaching, because RecyclerView adds
            // the row itself.
            val binding = FeedbackItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return FeedbackViewHolder(binding)
        }

        override fun getItemCount(): Int = dataset.size

        override fun onBindViewHolder(holder: FeedbackViewHolder, position: Int) {
            bindFeedback(holder, position)
        }
    }
}
