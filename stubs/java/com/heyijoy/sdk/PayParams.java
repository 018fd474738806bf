// Stand-in for the HeyiJoy channel SDK (not served here): an order handed to pay.
package com.heyijoy.sdk;

public class PayParams {
    private String productId, productName, productDesc, serverId, serverName, roleId, roleName, vip, orderID, extension;
    private int price, buyNum, coinNum, roleLevel;

    public void setProductId(String v) { productId = v; }
    public void setProductName(String v) { productName = v; }
    public void setProductDesc(String v) { productDesc = v; }
    public void setPrice(int v) { price = v; }
    public void setBuyNum(int v) { buyNum = v; }
    public void setCoinNum(int v) { coinNum = v; }
    public void setServerId(String v) { serverId = v; }
    public void setServerName(String v) { serverName = v; }
    public void setRoleId(String v) { roleId = v; }
    public void setRoleName(String v) { roleName = v; }
    public void setRoleLevel(int v) { roleLevel = v; }
    public void setVip(String v) { vip = v; }
    public void setOrderID(String v) { orderID = v; }
    public void setExtension(String v) { extension = v; }

    /** The text record of the order, as the SDK logs it. */
    @Override
    public String toString() {
        return "productId=" + productId + ";productName=" + productName + ";productDesc=" + productDesc
                + ";price=" + price + ";buyNum=" + buyNum + ";coinNum=" + coinNum + ";serverId=" + serverId
                + ";serverName=" + serverName + ";roleId=" + roleId + ";roleName=" + roleName
                + ";roleLevel=" + roleLevel + ";vip=" + vip + ";orderID=" + orderID + ";extension=" + extension;
    }
}
