package cn.welbevo.vippurchase;

public final class R {
    private R() {}
}
