/*
 * Tints the rating bar's empty-star background red while an animation runs, then restores the
 * theme's normal control color when the animation ends.
 */
package app.brareto.vpn.me.ac

import android.content.res.ColorStateList
import android.view.animation.Animation

import androidx.core.content.ContextCompat

import app.brareto.vpn.databinding.RateDialogBinding

import com.google.android.material.color.MaterialColors

class AMRatingAnimationListener(private val binding: RateDialogBinding, private val am: AM) :
    Animation.AnimationListener {
    /**
     * The activity serves as the Context for resolving the framework holo red color.
     */
    override fun onAnimationStart(animation: Animation?) {
        binding.ratingBar.setProgressBackgroundTintList(
            ColorStateList.valueOf(
                ContextCompat.getColor(am, android.R.color.holo_red_light)
            )
        )
    }

    /**
     * Resolves colorControlNormal from the rating bar's own theme rather than using a fixed color,
     * so the restored tint follows the current theme.
     */
    override fun onAnimationEnd(animation: Animation?) {
        binding.ratingBar.setProgressBackgroundTintList(
            ColorStateList.valueOf(
                MaterialColors.getColor(
                    binding.ratingBar,
                    android.R.attr.colorControlNormal
                )
            )
        )
    }

    /**
     * Repeats leave the red tint in place.
     */
    override fun onAnimationRepeat(animation: Animation?) {
    }
}
