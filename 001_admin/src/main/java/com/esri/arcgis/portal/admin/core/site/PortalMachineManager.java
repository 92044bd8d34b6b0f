/*
 * Identifies this machine within the site and reads or updates its own entry in the site's config
 * store. Every lookup goes through the machine name, built from the local fully qualified host
 * name and the configured HTTP port, and through the store that SiteManager shares.
 */
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.util.IPUtil;

import java.net.UnknownHostException;

/**
 * This machine as a machine of the site. A machine is named by its host and HTTP port, so that
 * two machines of a site can run on one host.
 */
public class PortalMachineManager {

  public String getMachineName() {
    try {
      // For example, host h1 with port 7080 gives h1:7080. The name must match the one written at
      // creation or join, or getLocalMachine finds no entry.
      return IPUtil.getFQLocalHost() + ":" + AdminProperties.get("portal.http.port");
    } catch (UnknownHostException e) {
      throw new PortalException(e);
    }
  }

  public PortalMachine getLocalMachine() {
    return SiteManager.getInstance().getConfigStore().getPortalMachine(getMachineName());
  }

  /**
   * Reads the whole machine entry, changes its state and writes it back. With no entry under this
   * machine's name, setReplicationState throws a NullPointerException.
   */
  public void setLocalReplicationState(String state) {
    PortalMachine machine = getLocalMachine();
    machine.setReplicationState(state);
    SiteManager.getInstance().getConfigStore().putPortalMachine(machine);
  }

  // Healthy while the config store answers for this machine
  public boolean checkMachineHealth() {
    return getLocalMachine() != null;
  }
}
