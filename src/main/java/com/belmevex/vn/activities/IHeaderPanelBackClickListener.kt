/*
 * Callback that HeaderPanel calls when its back image is tapped.
 */
package com.belmevex.vn.activities

interface IHeaderPanelBackClickListener {
    fun onBackClickListener()
}
