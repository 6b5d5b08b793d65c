/*
 * Wraps the AndroidX permission calls and shows a non-cancelable dialog. checkPermissions folds
 * many permissions into one answer (all must be granted), and shouldShowRationale does the same
 * with any one sufficing. The single dialog field is shared by showRationale and dismiss, so
 * dismiss can only reach the most recent rationale dialog.
 */
package app.common.core.utils.helpers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evmerel.systemrepair.R

/**
 * Runtime permission checks and requests, and the dialog that explains a refused permission.
 */
object PermissionHelper {

    /** The rationale dialog on screen, if any. */
    private var dialog: AlertDialog? = null

    /** True when every one of the permissions is granted. */
    fun checkPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks for all the permissions at once. The user's answers arrive in the activity's
     * onRequestPermissionsResult under requestCode.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /** True when the system would still show its request for one of the permissions. */
    fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    /**
     * Explains why the permissions are needed: "Allow" runs okClick, "Not now" runs cancelClick;
     * either closes the dialog.
     */
    fun showRationale(
        activity: Activity,
        title: String,
        message: String,
        okClick: View.OnClickListener,
        cancelClick: View.OnClickListener
    ) {
        // The buttons get null listeners here and their real handlers once the dialog is shown,
        // since getButton returns them only after show. With setCancelable(false), back and
        // outside taps don't close it, so a button is the only way out.
        val shown = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.allow, null)
            .setNegativeButton(R.string.not_now, null)
            .create()
        shown.setOnShowListener {
            // Setting the button's own click listener bypasses AlertDialog's automatic dismiss,
            // hence the explicit dismiss before the caller's listener gets the button view.
            shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { v ->
                shown.dismiss()
                okClick.onClick(v)
            }
            shown.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener { v ->
                shown.dismiss()
                cancelClick.onClick(v)
            }
        }
        // Kept even when not shown, so a later dismiss() still clears it.
        dialog = shown
        // Skipped while the activity is finishing, since its window may already be going away.
        if (!activity.isFinishing) shown.show()
    }

    /** Closes the rationale dialog if one is on screen. */
    fun dismiss() {
        dialog?.let { if (it.isShowing) it.dismiss() }
        dialog = null
    }
}
