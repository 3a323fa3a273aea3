/*
 * Holds typed scan options and result callbacks. Every field is nullable and defaults to null, so
 * an option left out stays null, and complete receives an untyped result.
 */
package uts.sdk.modules.kexCodeScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class CodeScanOptions(
	var smartZoom: Boolean? = null,
	var formats: UTSArray<String>? = null,
	var vibrate: Boolean? = null,
	var continuous: Boolean? = null,
	var fromAlbum: Boolean? = null,
	var success: ((res: CodeScanSuccess) -> Unit)? = null,
	var fail: ((err: CodeScanFail) -> Unit)? = null,
	var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
