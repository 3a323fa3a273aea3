/*
 * Builds a scan failure from a code, filling subject and message from module-level lookups. An
 * unknown code gets an empty message.
 */
package uts.sdk.modules.kexCodeScan

import io.dcloud.uniapp.UniError

open class CodeScanFailImpl(errCode: Number) : UniError(), CodeScanFail {
    override lateinit var errCode: Number

    init {
        this.errSubject = CodeScanErrorSubject
        this.errCode = errCode
        this.errMsg = CodeScanErrorText[errCode] ?: ""
    }
}
