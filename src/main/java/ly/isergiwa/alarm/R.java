package ly.isergiwa.alarm;

public final class R {
    private R() {}

    public static final class attr {
        public static int appWidgetInnerRadius=0x7f030033;
        public static int appWidgetPadding=0x7f030034;
        public static int appWidgetRadius=0x7f030035;

        private attr() {}

    }

    public static final class color {
        public static int light_blue_200=0x7f050035;
        public static int light_blue_50=0x7f050036;
        public static int light_blue_600=0x7f050037;
        public static int light_blue_900=0x7f050038;

        private color() {}

    }

    public static final class dimen {
        public static int widget_margin=0x7f060089;

        private dimen() {}

    }

    public static final class drawable {
        public static int app_widget_background=0x7f07004f;
        public static int app_widget_inner_view_background=0x7f070050;
        public static int example_appwidget_preview=0x7f070059;
        public static int launch_background=0x7f070061;

        private drawable() {}

    }

    public static final class id {
        public static int bottom_row=0x7f080048;
        public static int day_and_hijri=0x7f080058;
        public static int last_prayer_time=0x7f080076;
        public static int last_prayer_title=0x7f080077;
        public static int middle_status_text=0x7f080082;
        public static int next_occasion=0x7f080085;
        public static int next_prayer_time=0x7f080086;
        public static int next_prayer_title=0x7f080087;
        public static int prayer_progress=0x7f080091;
        public static int top_row=0x7f0800da;
        public static int widget_root=0x7f0800e9;

        private id() {}

    }

    public static final class layout {
        public static int iprayer_widget=0x7f0b0021;

        private layout() {}

    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000;

        private mipmap() {}

    }

    public static final class raw {
        public static int birds=0x7f0d0000;
        public static int fajr=0x7f0d0001;
        public static int midnite=0x7f0d0002;
        public static int salaty=0x7f0d0003;
        public static int takbeer=0x7f0d0004;

        private raw() {}

    }

    public static final class string {
        public static int add_widget=0x7f0e001b;
        public static int app_widget_description=0x7f0e001d;
        public static int appwidget_text=0x7f0e001e;

        private string() {}

    }

    public static final class style {
        public static int LaunchTheme=0x7f0f00a2;
        public static int NormalTheme=0x7f0f00a3;
        public static int Theme_Android_AppWidgetContainer=0x7f0f011b;
        public static int Theme_Android_AppWidgetContainerParent=0x7f0f011c;
        public static int Widget_Android_AppWidget_Container=0x7f0f013c;
        public static int Widget_Android_AppWidget_InnerView=0x7f0f013d;

        private style() {}

    }

    public static final class styleable {
        private styleable() {}

        public static int[] AppWidgetAttrs={
                0x7f030033, 0x7f030034, 0x7f030035
        };
        public static int AppWidgetAttrs_appWidgetInnerRadius=0;
        public static int AppWidgetAttrs_appWidgetPadding=1;
        public static int AppWidgetAttrs_appWidgetRadius=2;
    }

    public static final class xml {
        public static int iprayer_widget_info=0x7f110000;

        private xml() {}

    }
}
