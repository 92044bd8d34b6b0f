/*
 * Stand-in for the outside library's configuration persistence.
 */
package com.esri.arcgis.discovery.persistence;

public interface ConfigPersistence {

  PersistenceResponse put(PutRequest request) throws Exception;

  PersistenceResponse get(GetRequest request) throws Exception;

  PersistenceResponse getAll(GetAllRequest request) throws Exception;

  void remove(RemoveRequest request) throws Exception;

  void disconnect();
}
