/*
 * Sends the entered e-mail and password to Firebase Authentication, creating an account or signing
 * in depending on which button was pressed. A blank field or a failed task is reported with a
 * snackbar. On success, onSignedIn decides whether to close the activity or rebuild the hosting
 * fragment. The binding exists only between onCreateView and onDestroyView.
 */
package app.recipe.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.seltaria.easyrecipes.RecipeMarks
import databinding.FragmentGuestBinding
import com.seltaria.easyrecipes.R

/**
 * Sign-in screen: e-mail and password, signing in or registering. Opened for the recipe screen
 * (argument fromActivity = "Recipe") it closes its activity once signed in; inside another
 * fragment it has that fragment rebuilt, which then shows the signed-in state.
 */
class GuestFragment : Fragment() {
    private var _binding: FragmentGuestBinding? = null
    /**
     * Throws if read while no view exists, so the completion callback, which can arrive later,
     * uses _binding instead.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGuestBinding.inflate(inflater, container, false)
        binding.signInButton.setOnClickListener { submit(register = false) }
        binding.registerButton.setOnClickListener { submit(register = true) }
        return binding.root
    }

    private fun submit(register: Boolean) {
        val email = binding.emailInput.text.toString().trim()
        val password = binding.passwordInput.text.toString()
        // Only the e-mail is trimmed, so a password of spaces is not empty and goes on to
        // Firebase.
        if (email.isEmpty() || password.isEmpty()) {
            RecipeMarks().showSnackbar(binding.root, getString(R.string.signInFailed))
            return
        }
        val auth = FirebaseAuth.getInstance()
        val task = if (register) auth.createUserWithEmailAndPassword(email, password)
        else auth.signInWithEmailAndPassword(email, password)
        // Passing the activity ties the listener to it, so the listener is removed when that
        // activity stops.
        task.addOnCompleteListener(requireActivity()) { result ->
            if (!result.isSuccessful) {
                // By the time the task completes the view may be destroyed, and then no snackbar
                // is shown.
                _binding?.let { RecipeMarks().showSnackbar(it.root, getString(R.string.signInFailed)) }
            } else {
                onSignedIn()
            }
        }
    }

    private fun onSignedIn() {
        val host = parentFragment
        // With no parent fragment there is nothing to rebuild, so the activity closes, just as for
        // the recipe screen.
        if (arguments?.getString("fromActivity") == "Recipe" || host == null) {
            requireActivity().finish()
        } else {
            // Detaching and re-attaching the host recreates its view, so its onCreateView runs
            // again and sees the signed-in user.
            host.parentFragmentManager.beginTransaction().detach(host).attach(host).commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
