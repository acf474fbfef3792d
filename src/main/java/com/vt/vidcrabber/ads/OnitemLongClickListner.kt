/*
 * Declares a one-method callback interface that receives the position of a long-pressed item.
 */
package com.vt.vidcrabber.ads

interface OnitemLongClickListner {
    fun onItemLongClick(position: Int)
}
