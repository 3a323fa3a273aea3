/*
 * Defines a scan failure as a uni error whose errCode can be reassigned.
 */
package uts.sdk.modules.kexCodeScan

import io.dcloud.uniapp.IUniError

interface CodeScanFail : IUniError {
    override var errCode: Number
}
