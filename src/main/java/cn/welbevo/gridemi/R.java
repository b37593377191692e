package cn.welbevo.gridemi;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int icon = 2131034143;

        private drawable() {
        }
    }
}
