/*
 * Drives the Settings screens by clicking nodes it finds, in one of three two-step sequences
 * chosen by static flags. Screens set those flags through the companion setters before they open a
 * settings page. Each accessibility event then looks for the next button of the active sequence
 * and moves on only when a click succeeds. A finished force stop or app-cache run clears its flag,
 * goes back and broadcasts CacheCleaner.APP_HANDLED. The storage-settings run only clears its
 * flag.
 */
package com.evmerel.systemrepair.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.repair.core.util.CacheCleaner

/**
 * Presses the Settings app's buttons for the cleaning screens. A screen sets the flags before it
 * opens an app's settings; once that app is done the service clears the run flag, goes back and,
 * for the app-details runs, broadcasts "SystemRepairForAndroid.forceStop" so the screen opens the
 * next app.
 */
class SystemRepairAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // With no run requested, events are ignored, so nothing is clicked during normal use.
        if (!forceStopActive && !cleaningActive) return
        // No active window yet; a later event retries.
        val root = rootInActiveWindow ?: return
        // A force stop outranks a cache run when both flags are set.
        if (forceStopActive) {
            forceStop(root)
        } else if (appDetailsMode) {
            clearAppCache(root)
        } else {
            clearCachedData(root)
        }
    }

    /** App details: "Force stop", then the confirm dialog's OK. */
    private fun forceStop(root: AccessibilityNodeInfo) {
        if (!forceStopMode) {
            val button = findNode(root, "com.android.settings:id/force_stop_button", "Force stop") ?: return
            // The step advances only when the click is performed, so a failed click is retried on
            // the next event.
            if (click(button)) forceStopMode = true
        } else {
            // Until the confirm dialog appears, no OK node is found and the method waits for
            // another event.
            val ok = findNode(root, "android:id/button1", "OK") ?: return
            if (click(ok)) {
                forceStopActive = false
                forceStopMode = false
                finishApp()
            }
        }
    }

    /** App details: the "Storage" entry, then "Clear cache" on the app's storage page. */
    private fun clearAppCache(root: AccessibilityNodeInfo) {
        if (!firstPressDone) {
            // Matched by label alone, with prefix on; for example, a label "Storage 12 MB" also
            // matches.
            val storage = findNode(root, null, "Storage", prefix = true) ?: return
            if (click(storage)) firstPressDone = true
        } else {
            val button = findNode(root, "com.android.settings:id/clear_cache_button", "Clear cache") ?: return
            if (click(button)) {
                cleaningActive = false
                firstPressDone = false
                finishApp()
            }
        }
    }

    /** Storage settings (below O): the "Cached data" entry, then its dialog's OK. */
    private fun clearCachedData(root: AccessibilityNodeInfo) {
        if (!firstPressDone) {
            val entry = findNode(root, null, "Cached data") ?: return
            if (click(entry)) firstPressDone = true
        } else {
            val ok = findNode(root, "android:id/button1", "OK") ?: return
            // This run ends without going back or broadcasting. The flags are cleared so that
            // later events do nothing.
            if (click(ok)) {
                cleaningActive = false
                firstPressDone = false
            }
        }
    }

    private fun finishApp() {
        performGlobalAction(GLOBAL_ACTION_BACK)
        // setPackage limits the broadcast to this app's own receivers, and the back action is
        // taken first.
        sendBroadcast(Intent(CacheCleaner.APP_HANDLED).setPackage(packageName))
    }

    /**
     * The first node, depth first, with the view id or with text as its whole text (case aside);
     * with prefix, a text that starts with text also counts, for an entry whose label runs on.
     */
    private fun findNode(node: AccessibilityNodeInfo?, viewId: String?, text: String, prefix: Boolean = false): AccessibilityNodeInfo? {
        if (node == null) return null
        val label = node.text?.toString()
        // A view-id match wins regardless of text, and a null text never matches. A node is
        // checked before its children, so the outermost match is returned; a null child from
        // getChild returns no match at the top.
        if ((viewId != null && node.viewIdResourceName == viewId) ||
            label?.equals(text, ignoreCase = true) == true ||
            (prefix && label?.startsWith(text, ignoreCase = true) == true)
        ) return node
        for (i in 0 until node.childCount) {
            findNode(node.getChild(i), viewId, text, prefix)?.let { return it }
        }
        return null
    }

    /** Clicks the node or, for a label, its nearest clickable parent. */
    private fun click(node: AccessibilityNodeInfo): Boolean {
        var target: AccessibilityNodeInfo? = node
        // A label is often not clickable itself; for example, a TextView inside a clickable row
        // gets the row clicked.
        while (target != null && !target.isClickable) target = target.parent
        // If no ancestor is clickable, the node itself is tried, and the result decides whether
        // the caller's step advances.
        return (target ?: node).performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    override fun onInterrupt() {}

    companion object {
        /** A force stop is asked for the app whose details the screen opens next. */
        private var forceStopActive = false

        /** "Force stop" was pressed; the confirm dialog's OK comes next. */
        private var forceStopMode = false

        /** Cache runs: true on an app's details page, false on storage settings (below O). */
        private var appDetailsMode = false

        /** A cache run is on for the settings page the screen opens next. */
        private var cleaningActive = false

        /** A cache run's first entry was pressed; its second button comes next. */
        private var firstPressDone = false

        fun setForceStopActive(active: Boolean) {
            forceStopActive = active
            // Starting or stopping a force stop resets its step, so a run left halfway through
            // never resumes at the OK button.
            forceStopMode = false
        }

        fun setForceStopMode(mode: Boolean) {
            forceStopMode = mode
        }

        fun setAppDetailsMode(mode: Boolean) {
            appDetailsMode = mode
            // Switching mode or starting a cache run always restarts the sequence at its first
            // press.
            firstPressDone = false
        }

        fun setCleaningActive(active: Boolean) {
            cleaningActive = active
            firstPressDone = false
        }
    }
}
