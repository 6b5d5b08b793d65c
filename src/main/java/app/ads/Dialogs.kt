/*
 * Builds the app's modal dialogs from layouts: the consent choice, the ad-free purchase and
 * pending notices, and the update, rating, permission and overlay prompts, each wiring its buttons
 * to listeners the caller supplies. Most follow one pattern: set the layout, size the window to
 * 90% of CleanerPrefs.screenWidth() on a transparent background, attach the click listeners, then
 * show. Nothing is returned, so callers learn the user's choice only through the listeners; the
 * consent dialog also reports its closing through ConsentClickListener.onConsentDismissed. The
 * rate-us dialog adds a star animation chained by chainAnimation.
 */
package app.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.View.OnClickListener
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.common.module.model.Consent
import com.evmerel.systemrepair.R
import app.interfaces.ActivityCallback
import app.interfaces.ConsentClickListener

/**
 * User consent dialog
 */
fun Context.showConsentDialog(cancelable: Boolean, activityCallback: ActivityCallback?, consent: Consent, consentClick: ConsentClickListener) {
    // The TransparentBackground style with no title bar lets the layout draw the whole dialog;
    // unlike the other dialogs here, its window is not sized by hand.
    val dialogConsent = Dialog(this, R.style.TransparentBackground)
    dialogConsent.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialogConsent.setContentView(R.layout.dialog_user_consent)
    // When cancelable is false, back does nothing and only the buttons that call cancel can close
    // the dialog.
    dialogConsent.setCancelable(cancelable)

    val tvTitle = dialogConsent.findViewById<TextView>(R.id.tvTitle)
    val tvCare = dialogConsent.findViewById<TextView>(R.id.tvCare)
    val tvNonPersonalize = dialogConsent.findViewById<TextView>(R.id.tvNonPersonalize)
    val tvAskToContinue = dialogConsent.findViewById<TextView>(R.id.tvAskToContinue)
    val tvDescription = dialogConsent.findViewById<TextView>(com.module.R.id.tvDesc)
    val tvLearnMore = dialogConsent.findViewById<TextView>(R.id.tvLearnMore)
    val tvPrivacyTitle = dialogConsent.findViewById<TextView>(R.id.tvPrivacyTitle)
    val tvContinue = dialogConsent.findViewById<TextView>(R.id.tvContinue)
    val tvInApp = dialogConsent.findViewById<TextView>(R.id.tvInApp)
    val cvNonPersonalize = dialogConsent.findViewById<CardView>(R.id.cvNonPersonalize)
    val cvInApp = dialogConsent.findViewById<CardView>(R.id.cvInApp)

    // With no data or account, every text keeps its layout default, but the click listeners below
    // are still attached.
    if (consent.data != null && consent.data?.account != null) {
        // The link is underlined only when account data exists; otherwise the layout's own styling
        // stays.
        tvLearnMore.paintFlags = tvLearnMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val button3 = consent.data?.account?.button3
        // A null or empty button3 hides the whole in-app card instead of showing a blank button.
        if (!TextUtils.isEmpty(button3)) {
            tvInApp.text = consent.data?.account?.button3
        } else {
            cvInApp.visibility = View.GONE
        }

        // These texts are assigned without checks, so a null field clears the layout text rather
        // than keeping it.
        tvTitle.text = consent.data?.account?.title
        tvCare.text = consent.data?.account?.careData
        tvAskToContinue.text = consent.data?.account?.askContinueData
        tvDescription.text = consent.data?.account?.description
        val button2 = consent.data?.account?.button2
        // A null or empty button2 hides the non-personalized card the same way.
        if (!TextUtils.isEmpty(button2)) {
            tvNonPersonalize.text = consent.data?.account?.button2
        } else {
            cvNonPersonalize.visibility = View.GONE
        }

        // Learn-more text holds the privacy title and the link text separated by "#"
        val learnMoreTitle = consent.data?.account?.learnMore
        if (!TextUtils.isEmpty(learnMoreTitle)) {
            // For example, "Privacy#Learn more" gives title "Privacy" and link "Learn more". Any
            // text after a second "#" is dropped; text without "#" is the title alone, and the
            // link keeps its layout text.
            val learnMoreText = learnMoreTitle!!.split("#".toRegex()).toTypedArray()
            tvPrivacyTitle.text = learnMoreText[0]
            if (learnMoreText.size > 1) tvLearnMore.text = learnMoreText[1]
        }
        // button1 is never hidden, so Continue stays even when its text is null or empty.
        tvContinue.text = consent.data?.account?.button1
    }

    tvContinue?.setOnClickListener { v: View? ->
        dialogConsent.cancel()
        // activityCallback must be non-null by the time Continue is tapped, or this throws. The
        // dialog is cancelled before onPersonalizedConsent runs.
        consentClick.onPersonalizedConsent(activityCallback!!)
    }
    // Here the callback runs while the dialog is still showing and the cancel follows, the reverse
    // of Continue.
    tvNonPersonalize?.setOnClickListener { v: View? ->
        consentClick.onNonPersonalizedConsent(activityCallback!!)
        dialogConsent.cancel()
    }
    // The in-app button does not use activityCallback, so it works even when the caller passed
    // null.
    tvInApp?.setOnClickListener { v: View? ->
        dialogConsent.cancel()
        consentClick.onBuyClick()
    }
    // Learn more leaves the dialog open and passes the whole consent object, not just a link.
    tvLearnMore?.setOnClickListener { v: View? ->
        consentClick.onPrivacyPolicyClick(consent)
    }

    // The receiver must be an Activity, because the cast throws for any other Context. The dialog
    // is skipped while the activity is finishing, so no window is attached to an activity that is
    // going away.
    if (!(this as Activity).isFinishing) {
        // The dismiss listener is attached after show(); this still covers every close, because a
        // button or back press can only close the dialog after this method has returned.
        dialogConsent.show()
    }
    // cancel() goes through dismiss, so onConsentDismissed runs after every button that closes the dialog
    // and after a back press when cancelable is true. It does not run if show() was skipped.
    dialogConsent.setOnDismissListener { consentClick.onConsentDismissed() }
}

