// Stand-in for the HeyiJoy channel SDK (not served here): a role record for the analytics agent.
package com.heyijoy.sdk;

public class UserExtraData {
    private int dataType, serverID;
    private String roleID, roleName, roleLevel, serverName, orderId;
    private long roleCreateTime, roleLevelUpTime;

    public void setDataType(int v) { dataType = v; }
    public void setRoleID(String v) { roleID = v; }
    public void setRoleName(String v) { roleName = v; }
    public void setRoleLevel(String v) { roleLevel = v; }
    public void setServerID(int v) { serverID = v; }
    public void setServerName(String v) { serverName = v; }
    public void setRoleCreateTime(long v) { roleCreateTime = v; }
    public void setRoleLevelUpTime(long v) { roleLevelUpTime = v; }
    public void setOrderId(String v) { orderId = v; }

    /** The text record the analytics agent answers with once it has taken the record. */
    @Override
    public String toString() {
        return "dataType=" + dataType + ";roleID=" + roleID + ";roleName=" + roleName + ";roleLevel=" + roleLevel
                + ";serverID=" + serverID + ";serverName=" + serverName + ";roleCreateTime=" + roleCreateTime
                + ";roleLevelUpTime=" + roleLevelUpTime + ";orderId=" + orderId;
    }
}
