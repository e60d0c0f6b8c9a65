package nl.obtano.app;

public final class R {
    public static final class mipmap {
        public static int njoy_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int obtano_file_paths = 2131755008;

        private xml() {
        }
    }

    private R() {
    }
}
