/*
 * Drives pay and onWxPayResp under Robolectric against a local PayServer, then polls the server's
 * order and event queues and the toasts until the expected request or message appears.
 */
package com.selravio.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.PayServer;

@RunWith(RobolectricTestRunner.class)
public class RMAPIFactoryTest {

	private PayServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, which port() reads back for hostName. The key
		// matches signKey, so signed orders pass the server's check.
		server = new PayServer(0, "merchant-key", "wx-app-1");
		server.start();
		RMAPIFactory.appId = "app-1";
		RMAPIFactory.partnerId = "partner-1";
		RMAPIFactory.signKey = "merchant-key";
		RMAPIFactory.hostName = "127.0.0.1:" + server.port();
		RMAPIFactory.IP = "127.0.0.1";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * A null result means not yet. Each try first idles the main looper so posted callbacks such
	 * as toasts run, then sleeps 50 ms, giving up after 200 tries, roughly 10 s.
	 */
	private <T> T await(Callable<T> check) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Each try also blocks up to 50 ms in poll.
	 */
	private Map<String, String> nextEvent() throws Exception {
		return await(() -> server.events.poll(50, TimeUnit.MILLISECONDS));
	}

	@Test
	public void payAsksTheGatewayAndHandsTheTokenOn() throws Exception {
		String lastTradeNo = null;
		for (int i = 1; i <= 2; i++) {
			// The URL holds '?', '&' and '=', so it equals the decoded notifyUrl only if the
			// client encoded it. A raw '&' would split it into two parameters.
			String notifyUrl = "http://shop.test/notify?order=" + i + "&paid=1";
			RMAPIFactory.pay(activity, "Gems", "100 gems", "60" + i, "out-" + i, "", notifyUrl);
			Map<String, String> event = nextEvent();

			Map<String, String> order = server.orders.poll();
			assertEquals("out-" + i, order.get("channelOrderId"));
			assertEquals("60" + i, order.get("totalFee"));
			assertEquals(notifyUrl, order.get("notifyUrl"));
			assertEquals("on_wx_prepay_resp", event.get("eventId"));
			assertEquals("0", event.get("payResult"));
			assertEquals("out-" + i, event.get("channelOrderId"));
			assertEquals(RMAPIFactory.tradeNo, event.get("orderId"));
			assertEquals("wx-app-1", RMAPIFactory.wxAppId);
			// The server's orderId ends in a counter, so each pay must leave a new tradeNo. In the
			// first round lastTradeNo is null.
			assertNotEquals(lastTradeNo, RMAPIFactory.tradeNo);
			lastTradeNo = RMAPIFactory.tradeNo;
		}
	}

	@Test
	public void payFailingShowsTheReasonAndReportsIt() throws Exception {
		// The server's sign, made with merchant-key, now differs, so it answers return_code 1 with
		// "sign error", which the client both shows and reports.
		RMAPIFactory.signKey = "wrong-key";
		RMAPIFactory.pay(activity, "Gems", "100 gems", "600", "out-1", "", "http://shop.test/notify");
		Map<String, String> event = nextEvent();
		assertEquals("获取预下单失败，原因sign error", ShadowToast.getTextOfLatestToast());
		assertEquals("on_wx_prepay_resp", event.get("eventId"));
		assertEquals("1", event.get("payResult"));

		// With the server down the GET gets no answer, so the toast has no reason, and no event
		// can arrive to wait on.
		server.stop();
		ShadowToast.reset();
		RMAPIFactory.pay(activity, "Gems", "100 gems", "600", "out-2", "", "http://shop.test/notify");
		assertEquals("获取预下单失败", await(ShadowToast::getTextOfLatestToast));
	}

	@Test
	public void onWxPayRespReportsTheResultWithTheKeptTradeNo() throws Exception {
		RMAPIFactory.pay(activity, "Gems", "100 gems", "600", "out-1", "", "http://shop.test/notify");
		String tradeNo = nextEvent().get("orderId");

		RMAPIFactory.onWxPayResp(activity, -2, "cancelled", "out-1");
		Map<String, String> event = nextEvent();
		assertEquals("on_wx_pay_resp", event.get("eventId"));
		assertEquals("-2", event.get("payResult"));
		assertEquals("cancelled", event.get("payResultMsg"));
		// The event's orderId must be the tradeNo kept from the prepay answer, since onWxPayResp
		// is given only outTradeNo.
		assertEquals(tradeNo, event.get("orderId"));
	}
}
