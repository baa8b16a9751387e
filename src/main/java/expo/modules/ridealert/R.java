package expo.modules.ridealert;

public final class R {
  private R() {}
}
