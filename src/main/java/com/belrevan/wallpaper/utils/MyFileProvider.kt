/*
 * Subclasses FileProvider without adding behavior, so a manifest can declare it under its own
 * class name.
 */
package com.belrevan.wallpaper.utils

import androidx.core.content.FileProvider

class MyFileProvider : FileProvider() {
}
