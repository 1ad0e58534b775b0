package zalvirex.material.bomber.birdVsCats;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.zalvirex.bomber.birdVsCats";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.b5";
    public static final int VERSION_CODE = 5;

}
