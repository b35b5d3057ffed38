<%@ page contentType="text/html; charset=UTF-8" session="false"
    import="com.velvedex.ncgf.tomcat.session.HttpSessionInfo,com.velvedex.ncgf.tomcat.session.SessionInfoProvider,java.net.URLEncoder,java.util.Date,org.apache.commons.lang.StringEscapeUtils" %>
<%-- The sessions view: every tracked session, then the single-sign-on ids with a link that revokes each. --%>
<% SessionInfoProvider info = new SessionInfoProvider(); %>
<html>
<head><title>Sessions</title></head>
<body>
<h1>Sessions</h1>
<table border="1">
  <tr><th>User</th><th>Session id</th><th>SSO id</th><th>Context</th><th>Address</th><th>Created</th><th>Last accessed</th></tr>
<% for (HttpSessionInfo s : info.getSessionInformation()) { %>
  <tr><td><%= StringEscapeUtils.escapeHtml(s.getUsername()) %></td><td><%= StringEscapeUtils.escapeHtml(s.getSessionID()) %></td>
      <td><%= StringEscapeUtils.escapeHtml(s.getSingleSignOnID()) %></td><td><%= StringEscapeUtils.escapeHtml(s.getContextName()) %></td>
      <td><%= StringEscapeUtils.escapeHtml(s.getIpAddress()) %></td><td><%= new Date(s.getCreated()) %></td><td><%= new Date(s.getLastAccessed()) %></td></tr>
<% } %>
</table>
<h1>Single sign-on sessions</h1>
<table border="1">
  <tr><th>SSO id</th><th>User</th><th>Address</th><th>Created</th><th>Last accessed</th><th></th></tr>
<% for (HttpSessionInfo s : info.getSingleSignOnSessionInformation()) { %>
  <tr><td><%= StringEscapeUtils.escapeHtml(s.getSingleSignOnID()) %></td><td><%= StringEscapeUtils.escapeHtml(s.getUsername()) %></td>
      <td><%= StringEscapeUtils.escapeHtml(s.getIpAddress()) %></td><td><%= new Date(s.getCreated()) %></td><td><%= new Date(s.getLastAccessed()) %></td>
      <td><a href="revoke?ssoID=<%= URLEncoder.encode(s.getSingleSignOnID(), "UTF-8") %>">revoke</a></td></tr>
<% } %>
</table>
</body>
</html>
