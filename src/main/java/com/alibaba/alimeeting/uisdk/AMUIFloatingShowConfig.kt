/*
 * Holds read-only with, height, radius, startX and startY values, all fixed at construction.
 */
package com.alibaba.alimeeting.uisdk

class AMUIFloatingShowConfig(
    val with: Int,
    val height: Int,
    val radius: Float,
    val startX: Int,
    val startY: Int
)
