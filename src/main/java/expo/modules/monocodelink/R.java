package expo.modules.monocodelink;

public final class R {
  private R() {}
}