/**
 * Ad free user dialog
 */
fun Context.showBuyAdFreeDialog(onClickListener: OnClickListener) {
    // Uses the default Dialog theme; the window settings below remove its background and set its
    // width.
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_buy_adfree_new)
    dialog.setCancelable(true)
    // Back still closes the dialog, but a touch outside it does not.
    dialog.setCanceledOnTouchOutside(false)
    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        // Starting from the window's current attributes keeps everything except the width and
        // height set here.
        lp.copyFrom(window.attributes)
        // The default window background is replaced so only the layout's own shape is visible.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This overrides the MATCH_PARENT width above, giving 90% of screenWidth() with integer
        // division. For example, 1080 gives 1080 - 108 = 972.
        lp.width = CleanerPrefs.screenWidth() - CleanerPrefs.screenWidth() / 10
        window.setAttributes(lp)
    }
    val ivCancel = dialog.findViewById<AppCompatImageView>(R.id.ivCancel)
    // tvBuy is looked up through com.module.R rather than the app's R, so dialog_buy_adfree_new
    // must contain a view with that id.
    dialog.findViewById<AppCompatTextView>(com.module.R.id.tvBuy).setOnClickListener {
        // The caller's listener runs before the dialog closes.
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    // The cancel icon closes without calling onClickListener, so the listener fires only for a buy
    // tap.
    ivCancel.setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/**
 * Ad free pending dialog
 */
fun showAdFreePendingDialog(context: Context) {
    // Shows a notice with no listener; it uses the same 90% width window as the buy dialog.
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)
    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = CleanerPrefs.screenWidth() - CleanerPrefs.screenWidth() / 10
        window.setAttributes(lp)
    }
    // Back and outside touches are ignored, so the only way to close this dialog is tvBuy.
    dialog.setCancelable(false)
    // Closing through tvBuy gives no callback, so the caller cannot tell when the notice was
    // closed.
    dialog.findViewById<AppCompatTextView>(com.module.R.id.tvBuy).setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/**
 * Show update
 */
fun Context.showUpdateCheckDialog() {
    // Both buttons cancel the dialog; only Update now first calls NetworkUtils.rateApp with this
    // context.
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_check_temp)
    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = CleanerPrefs.screenWidth() - CleanerPrefs.screenWidth() / 10
        window.setAttributes(lp)
    }
    val updateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val later = dialog.findViewById<TextView>(R.id.tvLater)
    updateNow.setOnClickListener { v: View? ->
        NetworkUtils.rateApp(this)
        dialog.cancel()
    }
    later.setOnClickListener { v: View? -> dialog.cancel() }
    // Back still cancels the dialog, but outside touches do not.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * System setting permission popup
 */
