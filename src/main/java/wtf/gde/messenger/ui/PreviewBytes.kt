/*
 * Reads the whole file, falling back to an empty array on any exception.
 */
package wtf.gde.messenger.ui

import java.io.File

internal fun readPreviewBytes(f: File): ByteArray = try { f.readBytes() } catch (_: Exception) { ByteArray(0) }
