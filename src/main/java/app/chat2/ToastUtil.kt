/*
 * Shows short toasts and sizes picture rows. Both setters take the same bounds from imageBounds
 * and copy them onto a ChatInfo or a ChatRecord.
 */
package app.chat2

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.Toast
import app.chat.ChatRecord
import com.aldaza.javavncsrv.util.ChatInfo

object ToastUtil {
    fun showCustomToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun setChatImageBounds(context: Context, path: String?, info: ChatInfo) {
        val bounds = imageBounds(context, path)
        info.imageWidth = bounds[0]
        info.imageHeight = bounds[1]
    }

    fun setImageBounds(context: Context, path: String?, record: ChatRecord) {
        val bounds = imageBounds(context, path)
        record.setImageWidth(bounds[0])
        record.setImageHeight(bounds[1])
    }

    /**
     * 读取图片像素尺寸（只解码边界），宽度超过屏幕一半时按比例缩小；不是图片时为 0 x 0
     */
    private fun imageBounds(context: Context, path: String?): IntArray {
        val options = BitmapFactory.Options()
        // Only the header is read, so no bitmap is allocated and decodeFile returns null.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        var width = options.outWidth
        var height = options.outHeight
        // A file that cannot be decoded leaves a non-positive size, which maps to 0 x 0.
        if (width <= 0 || height <= 0) {
            return intArrayOf(0, 0)
        }
        val maxWidth = context.resources.displayMetrics.widthPixels / 2
        if (width > maxWidth) {
            // Height is scaled before width is overwritten. On a 1080 px screen a 1200 x 900
            // picture becomes 540 x 405, with integer division truncating.
            height = height * maxWidth / width
            width = maxWidth
        }
        return intArrayOf(width, height)
    }
}
