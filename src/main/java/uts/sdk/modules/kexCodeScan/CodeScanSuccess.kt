/*
 * Carries one scan result; content and format are marked non-null for JSON, while fromAlbum may
 * stay null.
 */
package uts.sdk.modules.kexCodeScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CodeScanSuccess(
	@JsonNotNull var content: String,
	@JsonNotNull var format: String,
	var fromAlbum: Boolean? = null
) : UTSObject()
