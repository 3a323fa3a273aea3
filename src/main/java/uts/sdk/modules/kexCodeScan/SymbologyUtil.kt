/*
 * Maps ML Kit barcode format constants to the symbology names used in the options and results.
 * parseFormatList reads the comma-separated names that Index.kt joins from options.formats;
 * nameOf gives the name back for a result.
 */
package uts.sdk.modules.kexCodeScan

import com.google.mlkit.vision.barcode.common.Barcode

object SymbologyUtil {

	private val namedFormats: List<Pair<String, Int>> = listOf(
		"CODE_128" to Barcode.FORMAT_CODE_128,
		"CODE_39" to Barcode.FORMAT_CODE_39,
		"CODE_93" to Barcode.FORMAT_CODE_93,
		"CODABAR" to Barcode.FORMAT_CODABAR,
		"DATA_MATRIX" to Barcode.FORMAT_DATA_MATRIX,
		"EAN_13" to Barcode.FORMAT_EAN_13,
		"EAN_8" to Barcode.FORMAT_EAN_8,
		"ITF" to Barcode.FORMAT_ITF,
		"QR_CODE" to Barcode.FORMAT_QR_CODE,
		"UPC_A" to Barcode.FORMAT_UPC_A,
		"UPC_E" to Barcode.FORMAT_UPC_E,
		"PDF417" to Barcode.FORMAT_PDF417,
		"AZTEC" to Barcode.FORMAT_AZTEC
	)

	/**
	 * Unknown names are skipped; with no known name the result is FORMAT_ALL_FORMATS alone, so
	 * no filter means every format.
	 */
	@JvmStatic
	fun parseFormatList(csv: String): IntArray {
		val out = ArrayList<Int>()
		for (part in csv.split(",")) {
			val name = part.trim()
			val fmt = namedFormats.firstOrNull { it.first == name }?.second ?: continue
			if (!out.contains(fmt)) out.add(fmt)
		}
		return if (out.isEmpty()) intArrayOf(Barcode.FORMAT_ALL_FORMATS) else out.toIntArray()
	}

	@JvmStatic
	fun nameOf(format: Int): String = namedFormats.firstOrNull { it.second == format }?.first ?: "UNKNOWN"

	/** Potential codes that were located but not read carry no text. */
	@JvmStatic
	fun isDecodedText(barcode: Barcode): Boolean = !barcode.rawValue.isNullOrEmpty()
}
