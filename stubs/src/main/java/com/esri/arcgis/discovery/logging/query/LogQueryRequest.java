/*
 * Stand-in for the outside library's log query: time range, lowest level, filter and page size
 * (its last flag is not used here).
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;

public class LogQueryRequest {

  private final Long startTime;
  private final Long endTime;
  private final Level level;
  private final LogQueryFilter filter;
  private final Integer pageSize;

  public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter,
      Integer pageSize, boolean flag) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.level = level;
    this.filter = filter;
    this.pageSize = pageSize;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

  public Level getLevel() {
    return level;
  }

  public LogQueryFilter getFilter() {
    return filter;
  }

  public Integer getPageSize() {
    return pageSize;
  }
}
