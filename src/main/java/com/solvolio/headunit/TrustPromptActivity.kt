package com.solvolio.headunit

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solvolio.headunit.databinding.ActivityTrustBinding
import com.solvolio.headunit.service.HeadUnitService

/**
 * Asks whether to trust a phone: always, once, or ignore. The choice is passed on to the
 * running [HeadUnitService].
 */
class TrustPromptActivity : AppCompatActivity() {

    /**
     * Set by a button choice so onDestroy does not send a second "ignore".
     */
    private var chosen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityTrustBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Fall back to a generic label when no name was given.
        val id = intent.getStringExtra(EXTRA_ID).orEmpty()
        val nameExtra = intent.getStringExtra(EXTRA_NAME).orEmpty()
        // The service receives this fallback label for a blank name; onDestroy passes the raw
        // extra, which may be empty.
        val name = nameExtra.ifBlank { getString(R.string.unknown_phone) }
        binding.prompt.text = getString(R.string.trust_prompt, name)

        binding.alwaysButton.setOnClickListener { choose(id, name, "always") }
        binding.onceButton.setOnClickListener { choose(id, name, "once") }
        binding.ignoreButton.setOnClickListener { choose(id, name, "ignore") }
    }

    /** Closing without a choice counts as "ignore"; a configuration change is no closing. */
    override fun onDestroy() {
        // Back press or any other dismissal leaves chosen false; a rotation recreates the prompt.
        if (!chosen && !isChangingConfigurations) {
            // With no running service the choice is dropped.
            HeadUnitService.instance?.onTrustChoice(
                intent.getStringExtra(EXTRA_ID).orEmpty(),
                intent.getStringExtra(EXTRA_NAME).orEmpty(),
                "ignore",
            )
        }
        super.onDestroy()
    }

    private fun choose(id: String, name: String, choice: String) {
        // Set before finish so the following onDestroy skips its "ignore".
        chosen = true
        HeadUnitService.instance?.onTrustChoice(id, name, choice)
        finish()
    }

    companion object {
        /** The phone's id. */
        const val EXTRA_ID = "device_id"
        /**
         * A blank value is shown and reported as the unknown-phone label.
         */
        const val EXTRA_NAME = "device_name"
    }
}
