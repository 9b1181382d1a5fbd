package app.recipe.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.seltaria.easyrecipes.FavoritesFragment2
import com.google.firebase.auth.FirebaseAuth
import databinding.HomeBinding2

class MainFragment : Fragment() {

    private var _binding: HomeBinding2? = null
    /**
     * Valid only between onCreateView and onDestroyView. Reading it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = HomeBinding2.inflate(inflater, container, false)

        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        // The child screen depends on whether a user is signed in
        if (currentUser != null) {
            childFragmentManager.beginTransaction()
                .replace(binding.container.id, FavoritesFragment2())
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
        // Drops the binding so the fragment does not keep the destroyed view hierarchy alive while
        // it sits on the back stack.
        _binding = null
    }
}