fun showSystemSettingPermissionDialog(context: Context?, clickListener: OnClickListener) {
    // A null context throws here.
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_system_setting_permission)
    // Same window sizing as showBuyAdFreeDialog: 90% of the screen width, with the height wrapping
    // the layout.
    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = CleanerPrefs.screenWidth() - CleanerPrefs.screenWidth() / 10
        window.setAttributes(lp)
    }
    // Cancel only dismisses, so clickListener runs for Allow alone.
    dialog.findViewById<AppCompatTextView>(com.module.R.id.tvCancel).setOnClickListener { dialog.dismiss() }
    dialog.findViewById<AppCompatTextView>(R.id.tvAllow).setOnClickListener {
        // Here the dialog closes before the listener runs, which is the reverse of the skip and
        // usage dialogs.
        dialog.dismiss()
        clickListener.onClick(it)
    }
    // setCancelable is never called, so back still closes the dialog with no callback; only
    // outside touches are blocked.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * Internet connection dialog
 */
fun Context.showInternetConnectionDialog() {
    // Takes no listener and sets no cancel flags, so tvClose and back both just close the dialog.
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)
    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = CleanerPrefs.screenWidth() - CleanerPrefs.screenWidth() / 10
        window.setAttributes(lp)
    }
    dialog.findViewById<AppCompatTextView>(R.id.tvClose).setOnClickListener { dialog.dismiss() }
    dialog.show()
}

/**
 * System repair skip popup
 */
fun showSystemRepairSkipDialog(context: Context?, onClickListener: OnClickListener, cancelOnClick: OnClickListener) {
    // A null context throws here, as in the other helpers that take Context?.
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_system_repair_skip)
    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = CleanerPrefs.screenWidth() - CleanerPrefs.screenWidth() / 10
        window.setAttributes(lp)
    }
    // Back and outside touches are ignored, so each way out goes through one of the two callbacks.
    dialog.setCancelable(false)
    val tvAllow = dialog.findViewById<AppCompatTextView>(R.id.tvAllow)
    // tvCancel comes from com.module.R while tvAllow uses the app's own id;
    // dialog_system_repair_skip must contain both.
    val tvCancel = dialog.findViewById<AppCompatTextView>(com.module.R.id.tvCancel)
    tvAllow.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    tvCancel.setOnClickListener {
        cancelOnClick.onClick(it)
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Usage access permission popup
 */
fun showPermissionUsageDialog(context: Context?, onClickListener: OnClickListener, cancelOnClick: OnClickListener) {
    // Built like the skip dialog, but from dialog_permission_usage with tvOk as the confirm
    // button.
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_permission_usage)
    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = CleanerPrefs.screenWidth() - CleanerPrefs.screenWidth() / 10
        window.setAttributes(lp)
    }
    // Back and outside touches are ignored, so the dialog closes only through OK or Cancel, each
    // calling its listener first.
    dialog.setCancelable(false)
    val tvOk = dialog.findViewById<AppCompatTextView>(R.id.tvOk)
    val tvCancel = dialog.findViewById<AppCompatTextView>(com.module.R.id.tvCancel)
    tvOk.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    tvCancel.setOnClickListener {
        cancelOnClick.onClick(it)
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Overlay Screen Dialog
 */
fun showOverlayScreenDialog(activity: Activity?, color: Int, imageId: Int, title: String, message: String, okClick: OnClickListener) {
    // activity must be non-null; it also supplies the context used to resolve color below.
    val dialog = Dialog(activity!!)
    dialog.setContentView(R.layout.dialog_overlay_screen)
    // Back closes the dialog without okClick, just as tvSkip does.
    dialog.setCancelable(true)
    // This assumes the dialog has a window. The enter and exit animations come from the
    // DialogTheme style.
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window!!.setWindowAnimations(R.style.DialogTheme)
    val tvSkip = dialog.findViewById<AppCompatTextView>(R.id.tvSkip)
    val tvAllow = dialog.findViewById<AppCompatTextView>(R.id.tvAllow)
    val tvTitle = dialog.findViewById<AppCompatTextView>(R.id.tvTitle)
    val tvMessage = dialog.findViewById<AppCompatTextView>(R.id.tvMessage)
    val clTopView = dialog.findViewById<ConstraintLayout>(R.id.clTopView)
    // lp starts from the window's current attributes, so the animation style set above survives
    // this second sizing pass.
    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = CleanerPrefs.screenWidth() - CleanerPrefs.screenWidth() / 10
        window.setAttributes(lp)
    }

    tvTitle.text = title
    tvMessage.text = message
    // color is a color resource id resolved through the activity, not a packed ARGB value.
    clTopView.setBackgroundColor(ContextCompat.getColor(activity, color))
    // imageId is a drawable resource applied as the button background.
    tvAllow.setBackgroundResource(imageId)

    // Skip only dismisses; okClick runs only from tvAllow, before the dialog closes.
    tvSkip.setOnClickListener { dialog.dismiss() }
    tvAllow.setOnClickListener {
        okClick.onClick(it)
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Rate us dialog; the five stars zoom in one after another.
 */
fun Context.showRateUsDialog(rateNowClickListener: OnClickListener) {
    val dialogRateApp = Dialog(this)
    dialogRateApp.setContentView(R.layout.dialog_for_rate_us)
    // Back closes the dialog and outside touches do not; neither calls rateNowClickListener.
    dialogRateApp.setCancelable(true)
    dialogRateApp.setCanceledOnTouchOutside(false)
    val window = dialogRateApp.window
    val lp = WindowManager.LayoutParams()
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = CleanerPrefs.screenWidth() - CleanerPrefs.screenWidth() / 10
        window.setAttributes(lp)
    }
    val tvLater = dialogRateApp.findViewById<TextView>(R.id.tvLater)
    val tvRateNow = dialogRateApp.findViewById<TextView>(R.id.tvRateNow)
    val iv1 = dialogRateApp.findViewById<ImageView>(R.id.ivRate1)
    val iv2 = dialogRateApp.findViewById<ImageView>(R.id.ivRate2)
    val iv3 = dialogRateApp.findViewById<ImageView>(R.id.ivRate3)
    val iv4 = dialogRateApp.findViewById<ImageView>(R.id.ivRate4)
    val iv5 = dialogRateApp.findViewById<ImageView>(R.id.ivRate5)

    // Each star gets its own Animation instance because the listener that advances the chain is
    // stored on the instance. Sharing one instance would leave a single listener for all five
    // stars.
    val animation1 = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in_home_flag)
    val animation2 = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in_home_flag)
    val animation3 = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in_home_flag)
    val animation4 = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in_home_flag)
    val animation5 = AnimationUtils.loadAnimation(this, com.module.R.anim.zoom_in_home_flag)
    // Only the first star is made visible here. The others become visible only when the chain
    // reaches them.
    iv1.visibility = View.VISIBLE
    iv1.clearAnimation()
    iv1.startAnimation(animation1)

    // The listener can be attached after startAnimation because the animation runs only once the
    // dialog is drawn, so the first onAnimationEnd is not missed.
    animation1.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }

        // When the first star's zoom ends, the second star appears and starts its own zoom; the
        // next three listeners each repeat this one star further.
        override fun onAnimationEnd(animation: Animation) {
            chainAnimation(iv1, iv2, animation2)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }
    })

    animation2.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {
            chainAnimation(iv2, iv3, animation3)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }
    })

    animation3.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {
            chainAnimation(iv3, iv4, animation4)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }
    })

    animation4.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {
            chainAnimation(iv4, iv5, animation5)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }
    })

    // The fifth star ends the chain, so its listener does nothing.
    animation5.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {

        }

        override fun onAnimationRepeat(animation: Animation) {

        }
    })

    // Later closes the dialog without a callback.
    tvLater.setOnClickListener { v: View? -> dialogRateApp.dismiss() }
    tvRateNow.setOnClickListener { v: View? ->
        dialogRateApp.dismiss()
        // The dialog is dismissed before the rate callback receives the clicked view.
        rateNowClickListener.onClick(v)
    }

    // The first star's animation, started above, runs once this shows the dialog and it is drawn.
    dialogRateApp.show()
}

