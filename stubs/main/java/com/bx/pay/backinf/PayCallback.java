// Stand-in for the BX billing SDK's callback interface: the SDK hands each pay result to it.
package com.bx.pay.backinf;

import java.util.Map;

public interface PayCallback {
    void pay(Map resultInfo);
}
