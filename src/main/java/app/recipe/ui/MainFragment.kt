/*
 * Hosts one child screen chosen by sign-in state: FavoritesFragment when Firebase has a current
 * user, and GuestFragment otherwise, placed in the binding's container.
 */
package app.recipe.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.seltaria.easyrecipes.FavoritesFragment
import com.google.firebase.auth.FirebaseAuth
import databinding.FragmentMainBinding

class MainFragment : Fragment() {

    private var _binding: FragmentMainBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Reading it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMainBinding.inflate(inflater, container, false)

        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        // The child screen depends on whether a user is signed in
        if (currentUser != null) {
            // replace removes any fragment already in the container, so the container holds a
            // single child even when the view is recreated.
            childFragmentManager.beginTransaction()
                .replace(binding.container.id, FavoritesFragment())
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(binding.container.id, GuestFragment())
                .commit()
        }

        return binding.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the old views be collected while the fragment instance lives
        // on.
        _binding = null
    }
}
