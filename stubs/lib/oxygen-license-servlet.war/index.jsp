<%-- Stand-in for the license servlet WAR: says who is signed in. --%>
<html>
<body>
<p>Signed in as <%= request.getRemoteUser() %></p>
</body>
</html>
