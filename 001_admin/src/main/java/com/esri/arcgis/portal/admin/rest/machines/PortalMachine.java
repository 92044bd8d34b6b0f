/*
 * Describes one site machine and converts it to and from JSON with the four keys machineName,
 * adminURL, role and replicationState. The name and admin URL are fixed at construction, while the
 * role and replication state can change afterward. fromJSONString reads back what toJSON writes.
 */
package com.esri.arcgis.portal.admin.rest.machines;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

/**
 * A machine of the site: its name, admin URL, role and replication state.
 */
public class PortalMachine implements JSONSerializable {

  /**
   * PRIMARY and STANDBY are role values; RUNNING, the default replication state, and PAUSED are
   * state values.
   */
  public static final String PRIMARY = "PRIMARY";
  public static final String STANDBY = "STANDBY";
  public static final String RUNNING = "RUNNING";
  public static final String PAUSED = "PAUSED";

  private final String machineName;
  private final String adminURL;
  private String role;
  /**
   * Starts as RUNNING, so a machine built without a state still serializes one.
   */
  private String replicationState = RUNNING;

  public PortalMachine(String machineName, String adminURL, String role) {
    this.machineName = machineName;
    this.adminURL = adminURL;
    this.role = role;
  }

  public String getMachineName() {
    return machineName;
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public void setReplicationState(String replicationState) {
    this.replicationState = replicationState;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("machineName", machineName);
    json.put("adminURL", adminURL);
    json.put("role", role);
    json.put("replicationState", replicationState);
    return json;
  }

  public static PortalMachine fromJSONString(String json) {
    JSONObject object = new JSONObject(json);
    // Only adminURL is read with optString, so it may be absent and then becomes null; the other
    // three keys are read with getString.
    PortalMachine machine = new PortalMachine(object.getString("machineName"), object.optString("adminURL", null),
        object.getString("role"));
    machine.setReplicationState(object.getString("replicationState"));
    return machine;
  }
}
