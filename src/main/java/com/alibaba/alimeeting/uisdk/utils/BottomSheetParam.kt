/*
 * Pairs a pixel height with a flag saying whether scrolling is needed.
 */
package com.alibaba.alimeeting.uisdk.utils

data class BottomSheetParam(
    val pxHeight: Int,
    val needScroll: Boolean
)
