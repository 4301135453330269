/*
 * Turns an image file into a small Base64 PNG string. getBase64Image decodes the file downsampled
 * toward 30×30, compresses the result to PNG, and encodes the bytes on one line.
 */
package com.belrevan.wallpaper.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

class ImageUtils {

    fun getBase64Image(imagePath: String): String {
        return bitmapToString(imagePath)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // 取图片原始的高度和宽度
        val (outHeight, outWidth) = options.run { outHeight to outWidth }
        // reqWidth |  reqHeight 你想要的大小
        var inSampleSize = 1

        if (outHeight > reqHeight || outWidth > reqWidth) {

            // These values are rounded size ratios, not halves. A 1080-high, 1920-wide image with
            // 30×30 requested gives 36 and 64, and the smaller value, 36, is used. The decoder may
            // round it down to a power of two.
            val halfHeight: Int = (outHeight / reqHeight.toFloat()).roundToInt()
            val halfWidth: Int = (outWidth / reqWidth.toFloat()).roundToInt()

            // 选择最小的比例
            inSampleSize = if (halfHeight < halfWidth) halfHeight else halfWidth
        }

        return inSampleSize
    }

    /**
     * 图片按比例大小压缩方法
     *
     * @param filePath    文件路径
     * @param reqWidth 想要的宽度
     * @param reqHeight 想要的高度
     * @return 压缩好后的Bitmap
     */
    private fun getSmallBitmap(filePath: String, reqWidth: Int, reqHeight: Int): Bitmap {

        val options = BitmapFactory.Options().apply {
            // 设置为true之后，就只会解析图片的边框
            inJustDecodeBounds = true
            // This first decode only reads the dimensions into the options. No pixels load until
            // the second decode.
            BitmapFactory.decodeFile(filePath, this)
            // 计算缩放比例
            inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

            // 设置为false 可以解析图片
            inJustDecodeBounds = false
        }
        return BitmapFactory.decodeFile(filePath, options)
    }

    private fun getSmallBitmap(filePath: String, rate: Int): Bitmap {
        return BitmapFactory.Options().run {
            this.inSampleSize = rate
            BitmapFactory.decodeFile(filePath, this)
        }
    }

    // 缩小图片后转为Base64字符串
    private fun bitmapToString(filePath: String): String {
        return getSmallBitmap(filePath, 30, 30).let {
            ByteArrayOutputStream().use { outputStream ->
                // 压缩图片写入输出流
                it.compress(Bitmap.CompressFormat.PNG, 40, outputStream)
                outputStream.flush()
                // NO_WRAP keeps the Base64 output free of line breaks.
                Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)

            }
        }
    }
}
