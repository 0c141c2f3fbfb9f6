package com.ralranor.sweethome3d.mobile

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.superwall.sdk.Superwall
import com.superwall.sdk.paywall.presentation.register
import org.apache.cordova.plugin.DZMonetizationAnalytics

class Onboarding : AppCompatActivity() {
    companion object {
        var completion: () -> Unit = {}
    }

    private lateinit var imageView: ImageView
    private lateinit var textBox1: TextView
    private lateinit var textBox2: TextView
    private lateinit var textBox3: TextView
    private lateinit var continueButton: Button
    private var currentStep = 0

    private val stepImages = listOf(
        R.drawable.step1_image,  // Step 1 Image
        R.drawable.step2_image,  // Step 2 Image
        R.drawable.step3_image,  // Step 3 Image
        R.drawable.step4_image   // Step 4 Image
    )

    private val stepTexts = listOf(
        Triple(R.string.onboarding_title_1, R.string.onboarding_subtitle_1, R.string.onboarding_description_1),
        Triple(R.string.onboarding_title_2, R.string.onboarding_subtitle_2, R.string.onboarding_description_2),
        Triple(R.string.onboarding_title_3, R.string.onboarding_subtitle_3, R.string.onboarding_description_3),
        Triple(R.string.onboarding_title_4, R.string.onboarding_subtitle_4, R.string.onboarding_description_4)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_onboarding)

        // Initialize views
        imageView = findViewById(R.id.imageView)
        textBox1 = findViewById(R.id.textBox1)
        textBox2 = findViewById(R.id.textBox2)
        textBox3 = findViewById(R.id.textBox3)
        continueButton = findViewById(R.id.nextButton)

        // Handle safe area for bottom
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.whiteBackground)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, 0, 0, systemBars.bottom) // Add padding for bottom safe area
            insets
        }
        // Update UI to set the first step's content
        updateUI()

        // Set default button text
        continueButton.text = getString(R.string.next_button)

        // Set button click listener
        continueButton.setOnClickListener {
            if (currentStep < 3) {
                if(currentStep == 0) {
                    DZMonetizationAnalytics.incrementReview(this@Onboarding)
                }
                currentStep++
                updateUI()
            } else {

                // All steps are complete
                // Get the shared preferences
                val sharedPreferences = getSharedPreferences("AppPreferences", MODE_PRIVATE)

                // Save the boolean value
                val editor = sharedPreferences.edit()
                editor.putBoolean("hasCompletedOnboarding", true)
                editor.apply() // Commit changes
                DZMonetizationAnalytics.completion()
                // Register a placement using Superwall
                Superwall.instance.register(event = "after_onboarding")

                DZMonetizationAnalytics.onSplashCompleted()

                Handler(Looper.getMainLooper()).postDelayed({
                    finish() // Close the activity after a short delay
                }, 1000)

                completion()

            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    private fun updateDots() {
        val dots = listOf(
            findViewById<View>(R.id.dot1),
            findViewById<View>(R.id.dot2),
            findViewById<View>(R.id.dot3),
            findViewById<View>(R.id.dot4)
        )

        dots.forEachIndexed { index, dot ->
            val layoutParams = dot.layoutParams
            if (index == currentStep) {
                // Active dot
                dot.setBackgroundColor(resources.getColor(R.color.onboarding_continue_button))
                layoutParams.width = dpToPx(9)  // Set width to 9dp
                layoutParams.height = dpToPx(9) // Set height to 9dp
            } else {
                // Inactive dot
                dot.setBackgroundColor(resources.getColor(android.R.color.darker_gray))
                layoutParams.width = dpToPx(6)  // Set width to 6dp
                layoutParams.height = dpToPx(6) // Set height to 6dp
            }
            dot.layoutParams = layoutParams  // Ensure the layout is updated
        }
    }

    // Helper function to convert dp to pixels
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    // Method to update UI
    private fun updateUI() {
        // Set the image for the current step
        imageView.setImageResource(stepImages[currentStep])

        // Set the text for the current step
        val (title, subtitle, description) = stepTexts[currentStep]
        textBox1.text = getString(title)
        textBox2.text = getString(subtitle)
        textBox3.text = getString(description)
        updateDots()
    }
}