// Stops the animation on [from], then shows [to] and starts [anim] on it
private fun chainAnimation(from: ImageView, to: ImageView, anim: Animation) {
    // The finished star's animation is cleared before the next one starts, so one star animates at
    // a time.
    from.clearAnimation()
    to.visibility = View.VISIBLE
    // Clearing first makes the star restart from the beginning even if an earlier run is still
    // attached.
    to.clearAnimation()
    to.startAnimation(anim)
}

/**
 * Permission alert
 */
fun showPermissionAlertDialog(context: Context?, onClickDelete: OnClickListener) {
    // An OK and Cancel alert built like the usage dialog, but with a single listener, which runs
    // only for OK.
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_permission_alert)
    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = CleanerPrefs.screenWidth() - CleanerPrefs.screenWidth() / 10
        window.setAttributes(lp)
    }
    // Cancel closes the dialog without any callback, so onClickDelete runs only for OK.
    dialog.setCancelable(false)
    val tvOk = dialog.findViewById<AppCompatTextView>(R.id.tvOk)
    val tvCancel = dialog.findViewById<AppCompatTextView>(com.module.R.id.tvCancel)
    tvOk.setOnClickListener {
        onClickDelete.onClick(it)
        dialog.dismiss()
    }
    tvCancel.setOnClickListener { dialog.dismiss() }
    dialog.show()
}
