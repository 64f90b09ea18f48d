// Stands in for the permission library (com.obravex.permission is not served).
package com.obravex.permission

/**
 * The outcome for one permission; the name is the platform's, e.g. Manifest.permission.CAMERA.
 */
class PermissonResult(val permissionName: String, val granted: Boolean)
