package expo.modules.phonerecording;

public final class R {

  private R() {}

  public static final class xml {
    public static int apk_paths = 0x7F150000;
    private xml() {}
  }
}
