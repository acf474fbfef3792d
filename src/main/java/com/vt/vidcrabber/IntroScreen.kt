/*
 * Shows a two-page image introduction once and afterwards sends the user straight to HomeActivity.
 * On each launch onCreate first asks startHomeActivity to check the "SkipIntro" flag in the
 * package-named shared preferences, then builds a ViewPager backed by ImageAdapter. A page-change
 * listener writes the action button's label, and the click handler reads that label back to decide
 * whether to advance a page or to finish. When it finishes, it records the flag, so later launches
 * skip the intro.
 */
package com.vt.vidcrabber

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class IntroScreen : AppCompatActivity() {
    lateinit var introPager: ViewPager
    lateinit var actionTextView: TextView
    /**
     * Drawable ids in page order; ImageAdapter takes both its page count and each page's image
     * from this array.
     */
    internal var introImages = intArrayOf(
        R.drawable.intro_1,
        R.drawable.intro_2
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_intro_screen)
            // Runs before any view setup; when the flag is already true it opens HomeActivity and
            // finishes this activity.
            startHomeActivity()
            introPager = findViewById(R.id.introPager)
            // Button is a TextView subclass, so it is stored as a TextView and only its label and
            // clicks are used.
            actionTextView = findViewById<Button>(R.id.action)

            introPager.adapter = ImageAdapter(applicationContext)
            introPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    // With two images, position 0 is the first page and any other position is the
                    // last, so the label reads "Done" there.
                    actionTextView.text = if (position == 0) "Next" else "Done"
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageScrollStateChanged(state: Int) {}
            })

            actionTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The label is the only record of the current page: "Next" jumps to page 1
                    // with animation, and any other text ends the intro.
                    if (actionTextView.text == "Next") {
                        introPager.setCurrentItem(1, true)
                    } else {
                        // Same preference file and key that startHomeActivity reads; apply()
                        // updates the in-memory value at once, so the next call already sees true.
                        getSharedPreferences(packageName, Context.MODE_PRIVATE)
                                .edit().putBoolean("SkipIntro", true).apply()
                        startHomeActivity()
                        finish()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Does nothing when the flag is absent or false, leaving the intro on screen.
     */
    private fun startHomeActivity() {
        if (getSharedPreferences(packageName, Context.MODE_PRIVATE)
                .getBoolean("SkipIntro", false)) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
    }

    /**
     * Builds one full-bleed ImageView per page, using the application context passed in from
     * onCreate.
     */
    inner class ImageAdapter(private var mContext: Context) : PagerAdapter() {


        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val iv = ImageView(mContext)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            // The position indexes introImages, and the pager only asks for positions below
            // getCount.
            iv.setImageResource(introImages[position])

            // The returned ImageView is also the key object, which isViewFromObject compares with
            // the page view.
            container.addView(iv, 0)
            return iv

        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The cast holds because instantiateItem only ever returns ImageViews.
            container.removeView(`object` as ImageView)
        }

        override fun getCount(): Int {
            return introImages.size
        }

    }
}
