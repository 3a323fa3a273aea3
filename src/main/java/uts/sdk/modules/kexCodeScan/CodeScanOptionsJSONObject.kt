/*
 * Mirrors the scan options as a JSON object subclass, holding callbacks as generic UTSCallback
 * values instead of typed functions. Every field defaults to null until set.
 */
package uts.sdk.modules.kexCodeScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CodeScanOptionsJSONObject : UTSJSONObject() {
	var smartZoom: Boolean? = null
	var formats: UTSArray<String>? = null
	var vibrate: Boolean? = null
	var continuous: Boolean? = null
	var fromAlbum: Boolean? = null
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
