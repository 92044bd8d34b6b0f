package com.esri.arcgis.portal.admin.core.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

class ServerClientTest {

  @Test
  void requestsEndInTheHttpClientError() {
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> new ServerClient().getServerRestInfo("https://localhost:1/server"));
    assertInstanceOf(NoSuchAlgorithmException.class, e.getCause());
  }
}
