/*
 * Resumes the fragment's postponed enter transition when a pre-draw listener runs it.
 */
package com.galnovex.status.saver.fragments.messageview

import android.view.View

class TransitionStarter(
    private val view: View,
    private val fragment: ConversationDetailFragment
) : Runnable {

    override fun run() = fragment.startPostponedEnterTransition()

}
