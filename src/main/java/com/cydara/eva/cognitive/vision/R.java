package com.cydara.eva.cognitive.vision;

public final class R {
  public static final class styleable {
    public static final int CameraBridgeViewBase_camera_id = 1;
    public static final int CameraBridgeViewBase_show_fps = 0;
    public static final int[] CameraBridgeViewBase = {
      0x7f0100e9, 0x7f0100ea
    };
  }
  public static final class string {
    public static final int app_name=0x7f080043;
  }
  public static final class id {
    public static final int any = 0x7f0e0042;
    public static final int back = 0x7f0e0043;
    public static final int front = 0x7f0e0044;
  }
  public static final class attr {
    public static final int camera_id=0x7f0100ea;
    public static final int show_fps=0x7f0100e9;
  }
}
