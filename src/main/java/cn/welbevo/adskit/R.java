package cn.welbevo.adskit;

public final class R {
  private R() {}
}
