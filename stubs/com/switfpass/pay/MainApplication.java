// Stand-in for the SwiftPass payment SDK (served by no registry): only the member this SDK uses.
package com.switfpass.pay;

public class MainApplication {

	public static final String WX_APP_TYPE = "pay.weixin.app";
}
