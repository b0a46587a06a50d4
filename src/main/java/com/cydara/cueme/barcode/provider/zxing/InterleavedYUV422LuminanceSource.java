/*
 * Hands ZXing only the luminance of a width×height window at (left, top) inside the full frame:
 * getRow reads one row's Y bytes straight from the frame, and getMatrix stacks every row into one
 * array.
 */
package com.cydara.cueme.barcode.provider.zxing;

import com.google.zxing.LuminanceSource;

/**
 * The luminance of a part of a YUYV (yuv422i-yuyv) preview frame: each pixel's Y byte comes
 * before its U or V byte.
 */
final class InterleavedYUV422LuminanceSource extends LuminanceSource {

  private final byte[] yuvData;
  private final int dataWidth;
  private final int left;
  private final int top;

  InterleavedYUV422LuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left,
      int top, int width, int height) {

    super(width, height);
    this.yuvData = yuvData;
    this.dataWidth = dataWidth;
    this.left = left;
    this.top = top;
  }

  @Override
  public byte[] getRow(int y, byte[] row) {

    int width = getWidth();

    // The caller's buffer is reused when it is long enough; otherwise a new one is made.
    if (row == null || row.length < width) {

      row = new byte[width];
    }

    // Each pixel takes two bytes, so the pixel index is doubled: with dataWidth 640, top 10, left
    // 4 and y 0, offset is (10*640+4)*2 = 12808.
    int offset = ((y + top) * dataWidth + left) * 2;

    for (int x = 0; x < width; x++) {

      // Stepping by two skips each chroma byte.
      row[x] = yuvData[offset + x * 2];
    }

    return row;
  }

  @Override
  public byte[] getMatrix() {

    int width = getWidth();
    int height = getHeight();
    byte[] matrix = new byte[width * height];
    byte[] row = new byte[width];

    for (int y = 0; y < height; y++) {

      // One row buffer serves every row, since each row is copied out before the next is read.
      System.arraycopy(getRow(y, row), 0, matrix, y * width, width);
    }

    return matrix;
  }
}
