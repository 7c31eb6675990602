package ai.tornenix.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.tornenix.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "alphaStandard";
  public static final int VERSION_CODE = 164;
  public static final String VERSION_NAME = "0.1.164";
  public static final boolean ASKS_FOR_NOTIFICATIONS = false;
  public static final boolean CONFIG_OVERRIDES = false;
  public static final String COMMIT = "92c8ff9398ed042e17f6a3b662d09288f690d5f1";
  public static final String CORE_VERSION = "0.2.0";
  public static final boolean TEST_SEAMS = false;
  public static final String FLAVOR_stack = "alpha";
  public static final String FLAVOR_box = "standard";
}
