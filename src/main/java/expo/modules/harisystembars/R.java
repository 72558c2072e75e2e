package expo.modules.harisystembars;

public final class R {
  private R() {}
}
