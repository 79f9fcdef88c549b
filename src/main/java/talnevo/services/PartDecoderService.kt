/*
 * Reads a multipart part's whole body as UTF-8 text, then closes it.
 */
package talnevo.services

import javax.servlet.http.Part

object PartDecoderService {
    fun toString(part: Part): String {
        return part.inputStream.reader().use { it.readText() }
    }
}
