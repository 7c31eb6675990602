package ai.tornenix.player;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f050006;

    public static int icon = 0x7f05000d;

    public static int icon_foreground = 0x7f05000e;

    public static int notification = 0x7f05000f;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;

    public static int channel_description = 0x7f090009;

    public static int channel_name = 0x7f09000a;

    public static int installer_hint = 0x7f090015;

    public static int message = 0x7f090016;

    public static int not_configured_detail = 0x7f090017;

    public static int not_configured_title = 0x7f090018;

    public static int notification_title = 0x7f090019;

    public static int restriction_deployment_description = 0x7f09001a;

    public static int restriction_deployment_title = 0x7f09001b;

    public static int status_connected = 0x7f09001d;

    public static int status_connecting = 0x7f09001e;

    public static int webview_missing_detail = 0x7f09001f;

    public static int webview_no_channel_detail = 0x7f090020;

    public static int webview_too_old_detail = 0x7f090021;

    public static int webview_too_old_title = 0x7f090022;
  }

  public static final class style {
    private style() {}

    public static int Theme_Player = 0x7f0a0006;
  }

  public static final class xml {
    private xml() {}

    public static int app_restrictions = 0x7f0c0000;

    public static int device_admin = 0x7f0c0001;

    public static int network_security_config = 0x7f0c0002;

    public static int usb_device_filter = 0x7f0c0003;
  }
}
