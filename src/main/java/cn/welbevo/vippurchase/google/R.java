package cn.welbevo.vippurchase.google;

public final class R {
    private R() {}
}
