package nr.co.yourtanpura;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
        public static final int appTitleSize=0x7f040002;
        public static final int optionsBtnTitleSize=0x7f040004;
        public static final int screenTitleSize=0x7f040003;
    }
    public static final class drawable {
        public static final int close=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int menu=0x7f020002;
        public static final int next=0x7f020003;
        public static final int play=0x7f020004;
        public static final int prev=0x7f020005;
        public static final int small_icon=0x7f020006;
        public static final int splash=0x7f020007;
        public static final int stop=0x7f020008;
    }
    public static final class id {
        public static final int action_settings=0x7f08000f;
        public static final int app_title=0x7f080000;
        public static final int closeBtn=0x7f08000a;
        public static final int menuBtn=0x7f080002;
        public static final int nextBtn=0x7f080006;
        public static final int playBtn=0x7f080005;
        public static final int prevBtn=0x7f080004;
        public static final int rateBtn=0x7f08000c;
        public static final int reportBtn=0x7f08000b;
        public static final int scalePicker=0x7f080003;
        public static final int screen_title=0x7f080001;
        public static final int shareBtn=0x7f08000d;
        public static final int socialBtn=0x7f08000e;
        public static final int splashscreen=0x7f080009;
        public static final int textView1=0x7f080008;
        public static final int volumeSlider=0x7f080007;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_splash=0x7f030001;
        public static final int activity_tools=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int copyright=0x7f050006;
        public static final int hello_world=0x7f050001;
        public static final int image=0x7f050005;
        public static final int options=0x7f050004;
        public static final int pick_scale=0x7f050003;
        public static final int rate=0x7f050008;
        public static final int report=0x7f050007;
        public static final int share=0x7f050009;
        public static final int social=0x7f05000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
