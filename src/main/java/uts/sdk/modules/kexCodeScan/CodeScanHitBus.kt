/*
 * Passes scan hits from producers to a consumer through a thread-safe first-in, first-out queue.
 * Each hit is a three-string array, polled one at a time, and detach discards pending hits.
 */
package uts.sdk.modules.kexCodeScan

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 以数组传递扫码命中。
 * 下标：0=content，1=format，2=fromAlbum(1/0)
 */
object CodeScanHitBus {
	private val queue: ConcurrentLinkedQueue<Array<String>> = ConcurrentLinkedQueue()

	@JvmStatic
	fun emitHit(content: String, format: String, fromAlbum: Boolean) {
		queue.offer(arrayOf(content, format, if (fromAlbum) "1" else "0"))
	}

	/**
	 * Returns null once the queue is empty, so callers can loop until null.
	 */
	@JvmStatic
	fun pollHit(): Array<String>? = queue.poll()

	@JvmStatic
	fun detach() {
		queue.clear()
	}
}
