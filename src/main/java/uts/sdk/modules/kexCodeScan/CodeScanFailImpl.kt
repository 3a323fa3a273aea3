/*
 * Builds a scan failure from a code, filling subject and message from module-level lookups. An
 * unknown code gets an empty message.
 */
package uts.sdk.modules.kexCodeScan

import io.dcloud.uniapp.UniError

open class CodeScanFailImpl(errCode: Number) : UniError(), CodeScanFail {
    init {
        this.errSubject = codeScanErrorSubject
        this.errCode = errCode
        this.errMsg = codeScanErrorText[errCode] ?: ""
    }

    override lateinit var errCode: Number
}
