/*
 * Shared constants: base addresses of the server handlers, two image constants, app keys, and a
 * development flag. Most addresses end with "?" so callers append "name=value" pairs directly. For
 * example, ServiceAdapter appends "action=Payment" to AddressProduct.
 */
package mellow.cyan.data;

public class UserKey {
	public static final int ImageIcon = 20;
	public static final int ImageAdvert = 50;
	public static final String AddressPersonal = "http://203.0.113.10/Handler/Ashx_Config.ashx?";
	public static final String AddressAdvert = "http://203.0.113.10/Handler/Ashx_advert.ashx?";
	public static final String AddressMain = "http://203.0.113.10/Handler/Ashx_Video.ashx?";
	public static final String AddressOrder = "http://203.0.113.10/Handler/Ashx_Orders.ashx?";
	public static final String AddressProduct = "http://203.0.113.10/Handler/Ashx_Product.ashx?";
	public static final String AddressPayZFB = "http://203.0.113.10/Payment/Alipay_Notify.aspx";
	public static final String AddressPayWX = "http://203.0.113.10/Payment/WxPay_Notify.aspx";
	public static final String AddressMsg = "http://203.0.113.10/Handler/Ashx_Message.ashx?";
	public static final String AddressUser = "http://203.0.113.10/Handler/Ashx_User.ashx?";
	public static final String AddressVersion = "http://vendor.example/Handler/Ashx_Project.ashx?";
	public static final String Address = "203.0.113.10";
	public static final String AddressUS = "http://203.0.113.10/Handler/about.htm";
	public static final String AddressShow = "http://203.0.113.10/Admin/advert/Show.aspx?";
	public static final String HOME_APPKEY_DEV = "YOUR_APPKEY_DEV";// 开发版
	public static final String HOME_APPKEY_NOR = "YOUR_APPKEY_NOR";// 一般版
	/**
	 * Not final, so it can change at run time. While true, VideoApplication skips installing
	 * CrashCollector.
	 */
	public static boolean isDeveloping = true;
}
