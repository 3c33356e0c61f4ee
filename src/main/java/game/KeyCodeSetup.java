package game;

import engine.core.Device;
import engine.core.TextUtil;

public final class KeyCodeSetup {
  public static final long stepValue;

  static {
	// Integer division truncates toward zero before negation, so a baseValue of 360 gives -2 and
	// 179 gives 0.
	stepValue = -Device.baseValue / 180L;
  }

  // QWERTY letters stand in for the number pad, negative codes are soft keys and arrows
  public static void setKeyCodes() {
	TextUtil.keyNum0 = 109;
	TextUtil.keyNum1 = 114;
	TextUtil.keyNum2 = 116;
	TextUtil.keyNum3 = 121;
	TextUtil.keyNum4 = 102;
	TextUtil.keyNum5 = 103;
	TextUtil.keyNum6 = 104;
	TextUtil.keyNum7 = 118;
	TextUtil.keyNum8 = 98;
	TextUtil.keyNum9 = 110;
	TextUtil.keySoftLeft = -6;
	TextUtil.keySoftRight = -7;
	TextUtil.keyUp = -1;
	TextUtil.keyDown = -2;
	TextUtil.keyLeft = -3;
	TextUtil.keyRight = -4;
  }
}
