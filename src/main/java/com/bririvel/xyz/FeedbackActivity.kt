/*
 * Shows a feedback form with a back button in the top bar. Tapping submit only checks that both
 * text fields hold something and shows a toast for the result.
 */
package com.bririvel.xyz

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.qmuiteam.qmui.widget.QMUITopBarLayout

class FeedbackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_feedback)

        initTopBar()
        initFeedback()
    }

    private fun initTopBar() {
        findViewById<QMUITopBarLayout>(R.id.feedback_topbar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<QMUITopBarLayout>(R.id.feedback_topbar).setTitle(resources.getString(R.string.feedback))
    }

    private fun initFeedback() {
        findViewById<Button>(R.id.feedback_btn_submit).setOnClickListener { submitFeedback() }
    }

    private fun submitFeedback() {
        // The test is an exact match with "", so a field holding only spaces counts as filled. If
        // either field is empty, the submit_tips toast is shown instead of submit_success.
        if (findViewById<EditText>(R.id.feedback_edit_feedback).text.toString() == ""
            || findViewById<EditText>(R.id.feedback_edit_qq).text.toString() == ""
        ) {
            Toast.makeText(this, resources.getString(R.string.submit_tips), Toast.LENGTH_LONG).show()
        } else
            Toast.makeText(this, resources.getString(R.string.submit_success), Toast.LENGTH_LONG).show()
    }
}
