package com.veldenia.smma.view;

/**
 * How a feedback view shows one status: its icon, the indicator's position (0..100), the
 * indicator's colour and the error message (0 for none).
 */
public class FeedbackInfo {
  public int drawableId;
  public int indicatorPosition;
  public int colorId;
  public int errorId;

  public FeedbackInfo(int drawableId, int indicatorPosition, int colorId, int errorId) {
    this.drawableId = drawableId;
    this.indicatorPosition = indicatorPosition;
    this.colorId = colorId;
    this.errorId = errorId;
  }
}
