/*
 * Describes a user of the built-in store, built with chained setters that each return the same
 * object. The password and the security answer are never kept as given. Their setters store a
 * lowercase hex SHA-256 digest of the UTF-8 text, and toJSON writes those digests alongside the
 * profile fields.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A user of the built-in store. Only a digest of the password is kept.
 */
public class User implements JSONSerializable {

  private String username;
  private String passwordDigest;
  private String email;
  private String fullName;
  private String firstName;
  private String lastName;
  private String description;
  /**
   * Stays 0 when never set, and toJSON writes it as that number.
   */
  private int securityQuestionIdx;
  private String securityQuestionAnswerDigest;

  public User setUsername(String username) {
    this.username = username;
    return this;
  }

  public User setPassword(String password) {
    // A null password leaves a null digest.
    this.passwordDigest = digest(password);
    return this;
  }

  public User setEmail(String email) {
    this.email = email;
    return this;
  }

  public User setFullName(String fullName) {
    this.fullName = fullName;
    return this;
  }

  public User setFirstName(String firstName) {
    this.firstName = firstName;
    return this;
  }

  public User setLastName(String lastName) {
    this.lastName = lastName;
    return this;
  }

  public User setDescription(String description) {
    this.description = description;
    return this;
  }

  public User setSecurityQuestionIdx(int securityQuestionIdx) {
    this.securityQuestionIdx = securityQuestionIdx;
    return this;
  }

  public User setSecurityQuestionAnswer(String securityQuestionAnswer) {
    this.securityQuestionAnswerDigest = digest(securityQuestionAnswer);
    return this;
  }

  @Override
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("username", username);
    json.put("passwordDigest", passwordDigest);
    json.put("email", email);
    json.put("fullName", fullName);
    json.put("firstName", firstName);
    json.put("lastName", lastName);
    json.put("description", description);
    json.put("securityQuestionIdx", securityQuestionIdx);
    json.put("securityQuestionAnswerDigest", securityQuestionAnswerDigest);
    return json;
  }

  /**
   * Produces 64 lowercase hex characters, two for each of SHA-256's 32 bytes. A null value passes
   * through as null.
   */
  private static String digest(String value) {
    if (value == null) {
      return null;
    }
    try {
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }
}
