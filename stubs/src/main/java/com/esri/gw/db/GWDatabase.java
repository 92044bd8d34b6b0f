/*
 * Stand-in for the sharing core's database. No data ships with it: every look-up finds nothing.
 */
package com.esri.gw.db;

import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;

import java.util.ArrayList;
import java.util.List;

public class GWDatabase {

  public GWItemOrgEntitlementSignature getItemOrgEntitlementsSignature(String itemId, String accountId) {
    return null;
  }

  public List<GWUser> getAccountUsers(String accountId, int start, int num, String sortField, boolean ascending,
      String username, String fullName, String email, String groupId, GWUserRole role, String filter) {
    return new ArrayList<GWUser>();
  }
}
