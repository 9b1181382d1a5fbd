/*
 * Shows the guest screen: when its context is attached it applies the app font scale from
 * ArrayStore, then it inflates its layout, sets up the toolbar and puts a GuestFragment in the
 * container. The "fromActivity" string extra that launched it is copied unchanged into the
 * fragment's arguments, so the fragment reads that value from its own arguments rather than from
 * the intent.
 */
package com.seltaria.easyrecipes

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.recipe.ui.GuestFragment
import databinding.RegistrationBinding

class RegistrationActivity : AppCompatActivity() {
    private lateinit var binding: RegistrationBinding

    // Масштаб шрифту з налаштувань застосунку
    override fun attachBaseContext(newBase: Context?) {
        // A scale of zero or below keeps the system setting, and a null context or configuration
        // also falls back to the unchanged base context.
        if (ArrayStore.fontScale > 0) {
            newBase?.resources?.configuration?.let { config ->
                config.fontScale = ArrayStore.fontScale
                val context = newBase.createConfigurationContext(config)
                super.attachBaseContext(context)
            } ?: super.attachBaseContext(newBase)
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = RegistrationBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        setupToolbar()

        val fromActivity = intent.getStringExtra("fromActivity")

        val fragment = GuestFragment().apply {
            arguments = Bundle().apply {
                putString("fromActivity", fromActivity)
            }
        }

        // replace removes any fragment already in the container, so the guest fragment is the only
        // one shown.
        supportFragmentManager
            .beginTransaction()
            .replace(binding.fragmentContainer.id, fragment)
            .commit()
    }

    private fun setupToolbar() {
        binding.toolbar.setTitleTextAppearance(this, R.style.ToolbarTitle)
        // The toolbar's navigation button goes through the back dispatcher, so it behaves exactly
        // like the system back action.
        binding.toolbar.setNavigationOnClickListener {
            handleBackClick()
        }
    }

    private fun handleBackClick() {
        onBackPressedDispatcher.onBackPressed()
    }
}
