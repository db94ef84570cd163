package wtf.gde.messenger;

public final class R {
  private R() {}
  public static final class color {
    public static int accent=0x7f040018;
    public static int bg=0x7f040021;
    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_bg=0x7f060065;
    public static int ic_launcher_fg=0x7f060066;
    public static int ic_launcher_mono=0x7f060067;
    public static int ic_logo=0x7f060068;
    public static int ic_mp_next=0x7f060069;
    public static int ic_mp_pause=0x7f06006a;
    public static int ic_mp_play=0x7f06006b;
    public static int ic_mp_prev=0x7f06006c;
    public static int ic_stat=0x7f06006d;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f0b0000;
    private mipmap() {}
  }
  public static final class string {
    public static int app_name=0x7f0c001c;
    private string() {}
  }
  public static final class style {
    public static int AppTheme=0x7f0d0005;
    private style() {}
  }
  public static final class xml {
    public static int file_paths=0x7f0f0000;
    private xml() {}
  }
}
