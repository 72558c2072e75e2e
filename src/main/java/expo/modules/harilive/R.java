package expo.modules.harilive;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int hari_live_icon = 0x7f0800f5;
  }
}
