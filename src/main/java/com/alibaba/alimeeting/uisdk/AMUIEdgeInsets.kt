package com.alibaba.alimeeting.uisdk

/**
 * 浮窗距屏幕四边的边距（像素）
 */
class AMUIEdgeInsets(val left: Int, val top: Int, val right: Int, val bottom: Int)
