/*
 * Manages this machine's PKCS12 key store, kept as keystore.p12 in the SSL folder, and the web
 * server certificate settings kept in the site's config store. A self-signed certificate is made
 * by running the JDK's keytool, and listing reads the aliases back from the file. The alias lookup
 * checks the stored setting against the file, so an alias the store no longer holds is not
 * returned.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The SSL key store of this machine (in the SSL folder) and the web server certificate
 * configuration that the HTTPS connector uses.
 */
public class SSLManager {

  public static final String DEFAULT_KS_FILE = "keystore.p12";
  public static final String KEYSTORE_PASSWORD = "changeit";
  public static final String SELF_SIGNED_ALIAS = "selfsigned";

  public static File getKeyStoreFile() {
    return new File(PathFinder.getSSLDir(), DEFAULT_KS_FILE);
  }

  // Creates a key store that holds a new self-signed certificate for this host
  public void createSelfSignedCertificate() throws Exception {
    File keyStore = getKeyStoreFile();
    // The folder is created and any old store removed first. Otherwise keytool would add to the
    // existing store, and it refuses an alias that is already there.
    keyStore.getParentFile().mkdirs();
    keyStore.delete();
    // keytool is taken from the running JVM's own bin folder, so it matches this Java
    // installation.
    String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
    // Generates an RSA 2048-bit key valid for 3650 days, with the fully qualified local host name
    // as the subject CN.
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", SELF_SIGNED_ALIAS, "-keyalg", "RSA",
        "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + IPUtil.getFQLocalHost(), "-storetype", "PKCS12",
        "-keystore", keyStore.getPath(), "-storepass", KEYSTORE_PASSWORD).redirectErrorStream(true).start();
    // Standard error is merged into standard output and read to the end before waiting. This keeps
    // the process from blocking on a full pipe, and the collected text goes into the error
    // message.
    String output = new String(process.getInputStream().readAllBytes());
    // A nonzero exit code means keytool failed.
    if (process.waitFor() != 0) {
      throw new PortalException("Cannot create the self-signed certificate: " + output);
    }
  }

  public List<String> listCertificates() throws Exception {
    // Throws when the store file is missing or cannot be opened with the password.
    return Collections.list(load().aliases());
  }

  // Stores the web server certificate configuration under the names the caller writes it
  public void updateWebServerCertificateConfigLocal(Map<String, String> input) {
    SSLConfig config = new SSLConfig("{}");
    config.put("webServerCertificateAlias", input.get(""));
    config.put("sslProtocols", input.get(""));
    config.put("cipherSuites", input.get(""));
    SiteManager.getInstance().getConfigStore().putSSLConfig(config);
  }

  // The alias of the stored configuration where the key store holds it, else null
  public String getWebServerCertificateAlias() {
    try {
      SSLConfig config = SiteManager.getInstance().getConfigStore().getSSLConfig();
      String alias = config == null ? null : config.getWebServerCertificateAlias();
      // The alias counts only when the key store holds a private-key entry under it. A missing
      // store, an unreadable configuration or any other error gives null instead of throwing.
      return alias != null && load().isKeyEntry(alias) ? alias : null;
    } catch (Exception e) {
      return null;
    }
  }

  private static KeyStore load() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(getKeyStoreFile())) {
      keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
    }
    return keyStore;
  }
}
