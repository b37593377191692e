package cn.welbevo.apkupdate;

public final class R {
  private R() {}

  public static final class string {
    public static int apk_update_later = 2131361793;
    public static int apk_update_message = 2131361794;
    public static int apk_update_open = 2131361795;
    public static int apk_update_title = 2131361796;

    private string() {}
  }
}
