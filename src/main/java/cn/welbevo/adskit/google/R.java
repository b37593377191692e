package cn.welbevo.adskit.google;

public final class R {
  private R() {}
}
