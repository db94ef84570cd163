/*
 * Returns the file's full contents, or an empty array when reading throws.
 */
package wtf.gde.messenger.ui

import java.io.File

internal fun readFileBytes(out: File): ByteArray = try { out.readBytes() } catch (_: Exception) { ByteArray(0) }
