// Stand-in for the BX billing SDK's application class: it holds the WeChat app id of the last pay.
package com.bx.pay;

public class WPayApplication {
    public static String appId;
}
