/*
 * Reflects the FirebaseAuth state on the account tab. showState reads the current user, shows or
 * hides the account layout, and adds or removes a GuestFragment in guestContainer. It runs once
 * when the view is built, and again on every auth change while the fragment is started, because
 * the listener is added in onStart and removed in onStop.
 */
package app.recipe.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import databinding.FragmentSettingsBinding

/**
 * The Account tab. Signed out it holds the sign-in screen; signed in it shows the user's name and
 * a sign-out, which brings the sign-in screen back.
 */
class SettingsFragment : Fragment() {
    private var binding: FragmentSettingsBinding? = null
    private val auth = FirebaseAuth.getInstance()
    /**
     * Kept as a single instance so that onStop removes the same listener that onStart added.
     */
    private val authListener = FirebaseAuth.AuthStateListener { showState() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentSettingsBinding.inflate(inflater, container, false)
        binding = b
        b.signOutButton.setOnClickListener { auth.signOut() }
        showState()
        return b.root
    }

    override fun onStart() {
        super.onStart()
        auth.addAuthStateListener(authListener)
    }

    override fun onStop() {
        auth.removeAuthStateListener(authListener)
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun showState() {
        // An auth change can arrive while no view exists; then nothing is updated.
        val b = binding ?: return
        val user = auth.currentUser
        b.accountLayout.visibility = if (user == null) View.GONE else View.VISIBLE
        // The display name is preferred over the e-mail; when signed out both are null and the
        // text is cleared.
        b.accountName.text = user?.displayName ?: user?.email
        val guest = childFragmentManager.findFragmentById(b.guestContainer.id)
        // The existing child is checked first, so repeated calls neither stack sign-in screens nor
        // remove one twice.
        if (user == null && guest == null) {
            childFragmentManager.beginTransaction().replace(b.guestContainer.id, GuestFragment()).commit()
        } else if (user != null && guest != null) {
            childFragmentManager.beginTransaction().remove(guest).commit()
        }
    }
}
