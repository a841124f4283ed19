package com.zenrelix.voicerecorder;

public final class R {

  public static final class attr {
  }

  public static final class color {
  }

  public static final class dimen {
  }

  public static final class drawable {
  }

  public static final class font {
  }

  public static final class id {
  }

  public static final class integer {
  }

  public static final class layout {
  }

  public static final class menu {
  }

  public static final class raw {
  }

  public static final class string {
  }

  public static final class style {
  }

  public static final class styleable {
    public static final int[] CustomFontTextView = { 2130969907, 2130969920, 2130969921, 2130969922 };

    public static final int[] CurvedTextView = { 2130969522 };
  }

  public static final class xml {
  }
}
