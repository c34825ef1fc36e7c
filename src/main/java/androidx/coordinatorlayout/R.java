package androidx.coordinatorlayout;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130968898;
    public static int keylines = 2130969177;
    public static int layout_anchor = 2130969188;
    public static int layout_anchorGravity = 2130969189;
    public static int layout_behavior = 2130969190;
    public static int layout_dodgeInsetEdges = 2130969235;
    public static int layout_insetEdge = 2130969244;
    public static int layout_keyline = 2130969245;
    public static int statusBarBackground = 2130969624;

    private attr() {
    }
  }

  public static final class id {
    public static int bottom = 2131361911;
    public static int end = 2131362016;
    public static int left = 2131362133;
    public static int none = 2131362217;
    public static int right = 2131362281;
    public static int start = 2131362360;
    public static int top = 2131362409;

    private id() {
    }
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131952795;

    private style() {
    }
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = new int[] { 2130969177, 2130969624 };
    public static int CoordinatorLayout_keylines = 0;
    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int[] CoordinatorLayout_Layout = new int[] { 16842931, 2130969188, 
    2130969189, 2130969190, 2130969235, 2130969244, 2130969245 };
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    private styleable() {
    }
  }
}
