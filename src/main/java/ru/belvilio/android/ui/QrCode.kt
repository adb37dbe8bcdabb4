/*
 * Encodes text as a QR code with ZXing at medium error correction and UTF-8, then copies the bit
 * matrix into a plain Boolean grid for any renderer.
 */
package ru.belvilio.android.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

// Монохромный QR: строим матрицу ZXing, отрисовка — в месте использования.
// margin=0 — матрица без quiet zone.
object QrCode {
    fun matrix(text: String): Array<BooleanArray> {
        // Width and height of 0 let ZXing size the output to the symbol itself, so with no margin
        // each cell is one module.
        val m = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            ),
        )
        // Outer index is the row (y), so read it as grid[y][x]; true marks a dark module.
        return Array(m.height) { y -> BooleanArray(m.width) { x -> m[x, y] } }
    }
}
