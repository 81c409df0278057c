package com.fennoza.logging;

/**
 * Per-call context of a log line. Pass it as an argument of a log call to fill uid, uname,
 * corrid, reqid and did.
 */
public class LogContext {

  private String userId;
  private String userLogin;
  private String correlationId;
  private String requestId;
  private String discussionId;

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getUserLogin() {
    return userLogin;
  }

  public void setUserLogin(String userLogin) {
    this.userLogin = userLogin;
  }

  public String getCorrelationId() {
    return correlationId;
  }

  public void setCorrelationId(String correlationId) {
    this.correlationId = correlationId;
  }

  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public String getDiscussionId() {
    return discussionId;
  }

  public void setDiscussionId(String discussionId) {
    this.discussionId = discussionId;
  }
}
