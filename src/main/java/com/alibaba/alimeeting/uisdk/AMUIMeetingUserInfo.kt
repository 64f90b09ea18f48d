package com.alibaba.alimeeting.uisdk

import java.io.Serializable

/**
 * 用户信息用于展示用
 */
class AMUIMeetingUserInfo(val userId: String) : Serializable {

    // 用户姓名
    var displayName: String? = null

    // 用户头像
    var avatarUrl: String? = null

    // 用户描述
    var detail: String? = null
}
