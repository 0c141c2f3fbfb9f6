package com.ralranor.sweethome3d.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int cdv_splashscreen_background = 0x7f050033;
    public static int onboarding_continue_button = 0x7f050301;
  }

  public static final class drawable {
    private drawable() {}

    public static int arrow_right = 0x7f070087;
    public static int ic_action_next_item = 0x7f0700b1;
    public static int ic_action_previous_item = 0x7f0700b2;
    public static int ic_action_remove = 0x7f0700b3;
    public static int ic_cdv_splashscreen = 0x7f0700bb;
    public static int rounded_background = 0x7f070114;
    public static int rounded_button = 0x7f070115;
    public static int step1_image = 0x7f070117;
    public static int step2_image = 0x7f070118;
    public static int step3_image = 0x7f070119;
    public static int step4_image = 0x7f07011a;
  }

  public static final class id {
    private id() {}

    public static int btn_continue = 0x7f080061;
    public static int btn_reset = 0x7f080062;
    public static int dot1 = 0x7f08009b;
    public static int dot2 = 0x7f08009c;
    public static int dot3 = 0x7f08009d;
    public static int dot4 = 0x7f08009e;
    public static int dotLayout = 0x7f08009f;
    public static int imageView = 0x7f0800dd;
    public static int img_splash = 0x7f0800de;
    public static int label_text = 0x7f0800e9;
    public static int main = 0x7f0800f9;
    public static int nextButton = 0x7f08013c;
    public static int progress_loader = 0x7f080168;
    public static int textBox1 = 0x7f0801c0;
    public static int textBox2 = 0x7f0801c1;
    public static int textBox3 = 0x7f0801c2;
    public static int whiteBackground = 0x7f0801f1;
  }

  public static final class layout {
    private layout() {}

    public static int activity_alert_dialog = 0x7f0b001c;
    public static int activity_onboarding = 0x7f0b0020;
    public static int activity_splash_screen_custom = 0x7f0b0021;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 0x7f11001b;
    public static int app_name = 0x7f11001d;
    public static int continue_button = 0x7f110044;
    public static int gcm_defaultSenderId = 0x7f110051;
    public static int google_api_key = 0x7f110052;
    public static int google_app_id = 0x7f110053;
    public static int google_crash_reporting_api_key = 0x7f110054;
    public static int google_storage_bucket = 0x7f110055;
    public static int launcher_name = 0x7f11005c;
    public static int next_button = 0x7f1100fa;
    public static int onboarding_description_1 = 0x7f1100fe;
    public static int onboarding_description_2 = 0x7f1100ff;
    public static int onboarding_description_3 = 0x7f110100;
    public static int onboarding_description_4 = 0x7f110101;
    public static int onboarding_subtitle_1 = 0x7f110102;
    public static int onboarding_subtitle_2 = 0x7f110103;
    public static int onboarding_subtitle_3 = 0x7f110104;
    public static int onboarding_subtitle_4 = 0x7f110105;
    public static int onboarding_title_1 = 0x7f110106;
    public static int onboarding_title_2 = 0x7f110107;
    public static int onboarding_title_3 = 0x7f110108;
    public static int onboarding_title_4 = 0x7f110109;
    public static int project_id = 0x7f11010f;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen = 0x7f120216;
    public static int Theme_TransparentActivity = 0x7f120284;
  }

  public static final class xml {
    private xml() {}

    public static int cdv_core_file_provider_paths = 0x7f140000;
    public static int config = 0x7f140002;
    public static int emailcomposer_provider_paths = 0x7f140003;
  }
}
