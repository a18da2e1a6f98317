/*
 * Holds shared string constants: the preferences name, the cache subdirectory and crash log file
 * name, the keys used with SPhelper, and the server URLs. Apart from OSS_HOST, the URLs are
 * relative paths that start with "/". QUERY_DOAMIN ends with "siteId=", so a site id has to be
 * appended as its value.
 */
package ce.zshop.base;

public interface Constant {
	
	public static final String SP_NAME = "zshop";
	/**
	 * The leading "/" is needed because AndroidApplication concatenates this directly onto the
	 * external storage root, giving root/zshop/.
	 */
	public static final String CACHE_PATH = "/zshop/";
	/**
	 * Created inside whichever cache directory is current when a crash is logged.
	 */
	public static final String LOG_FILE_NAME = "zshop_log.txt";
	
	interface SP {
		public static final String DOMAIN = "domain";
		public static final String SITE_NAME = "siteName";
		public static final String HOTLINE = "hotline";
		public static final String LOGO = "logo";
		public static final String PC_SITE_URL = "pcsiteUrl";
		public static final String LOAD_URL = "loadUrl";
		public static final String DOWNLOAD_APK = "download_apk";
		public static final String INITIAL_PAGE_MODE = "initial_page_mode";
		public static final String INTALL_STATISTICS = "intall_statistics";
		public static final String LAST_VERSION = "last_version";
	}
	
	public static interface URL {
		/**
		 * The only entry here with a host; all the others are host-less paths.
		 */
		public static final String OSS_HOST = "http://oss.example/commonOSSMaint";
		public static final String INDEX = "/";
		
		/**
		 * 会员首页
		 */
		public static final String MEMBERS_INDEX = "/members_index.html";
		/**
		 * 名片
		 */
		public static final String MEMBER_CARD = "/card.html";
		/**
		 * 商品查询
		 */
		public static final String PRODUCT_SEARCH = "/product_search.html";
		/**
		 * 浏览记录
		 */
		public static final String HISTORY = "/pro_view.html";
		/**
		 * 商品分类
		 */
		public static final String PRODUCT_CATEGORY = "/sleeper_index.html";
		/**
		 * 购物车、订单
		 */
		public static final String ORDER_MYCART = "/hotel-search.html";
		/**
		 * 安装统计
		 */
		public static final String INSTALLED = "/mobileClient.do?method=installed";
		/**
		 * 支付结果
		 */
		public static final String PAY_RESULT = "/wappay.do?method=wxPayReturn";

		/**
		 * 查询域名
		 */
		public static final String QUERY_DOAMIN = "/mobileClient.do?method=siteInfo&siteId=";

		/**
		 * 基本数据
		 */
		public static final String BASE_INFO = "/mobileClient.do?method=siteData";

	}

}
