package cn.alletia.adsdk.demo;

public final class R {
	public static final class drawable {
		public static final int background_circle = 2130837520;
		public static final int background_rect = 2130837521;
	}

	public static final class id {
		public static final int app_desc = 2131296259;
		public static final int app_icon = 2131296257;
		public static final int app_title = 2131296258;
		public static final int skip_view = 2131296260;
		public static final int splash_container = 2131296256;
	}

	public static final class layout {
		public static final int activity_splash = 2130903040;
	}

	public static final class xml {
		public static final int gdt_file_path = 2130968576;
	}
}
