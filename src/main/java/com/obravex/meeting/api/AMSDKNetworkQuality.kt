package com.obravex.meeting.api

/**
 * Network quality grades, in ascending order (the ordinal is the grade).
 */
enum class AMSDKNetworkQuality {
    GRADE_ZERO,
    GRADE_ONE,
    GRADE_TWO,
    GRADE_THREE,
    GRADE_FOUR,
    GRADE_FIVE
}
