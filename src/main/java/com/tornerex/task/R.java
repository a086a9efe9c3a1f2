package com.tornerex.task;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_teal = 0x7f060022;

    public static int drift_bg = 0x7f060040;

    public static int icon_background = 0x7f060047;

    public static int system_bars = 0x7f06006a;

    public static int window_background = 0x7f06006f;

    private color() {}
  }

  public static final class drawable {
    public static int ic_book = 0x7f080079;

    public static int ic_brand = 0x7f08007a;

    public static int ic_launcher_foreground = 0x7f080081;

    public static int ic_notification = 0x7f080082;

    public static int widget_bg = 0x7f080092;

    public static int widget_button = 0x7f080093;

    private drawable() {}
  }

  public static final class font {
    public static int chivo = 0x7f090000;

    private font() {}
  }

  public static final class id {
    public static int w_focus = 0x7f0a00cf;

    public static int w_root = 0x7f0a00d0;

    public static int w_task1 = 0x7f0a00d1;

    public static int w_task2 = 0x7f0a00d2;

    public static int w_task3 = 0x7f0a00d3;

    public static int w_timer = 0x7f0a00d4;

    public static int w_title = 0x7f0a00d5;

    private id() {}
  }

  public static final class layout {
    public static int widget_today = 0x7f0d002c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_learnflow = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001e;

    public static int block_service_description = 0x7f100020;

    public static int block_service_label = 0x7f100021;

    public static int browser_unavailable = 0x7f100022;

    public static int default_web_client_id = 0x7f100043;

    public static int gcm_defaultSenderId = 0x7f10004f;

    public static int google_api_key = 0x7f100053;

    public static int google_app_id = 0x7f100054;

    public static int google_crash_reporting_api_key = 0x7f100055;

    public static int google_storage_bucket = 0x7f100056;

    public static int project_id = 0x7f100094;

    public static int study_about = 0x7f10009e;

    public static int study_back_to_tasks = 0x7f10009f;

    public static int study_title = 0x7f1000a0;

    public static int widget_description = 0x7f1000a6;

    public static int widget_label = 0x7f1000a7;

    private string() {}
  }

  public static final class style {
    public static int Animation_LearnFlow_Study = 0x7f110005;

    public static int Theme_Drift = 0x7f11010f;

    public static int Theme_Drift_Refocus = 0x7f110110;

    public static int Theme_LearnFlow_Study = 0x7f110112;

    public static int WidgetTask = 0x7f110168;

    private style() {}
  }

  public static final class xml {
    public static int block_service = 0x7f130000;

    public static int data_extraction_rules = 0x7f130002;

    public static int widget_today = 0x7f130004;

    private xml() {}
  }
}
