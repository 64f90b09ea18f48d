package com.alibaba.alimeeting.uisdk.detail.plugins.host

interface IAMUIPermissionApplyObserver {

    /**
     * if apply is not null: received new permission apply
     * else permission applies were removed
     */
    fun onPermissionApplyListChanged(apply: AMUIPermissionApplyItem?)

}
