// Stand-in for the WeChat Pay and Alipay billing services, which can't be had here:
// it takes each order handed to it and always answers unpaid.
package mellow.stub;

public class PayService {

	/** One payment channel's answer to an order: true once it is paid. */
	public interface Biller {
		boolean pay(String channel, String orderID, double total, String notifyAddress);
	}

	public static final String WX = "WX";
	public static final String ZFB = "ZFB";

	/** The billing service that answers; it never takes money here. */
	public static Biller biller = new Biller() {
		@Override
		public boolean pay(String channel, String orderID, double total, String notifyAddress) {
			return false;
		}
	};

	public static boolean pay(String channel, String orderID, double total, String notifyAddress) {
		return biller.pay(channel, orderID, total, notifyAddress);
	}
}
