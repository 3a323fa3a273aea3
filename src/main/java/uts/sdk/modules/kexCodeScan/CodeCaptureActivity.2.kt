/*
 * Declares private request codes, a permission error code and the camera analysis target
 * resolution used by the capture screen.
 */
package uts.sdk.modules.kexCodeScan

import android.util.Size

private const val CAMERA_PERM_REQ = 53012
private const val PICK_IMAGE_REQ = 53013
private const val ERR_PERMISSION = 9021002


private val ANALYSIS_TARGET_RESOLUTION = Size(1920, 1080)
