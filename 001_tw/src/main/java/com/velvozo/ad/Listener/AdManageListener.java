/*
 * Callbacks for ad management: a plain message, a result object with a message, and a third-party
 * item.
 */
package com.velvozo.ad.Listener;

import com.velvozo.ad.WebServiceDO;

public interface AdManageListener {
    public void onMessage(String message);
    public void onResult(WebServiceDO.ResultDO resultDO, String message);
    public void onThirdPartyItem(WebServiceDO.thirdPartyItem thirdPartyItem);
}
