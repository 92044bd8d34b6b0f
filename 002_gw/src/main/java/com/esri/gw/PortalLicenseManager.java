/*
 * Decides whether the portal may run and whether accounts may be created or sign in, by asking a
 * License object for the portal feature's status and the system manager's license info for
 * registered-user counts. isLicenseValid keeps the result of checkLicense together with an expiry
 * time and checks again only when no expiry is known or it has passed. init schedules a daily
 * EntitlementsTask on a one-thread executor. Each run walks the stored entitlements, provisions
 * those due within ten minutes through the content layer after verifying their signatures, and
 * writes back the ones it did not handle. The database and content collaborators are injected by
 * setters and are used by the task, getAdminUser and isOrgEntitlementsValid.
 */
package com.esri.gw;

import com.esri.arcgis.portal.admin.core.security.oauth.AppsInfo;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.EntitlementsInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.StreamUtil;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWItemOrgEntitlementSignature;
import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.logging.GWLogCode;
import com.esri.gw.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.AsyncExecutor;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.util.json.JSONObject;
import com.esri.license.License;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PortalLicenseManager implements GWLicenseManager
{
    /**
     * Last result of checkLicense, returned by isLicenseValid as long as licenseExpiry is positive
     * and still in the future.
     */
    private volatile boolean         licenseValid = false;
    /**
     * Expiry in the units of System.currentTimeMillis, as parsed from the license. -1 means
     * unknown or invalid and forces a fresh check, and Long.MAX_VALUE means the license never
     * expires.
     */
    private long                     licenseExpiry = -1;
    /**
     * Filled by getLicenseManagerInfo the first time it gets a non-null result and never cleared,
     * so later calls return that first copy.
     */
    private JSONObject               licenseManagerInfoCache = null;
    /**
     * Read once from a resource and then reused. A failed read leaves it null, so the next call
     * tries again.
     */
    private byte[]                   privateKey = null;
    /**
     * Not used as a cache: each call to getPublicKeyForEntitlementsSignatureVerification
     * overwrites it with the key for the requested type.
     */
    private byte[]                   publicKey  = null;
    /**
     * Single-thread executor that runs the daily EntitlementsTask.
     */
    private AsyncExecutor            executor   = new AsyncExecutor(1);
    
    protected GWDatabase             database;
    protected GWContent              content;
    /**
     * Defaults to true. Setting it to false before init skips scheduling entirely.
     */
    protected boolean                entitlementsSchedulerEnabled = true;

    // XOR keys for the encoded string tables
    private static final int[] STRING_KEY      = { 100, 37, 84, 40, 84 };
    private static final int[] TASK_STRING_KEY = { 74, 3, 86, 46, 65 };

    private static final String stringA = decode("", STRING_KEY);
    private static final String stringB = decode("", STRING_KEY);

    public PortalLicenseManager()
    {
        if (GWIdentityStoreProviderImpl.E)
            flag++;
    }

    /**
     * Exceptions thrown while scheduling are logged as severe and not rethrown, so portal start-up
     * continues without the entitlements task.
     */
    public void init()
    {
        try
        {
            if (entitlementsSchedulerEnabled)
            {
                PortalLogger.debug(STRINGS[24]);
                Calendar c = new GregorianCalendar();
                // Sets the first run to 23:55:00 local time today. For example, at 22:55
                // initialDelay is about 3,600,000 ms and is logged as 60 minutes. After 23:55 the
                // delay is negative and is passed on as is.
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 23, 55, 0);
                long initialDelay = c.getTimeInMillis() - System.currentTimeMillis();
                long delay = DAY_MILLIS;
                executor.scheduleAtFixedRate(new EntitlementsTask(), initialDelay, delay, TimeUnit.MILLISECONDS);

                // The first value is the initial delay in minutes. The second is the period in
                // hours, which is 24 for DAY_MILLIS.
                PortalLogger.debug(STRINGS[25] + (initialDelay/1000/60) +
                                   STRINGS[23] + (delay/1000/60/60) +
                                   STRINGS[22]);
            }
        }
        catch (Exception e)
        {
            PortalLogger.log(Level.SEVERE, GWLogCode.ENTITLEMENTS_SCHEDULER_CANNOT_BE_CONFIGURED.params(e.getLocalizedMessage()));
        }
    }

    /**
     * licenseExpiry <= 0 covers both the initial -1 and a failed check, so an invalid license is
     * checked again on every call, while a valid one is reused until it expires. A
     * RuntimeException from checkLicense propagates to the caller.
     */
    public boolean isLicenseValid()
    {
        // The cached result is used until the license expires
        //
        if ((licenseExpiry <= 0) || (System.currentTimeMillis() >= licenseExpiry))
            return checkLicense();
        return licenseValid;
    }

    /**
     * Account admins always pass. Other users pass only while the current count is strictly below
     * the maximum: with a maximum of 10 and 10 registered users, creation is refused and logged. A
     * null user is logged with an empty name and email.
     */
    public boolean canCreateNewAccount(GWUser user)
    {
        if ((user != null) && (user.getRole() != null) && user.getRole().equals(GWUserRole.account_admin))
        {
            // Admins can always be created, even if licensed user count is full!
            return true;
        }

        // Ask the license manager if we can use another registered user...
        //
        LicenseInfo licenseInfo = SiteManager.getInstance().getSystemManager().getLicenseInfo();
        if (licenseInfo.getCurrentRegisteredUsers() < licenseInfo.getMaxRegisteredUsers())
            return true;

        PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_REGISTER_ACCOUNT_EXCEEDED_LICENSE.params((user != null) ? user.getFullName(): "",
                                                                                                     (user != null) ? user.getEmail(): ""));
        return false;
    }

    /**
     * Uses <= rather than the < in canCreateNewAccount, so 10 users with a maximum of 10 may still
     * sign in, while 11 with a maximum of 10 are refused. Account admins are never refused.
     */
    public boolean canAccountLogin(GWUser user)
    {
        if ((user != null) && (user.getRole() != null) && user.getRole().equals(GWUserRole.account_admin))
            return true;

        // Ask the license manager if we have excess users
        LicenseInfo licenseInfo = SiteManager.getInstance().getSystemManager().getLicenseInfo();
        if (licenseInfo.getCurrentRegisteredUsers() <= licenseInfo.getMaxRegisteredUsers())
            return true;

        PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_SIGN_IN_MEMBER_EXCEEDED_LICENSE.params((user != null) ? user.getUsername() : ""));
        return false;
    }

    /**
     * Builds a License for the portal application, asks whether the standard portal feature may
     * run, and stores both the validity and the expiry used by isLicenseValid. Any exception is
     * logged and rethrown wrapped in a RuntimeException.
     */
    private boolean checkLicense()
    {
        try
        {
            License esriLicense = null;
            // If the system property is unset, getProperty returns null, and the resulting
            // exception is rethrown by the catch below. A match gives a License with an empty
            // path.
            if (System.getProperty(STRINGS[0]).toLowerCase().contains(STRINGS[2]))
            {
                esriLicense = new License("", com.esri.license.License.EsriApplication.esriArcGISPortal, 104);
            }
            else
            {
                String installDir = System.getenv(STRINGS[3]);
                // Falls back to a second environment variable plus a fixed suffix when the first
                // one is unset or empty.
                if ((installDir == null) || installDir.equals(""))
                    installDir = System.getenv(STRINGS[6]) + STRINGS[4];
                String path = installDir + STRINGS[5];
                esriLicense = new License(path, com.esri.license.License.EsriApplication.esriArcGISPortal, 104);
            }

            License.esriLicenseStatus licenseStatus = esriLicense.canIRun(License.EsriFeatureCode.esriPortalStandard);
            PortalLogger.debug(STRINGS[1] + licenseStatus);
            licenseValid = licenseStatus == License.esriLicenseStatus.licenseStatusSuccess;

            if (licenseValid)
            {
                String expiration = esriLicense.getExpirationDate(License.EsriFeatureCode.esriPortalStandard);
                // A value matching STRINGS[7] (ignoring case) means no expiry. Any other value is
                // parsed as a long, and a non-numeric value throws NumberFormatException, which
                // the catch below wraps.
                if (expiration.equalsIgnoreCase(STRINGS[7]))
                    licenseExpiry = Long.MAX_VALUE;
                else
                    licenseExpiry = Long.parseLong(expiration);

                PortalLogger.log(Level.INFO, GWLogCode.PORTAL_HAS_VALID_LICENSE);
            }
            else
            {
                // Resetting to -1 makes the next isLicenseValid call check again instead of
                // trusting the cached false.
                licenseExpiry = -1;
                PortalLogger.log(Level.SEVERE, GWLogCode.PORTAL_IS_NOT_LICENSED_OR_LICENSE_EXPIRED);
            }
            return licenseValid;
        }
        catch(Exception ex)
        {
            PortalLogger.debug(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns null, without caching it, until the site is initialized or while the system manager
     * has no info, so later calls try again. The JSON is copied through its string form to turn
     * the system manager's JSON type into this package's JSONObject. Exceptions give null.
     */
    public JSONObject getLicenseManagerInfo()
    {
        try
        {
            if (licenseManagerInfoCache != null)
                return licenseManagerInfoCache;

            if (SiteManager.getInstance().isSiteInitialized())
            {
                LicenseManagerInfo licenseManagerInfo = SiteManager.getInstance().getSystemManager().getLicenseManagerInfo();
                if (licenseManagerInfo != null)
                    licenseManagerInfoCache = new JSONObject(licenseManagerInfo.toJSON().toString());
            }
            return licenseManagerInfoCache;
        }
        catch (Exception e)
        {
            PortalLogger.debug(STRINGS[26] + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Maps exactly two object type names to resource names. Any other name throws, and the callers
     * turn that into a null result.
     */
    private String resourceNameFor(String objectTypeName) throws Exception
    {
        if (objectTypeName.equals(STRINGS[19]))
            return STRINGS[20];
        else
            if (objectTypeName.equals(STRINGS[21]))
                return STRINGS[17];
            else
                throw new Exception(STRINGS[18]);
    }

    /**
     * Reads the key resource on every call, with no caching. Returns null if the type is unknown,
     * the resource is missing or reading fails.
     */
    public byte[] getPublicKeyForEntitlementsSignatureVerification(String objectTypeName)
    {
        try
        {
            String resource = resourceNameFor(objectTypeName);
            InputStream is = FileUtil.getFileResourceAsStream(this.getClass(), resource);
            if (is == null)
                throw new FileNotFoundException(STRINGS[9]);

            if (is != null)
                publicKey = StreamUtil.readBytesFromStream(is);
            return publicKey;
        }
        catch (Exception e)
        {
            PortalLogger.debug(STRINGS[8] + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Reads the signing key resource the first time it succeeds and returns the cached bytes
     * afterwards. Failures are logged at debug level and give null.
     */
    public byte[] getPrivateKeyForSigningLicenses()
    {
        try
        {
            if (privateKey != null)
                return privateKey;

            InputStream is = FileUtil.getFileResourceAsStream(this.getClass(), STRINGS[16]);
            if (is == null)
                throw new FileNotFoundException(STRINGS[15]);

            if (is != null)
                privateKey = StreamUtil.readBytesFromStream(is);
            return privateKey;
        }
        catch (Exception e)
        {
            PortalLogger.debug(STRINGS[14] + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Loads the stored entitlement string and signature for the app's item and account, verifies
     * the signature and then checks the entitlement counts. Any exception gives false, including
     * one from verification, from a missing signature record (a null sig) or from an unset
     * database.
     */
    public boolean isOrgEntitlementsValid(GWRegisteredApp app, String accountId)
    {
        try
        {
            GWItemOrgEntitlementSignature sig = database.getItemOrgEntitlementsSignature(app.getItemId(), accountId);
            String entitlementString = sig.getEntitlementString();
            String signature = sig.getSignature();
            content.provisionOrgEntitlementsVerifySignature(app, signature, entitlementString);
            return content.validateOrgEntitlementCounts(app.getItemId(), accountId, entitlementString);
        }
        catch (Exception e)
        {
            PortalLogger.debug(STRINGS[13] + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * One daily run: skip if the site is not ready, read the stored entitlements, and for each one
     * that is due grant the listing subscription, verify the signature and provision the
     * entitlements. Handled entries are then removed and the rest are saved back.
     */
    private class EntitlementsTask extends TimerTask
    {
        @Override public void run()
        {
            try
            {
                PortalLogger.debug(TASK_STRINGS[12]);
                // Returning here persists nothing, so the stored entitlements are looked at again
                // on the next daily run.
                if (!SiteManager.getInstance().isSiteInitialized())
                {
                    PortalLogger.debug(TASK_STRINGS[18]);
                    return;
                }

                SystemManager sm = SiteManager.getInstance().getSystemManager();
                EntitlementsInfo entitlementsInfo = sm.getEntitlements(null);
                if (entitlementsInfo == null)
                {
                    PortalLogger.debug(TASK_STRINGS[11]);
                    return;
                }

                // Raw list of the system manager's JSON objects. Each element is cast below, and
                // elements are removed by index later.
                List entitlementInfoList = entitlementsInfo.getEntitlements();
                if (entitlementInfoList == null)
                {
                    PortalLogger.debug(TASK_STRINGS[21]);
                    return;
                }

                List<Integer> proccessedIndexes = new ArrayList<Integer>();
                for (int i=0; i < entitlementInfoList.size(); i++)
                {
                    com.esri.arcgis.discovery.json.JSONObject info = (com.esri.arcgis.discovery.json.JSONObject)entitlementInfoList.get(i);
                    com.esri.arcgis.discovery.json.JSONObject entitlement = info.getJSONObject(TASK_STRINGS[1]);
                    // Only entitlements that have the TASK_STRINGS[24] key are considered, and
                    // their expiry time is read from TASK_STRINGS[6].
                    if (entitlement.has(TASK_STRINGS[24]))
                    {
                        long expiresAt = entitlement.getLong(TASK_STRINGS[6]);
                        // Due means expiring at most ten minutes from now, or already past. A run
                        // at 23:55 handles an expiry at 00:00 (5 minutes ahead) but leaves one at
                        // 00:10 (15 minutes ahead) for the next day.
                        if (System.currentTimeMillis() + TEN_MINUTES_MILLIS >= expiresAt)
                        {
                            PortalLogger.debug(TASK_STRINGS[0] + entitlement);
                            String signature = info.getString(TASK_STRINGS[19]);

                            // A null result throws to the outer catch, which skips the write-back
                            // below. Entries already handled in this run therefore stay stored and
                            // are handled again next run.
                            AppsInfo appsInfo = SiteManager.getInstance().getSiteSecurityManager().getOAuthAppsManager().queryAppsInfo(TASK_STRINGS[3], null);
                            if (appsInfo == null)
                                throw new Exception(TASK_STRINGS[4]);

                            String itemId = appsInfo.getString(TASK_STRINGS[23]);
                            GWItemProvision entitlementProvision = new GWItemProvision();
                            entitlementProvision.setAccountId(TASK_STRINGS[5]);
                            entitlementProvision.setPurchaserAccountId(TASK_STRINGS[7]);
                            entitlementProvision.setProvisionedItemId(itemId);

                            // 1. Grant subscription if it's not granted already
                            GWListingResource listing = content.getListingByItemId(itemId);
                            GWUser user = getAdminUser();
                            PortalLogger.debug(TASK_STRINGS[8] + itemId);
                            try
                            {
                                // An exception whose message contains TASK_STRINGS[14] is only
                                // logged, so an existing subscription does not stop the run. Any
                                // other exception aborts the whole run.
                                content.provisionPurchase(listing, user, entitlementProvision);
                            }
                            catch (Exception e)
                            {
                                if ((e.getLocalizedMessage() != null) &&
                                    e.getLocalizedMessage().toLowerCase().contains(TASK_STRINGS[14]))
                                {
                                    PortalLogger.debug(TASK_STRINGS[10] + itemId + TASK_STRINGS[17]);
                                }
                                else
                                    throw e;
                            }

                            // 2. Verify signature of the entitlement
                            GWRegisteredApp app = content.getRegisteredApp(itemId);
                            PortalLogger.debug(TASK_STRINGS[9] + app.getItemId());
                            // Verifies the signature against the exact string form of the stored
                            // entitlement before anything is applied.
                            content.provisionOrgEntitlementsVerifySignature(app, signature, entitlement.toString());

                            // 3. Apply entitlements now
                            //
                            PortalLogger.debug(TASK_STRINGS[2]);

                            // get existing provision (Item subscription) created before
                            GWItemProvision _prov = content.getItemProvision(listing.getItem().getId(), TASK_STRINGS[15]);

                            // Provision the entitlements
                            GWItemOrgEntitlements orgEnium = GWItemOrgEntitlements.fromJson(new JSONObject(entitlement.toString()));
                            // A null provision aborts the run, like any other failure inside this
                            // loop.
                            GWItemProvision prov = content.provisionOrgEntitlements(listing, orgEnium, _prov);
                            if (prov == null)
                                throw new Exception(TASK_STRINGS[16]);
                            else
                            {
                                // Retrieve granted entitlements and log them
                                _prov = content.getItemProvision(listing.getItem().getId(), TASK_STRINGS[22]);
                                if (_prov == null)
                                    throw new Exception(TASK_STRINGS[20]);
                                PortalLogger.log(Level.INFO, GWLogCode.ENTITLEMENTS_EFFECTIVE_WERE_SUCCESSFULLY_APPLIED.params(new Date(expiresAt).toString()));
                            }
                            // Only entries that got through every step are recorded for removal.
                            proccessedIndexes.add(i);
                        }
                    }
                }

                // If we have processed any current entitlements, remove them from the schedule
                // (highest index first so the remaining indexes stay valid)
                //
                for (int j = proccessedIndexes.size() - 1; j >= 0; j--)
                    entitlementInfoList.remove(proccessedIndexes.get(j).intValue());

                // The schedule is written back only when at least one entry was handled, so a run
                // with nothing due changes nothing.
                if (proccessedIndexes.size() > 0)
                {
                    // Save the remaining entitlements into schedule
                    //
                    PortalLogger.debug(TASK_STRINGS[13] + entitlementInfoList);
                    sm.putEntitlements(null, entitlementInfoList);
                }
            }
            catch (Throwable t)
            {
                // Catching Throwable keeps any failure, including errors, from escaping run().
                PortalLogger.debug(t);
                PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_APPLY_SCHEDULED_ENTITLEMENTS.params(t.getLocalizedMessage()));
            }
        }
    }

    // Returns the first account admin found
    //
    private GWUser getAdminUser()
    {
        // Asks for one account admin (offset 0, limit 1). If none is found, it throws a
        // RuntimeException, which aborts the task run that needed the user.
        List<GWUser> users = database.getAccountUsers(STRINGS[10], 0, 1, STRINGS[12], false, null, null, null, null, GWUserRole.account_admin, null);
        if (users.size() == 0)
            throw new RuntimeException(STRINGS[11]);
        else
            return users.get(0);
    }


    public GWDatabase getDatabase() { return database; }
    public void setDatabase(GWDatabase database) { this.database = database; }

    public GWContent getContent() { return content; }
    public void setContent(GWContent content) { this.content = content; }

    public boolean isEntitlementsSchedulerEnabled() { return entitlementsSchedulerEnabled; }
    public void setEntitlementsSchedulerEnabled(boolean entitlementsSchedulerEnabled)
    { this.entitlementsSchedulerEnabled = entitlementsSchedulerEnabled; }
    /**
     * 86,400,000 ms, the fixed period between task runs. TEN_MINUTES_MILLIS is 600,000 ms.
     */
    private static final long DAY_MILLIS  = 24 * 60 * 60 * 1000;
    private static final long TEN_MINUTES_MILLIS = 10 * 60 * 1000;
    /**
     * Static counter shared by all instances. The constructor increments it under the condition
     * shown there.
     */
    public static int flag;
    /**
     * Decoded once during class initialization. It has 27 entries, so the indexes used in this
     * class must stay at or below 26.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    }, STRING_KEY);

    /**
     * Decoded once during class initialization. It has 25 entries, used by EntitlementsTask at
     * indexes up to 24.
     */
    private static final String[] TASK_STRINGS = decodeAll(new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", ""
    }, TASK_STRING_KEY);

    /**
     * Returns a new array of the same length, with each entry decoded with the same key and kept
     * in the same order.
     */
    private static String[] decodeAll(String[] encoded, int[] key)
    {
        String[] decoded = new String[encoded.length];
        for (int idx=0; idx < encoded.length; idx++)
            decoded[idx] = decode(encoded[idx], key);
        return decoded;
    }

    /**
     * XORs each character with key[idx % 5], so the key needs at least five entries; both keys
     * here have exactly five. Position 5 reuses key[0]. Applying decode twice with the same key
     * returns the input, because XOR undoes itself. intern() returns the shared canonical instance
     * of the result.
     */
    private static String decode(String encoded, int[] key)
    {
        char[] charArray = encoded.toCharArray();
        for (int idx=0; idx < charArray.length; idx++)
            charArray[idx] = (char) (charArray[idx] ^ key[idx % 5]);
        return new String(charArray).intern();
    }
}
