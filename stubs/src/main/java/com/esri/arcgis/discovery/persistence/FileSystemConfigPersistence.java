/*
 * Stand-in for the outside library's file-system configuration persistence. A container is a
 * folder and an item a file in it under the store's folder; names are URL-encoded behind a
 * prefix, so blank container and item names can be stored too.
 */
package com.esri.arcgis.discovery.persistence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileSystemConfigPersistence implements ConfigPersistence {

  private static final String PREFIX = "_";

  private File root;

  public FileSystemConfigPersistence(String folder) throws IOException {
    if (folder == null || !new File(folder).isDirectory()) {
      throw new FileNotFoundException("The config store folder " + folder + " does not exist.");
    }
    this.root = new File(folder);
  }

  @Override
  public PersistenceResponse put(PutRequest request) throws Exception {
    ConfigItem item = (ConfigItem) request.getItem();
    File file = itemFile(item.getContainerName(), item.getConfigItemName());
    file.getParentFile().mkdirs();
    try (InputStream content = item.getContent()) {
      Files.write(file.toPath(), content == null ? new byte[0] : content.readAllBytes());
    }
    return new PersistenceResponse(item.getETag(), item, null);
  }

  @Override
  public PersistenceResponse get(GetRequest request) throws Exception {
    File file = itemFile(request.getContainerName(), request.getConfigItemName());
    ConfigItem item = file.isFile() ? read(request.getContainerName(), file) : null;
    return new PersistenceResponse(null, item, null);
  }

  @Override
  public PersistenceResponse getAll(GetAllRequest request) throws Exception {
    List<AbstractItem> items = new ArrayList<AbstractItem>();
    File[] files = containerFolder(request.getContainerName()).listFiles(File::isFile);
    if (files != null) {
      for (File file : files) {
        ConfigItem item = read(request.getContainerName(), file);
        if (request.getFilter() == null || request.getFilter().accept(item.getConfigItemName(), item.getContent())) {
          items.add(item);
        }
      }
    }
    return new PersistenceResponse(null, null, items);
  }

  @Override
  public void remove(RemoveRequest request) throws Exception {
    if (request.getType() == RequestType.CONTAINER) {
      File folder = containerFolder(request.getContainerName());
      File[] files = folder.listFiles();
      if (files != null) {
        for (File file : files) {
          Files.delete(file.toPath());
        }
      }
      Files.deleteIfExists(folder.toPath());
    } else {
      Files.deleteIfExists(itemFile(request.getContainerName(), request.getConfigItemName()).toPath());
    }
  }

  @Override
  public void disconnect() {
    root = null;
  }

  private ConfigItem read(String containerName, File file) throws IOException {
    ConfigItem item = new ConfigItem();
    item.setConfigItemName(decode(file.getName())).setContainerName(containerName);
    item.setContent(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
    return item;
  }

  private File containerFolder(String containerName) throws IOException {
    if (root == null) {
      throw new IOException("The config store is not reachable.");
    }
    return new File(root, encode(containerName));
  }

  private File itemFile(String containerName, String itemName) throws IOException {
    return new File(containerFolder(containerName), encode(itemName));
  }

  private static String encode(String name) {
    return PREFIX + URLEncoder.encode(name, StandardCharsets.UTF_8);
  }

  private static String decode(String fileName) {
    return URLDecoder.decode(fileName.substring(PREFIX.length()), StandardCharsets.UTF_8);
  }
}
