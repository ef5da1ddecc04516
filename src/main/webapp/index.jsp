<%@ page import="scm.server.*" %>
<% if (request.getParameter("descriptor") != null)
     ScmServerServlet.addSession(request.getParameter("descriptor"), Integer.parseInt(request.getParameter("players"))); %>
<html><head><title>SCM sessions</title></head><body>
<form method="post">
  Game: <select name="descriptor">
<% String[] ds = ScmServerServlet.getDescriptors();
   for (int i = 0; ds != null && i < ds.length; i++) { %>
    <option><%= ds[i] %></option>
<% } %>
  </select>
  Players: <input name="players" value="2" size="3">
  <input type="submit" value="New session">
</form>
<table border="1">
  <tr><th>sid</th><th>name</th><th>game class</th><th>players</th><th>missing client ids</th><th>joining finished</th></tr>
<% SessionDescr[] ss = ScmServerServlet.getSessions();
   for (int i = 0; i < ss.length; i++) {
     Session s = ss[i].session; %>
  <tr><td><%= ss[i].sid %></td><td><%= s.getSessionParams().name %></td><td><%= s.getSessionParams().gameClass %></td>
    <td><%= s.getTotal() %></td><td><%= java.util.Arrays.toString(s.getMissingCids()) %></td><td><%= s.isJoiningFinished() %></td></tr>
<% } %>
</table>
</body></html>
